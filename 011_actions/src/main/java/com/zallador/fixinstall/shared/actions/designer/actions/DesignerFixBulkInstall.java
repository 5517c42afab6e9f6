/*
 * Installs and uninstalls the installable units gathered in the shared DesignerFixTracker in one
 * p2 director run against the Designer installation. It then runs the p2 garbage collector with
 * -clean -initialize. execute keeps the context and Designer environment in fields that the
 * private helpers read, so those helpers work only after execute has set them. A non-zero director
 * exit code marks the bulk run as failed in the tracker and is rethrown. The final status follows
 * the tracker's failed flag, and only a success registers the "designerFixBulkUninstall" uninstall
 * instruction.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DesignerFixBulkInstall implements IFixAction, IDesignerConstants {

	private static final String ACTION_NAME = "designerFixBulkInstall";

	/**
	 * Set at the start of execute; every private helper reaches it through getContext.
	 */
	private IFixActionContext context;
	/**
	 * Resolved in execute from the common install directory; both command builders read its
	 * profile name.
	 */
	private DesignerFixUtils.DesignerEnv designer;

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}
	
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		this.context = context;

		String commonInstallDir = getCommonInstallDir();
        designer = DesignerFixUtils.DesignerEnv.getCurrentEnv(commonInstallDir);

        File designerPath = new File( designer.retreiveDesignerPath(commonInstallDir) );
        String launcher = DesignerFixUtils.getDesignerLauncher(getContext());

        String commonSUMDir = getContext().getSUMInstallDir().getAbsolutePath();

		// With no install IU in the tracker, no command runs and only the tracker's failed flag
		// decides the status.
		if(DesignerFixTracker.getInstance().hasInstallIU()){
			String installIU = DesignerFixTracker.getInstance().getInstallIU();
			String unInstallIU = DesignerFixTracker.getInstance().getUninstallIU();
			
			StringBuilder createInstallIUCommand = createInstallIUCommand( commonSUMDir, installIU, designerPath , launcher, unInstallIU);
			logOSGICommand(createInstallIUCommand);
	
			int p2result =  DesignerFixUtils.executeCommand(createInstallIUCommand, getContext(),null);
			
			getContext().getLogger().info( "Normal exit is 0. We received [" + p2result +"]" );
			// The tracker's units are cleared before the exit code is checked, so they are gone
			// even when the install fails.
			DesignerFixTracker.getInstance().clearInstalltionUnit();
			
			try{
				validateResult(p2result);
			} catch (DesignerPlatformException e){
				// The error status is set before the rethrow, but the response is not returned on
				// this path; the caller gets the exception.
				response.setStatus(new Status(IStatus.ERROR, getFixId(), e.getMessage(), e));	
				DesignerFixTracker.getInstance().setBulkFailed(true);
				throw e;
			}
			
			// The exit code of this garbage-collector run is only logged, never checked.
			StringBuilder command  = createInitializeCommand(designerPath , launcher);
			logOSGICommand(command);
			int result =  DesignerFixUtils.executeCommand(command, getContext(),null);
			
			getContext().getLogger().info( "Normal exit is 0. We received [" + result +"]" );
		}
		
		// The flag is read even when no command ran this time, so a failure the tracker recorded
		// earlier still gives an error status.
		if(DesignerFixTracker.getInstance().isBulkFailed()){
			response.setStatus(new Status(IStatus.ERROR, getFixId(), "Bulk fix instaltion is failed."));
		}
		else{
			
			response.setStatus(Status.OK_STATUS);

			createUninstallInstructions(response);

		}
			
		return response;
	}

	private void createUninstallInstructions(IFixActionResponse response) {
		IInstruction instructionUninstall = FixFrameworkUtil.createInstruction( "designerFixBulkUninstall" );
		response.addUnInstallInstruction(instructionUninstall);
	}
	
	/**
	 * Uses the same install, configuration and profile as the director command, with -clean and
	 * -initialize appended.
	 */
	private StringBuilder createInitializeCommand( File designerPath, String launcher) {
		String agentDir = designerPath.getAbsolutePath();
		String agentConfigDir = new File( agentDir,  "configuration").getAbsolutePath();
		String strJavaCmd = OSGiUtils.getJavaCmd(getContext().getTargetInstallDir());

		StringBuilder command = new StringBuilder( strJavaCmd );
		command.append( " -Dosgi.noShutdown=false " );
		command.append( " -jar " ).append(OSGiUtils.surroundWithQuotes(launcher));
		command.append( " -install ").append(OSGiUtils.surroundWithQuotes(agentDir));
		command.append( " -configuration ").append(OSGiUtils.surroundWithQuotes(agentConfigDir) ) ;
		command.append( " -application org.eclipse.equinox.p2.garbagecollector.application");
		command.append( " -destination ").append(OSGiUtils.surroundWithQuotes(designerPath.getAbsolutePath()));
		command.append( " -profile " + designer.getProfileName());
		command.append( " -clean" );
		command.append( " -initialize");
		
		return command;
	}

	/**
	 * The director reads the persistent "backup/Designer/repo" store as its repository. Install
	 * and uninstall IUs are appended without quotes, and each only when it is non-null and
	 * non-empty.
	 */
	private StringBuilder createInstallIUCommand( String commonSUMDir, String installIU, File designerPath, String launcher, String uninstallIU) {
		String agentDir = designerPath.getAbsolutePath();
		String agentConfigDir = new File( agentDir,  "configuration").getAbsolutePath();

		File backupDir = getContext().getPersistentStore("backup/Designer/repo");

		String strJavaCmd = OSGiUtils.getJavaCmd(getContext().getTargetInstallDir());

		StringBuilder command = new StringBuilder( strJavaCmd );
		command.append( " -Dosgi.noShutdown=false " );
		command.append( " -jar " ).append(OSGiUtils.surroundWithQuotes(launcher));
		command.append( " -install ").append(OSGiUtils.surroundWithQuotes(agentDir));
		command.append( " -configuration ").append(OSGiUtils.surroundWithQuotes(agentConfigDir) ) ;
		command.append( " -application org.eclipse.equinox.p2.director ");
		command.append( " -repository ").append( DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backupDir) );
		command.append( " -destination ").append(OSGiUtils.surroundWithQuotes(designerPath.getAbsolutePath()));
		command.append( " -profile " + designer.getProfileName());
		
		if(installIU != null && !installIU.isEmpty())
			command.append( " -installIU ").append(installIU);
		if(uninstallIU != null && !uninstallIU.isEmpty())
			command.append( " -uninstallIU ").append(uninstallIU);
		

		return command;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	private String getCommonInstallDir() {
		return getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
	}

	private IFixActionContext getContext() {
		return context;
	}

	private void logOSGICommand(StringBuilder command){
		getContext().getLogger().info(command.toString());
	}

	/**
	 * A non-zero code throws with a message that starts with fixId_fixVersion_phaseId followed by
	 * a colon; zero returns quietly.
	 */
	private void validateResult( int result) throws DesignerPlatformException  {
		getContext().getLogger().info( "Normal exit is 0. We received [" + result +"]" );
		if( result != 0 )
			throw new DesignerPlatformException(getFixId() + "_" + getContext().getFixVersion()+ "_" + getContext().getPhaseId() + ":" +  "Error occurred while installing artifacts.Please check the log for more details.");
	}
		
	private String getFixId() {
		return getContext().getFixId();
	}


}
