/*
 * Deletes one path, given by the file argument, inside every Integration Server instance
 * directory, backing up what it removes into a zip so an uninstall can extract it again. execute
 * gets the instance names, returns OK at once when there are none, and otherwise calls
 * processDeleteMultiInstanceAction. That method resolves the path per instance and calls the
 * recursive delete. A final name containing * is matched by prefix against its parent's entries.
 * Files that remain turn the status into ERROR only when failOp is true.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class DeleteMultiInstanceAction  implements IFixAction
{
	/**
	 * Keys read from or written into the action's argument map.
	 */
	final static String FILE_PARAMETER = "file";
	final static String FAILOP_PARAMETER="failOp";
	final static String SKIP_BACKUP_PARAMETER = "skipBackup";
	final static String BACK_SLASH = "/";

	/**
	 * This method return the name of the fix Action used in this fix info.xml 
	 */
    public String getName() {
    	return "multiInstanceDelete";
    }
	
    public boolean isSingleton() {
    	return false;
    }
    
    /**
     * The execute method is the entry point of this fix. This method collect's 
     * all the instance inside IntegrationServer folder, for per instance it 
     * checks key file specified in fix.info.xml and delete any file found at 
     * any level of that path. It creates zip file for undo any delete file.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
    	IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    	Collection<String> instances = ISMultiInstanceUtil.getAllInstances(context);    	
    	IFixLogger logger = context.getLogger();

    	String parameterPath = null;
    	parameterPath = args.get(FILE_PARAMETER);    	
    	// This writes into the caller's argument map, so the entry stays there for whoever holds
    	// the map afterwards.
    	args.put(SKIP_BACKUP_PARAMETER, "true");    	
		if(instances == null || instances.isEmpty()) {
			response.setStatus(Status.OK_STATUS);
			logger.debug("No instances are found");
			return response;
		}
    	
    	// failOp is false unless the argument equals "true", ignoring case.
    	response = processDeleteMultiInstanceAction(context, logger, response, instances, parameterPath,
    			Boolean.parseBoolean(args.get(FAILOP_PARAMETER)));
    	
    	return response;
    }
    
    public IFixActionResponse processDeleteMultiInstanceAction(
			IFixActionContext context, IFixLogger logger,
			IFixActionResponse response, Collection<String> instances, String parameterPath, boolean failOp) 
			throws Exception {
    	
    	// One backup performer and its zip are shared by all instances; it is initialized before
    	// any delete and closed after the loop.
    	CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
	backupPerformer.initialize();
	
	final Collection<IInstruction> instructions = new ArrayList<IInstruction>();
    	boolean booRet;
    	boolean failed = false;
    	File targetDir = context.getTargetInstallation().getBaseDirectory();
    	
		for(String instanceName : instances){
			// Null or empty instance names are skipped.
			if((instanceName != null) && (!instanceName.isEmpty())) {

				File instanceDir = new File(targetDir + File.separator + "IntegrationServer" + 
						File.separator + "instances" + File.separator + instanceName);
				// The file argument is required: with a null child name this File constructor
				// throws NullPointerException, which leaves execute.
				File deleteFile  = new File (instanceDir, parameterPath); 
				
				booRet = delete(deleteFile,backupPerformer,instructions,logger);
				// A false result is split by whether the path still exists: still present means
				// deletion failed, absent means there was nothing to delete.
				if(!booRet && deleteFile.exists()) {
					// As in the core delete action, files that remain fail the action only with failOp=true.
					failed |= failOp;
					// Each branch sets OK, so only the failed flag can change the final status
					// below.
					response.setStatus(Status.OK_STATUS);
					logger.info("Not deleted: '" + instanceDir.getAbsolutePath() +File.separator+ parameterPath);
				} else if(!booRet) {
					response.setStatus(Status.OK_STATUS);
					logger.info("Trying to delete " +instanceDir.getAbsolutePath() +File.separator + parameterPath + ", file does not exist");
					logger.console("Trying to delete " +instanceDir.getAbsolutePath() +File.separator + parameterPath  + ", file does not exist");
					logger.debug("Trying to delete " +parameterPath + ", file does not exist");
				} else {
					response.setStatus(Status.OK_STATUS);
					logger.info("Successfully Deleted: '" + instanceDir.getAbsolutePath() +File.separator+ parameterPath);
					logger.console("Successfully Deleted: '" + instanceDir.getAbsolutePath() +File.separator+ parameterPath);
				}
			}
		}

		if (backupPerformer.getBackupZipFile().exists())
		{				
			IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
			instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
		}
		
		backupPerformer.close();
		if (failed) {
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", "Failed delete action. Some files remained"));
		}
		
		// Undo instructions are attached only during install; each backed-up file adds its own
		// extract instruction pointing at the same zip.
		if (context.isInstall())
		{
			response.setUnInstallInstruction(instructions);
		}
    	
    	return response;
	}

	/**
	 * This Method recursively check's path inside the file and delete's all files.
	 * @param file
	 * @param backupPerformer
	 * @param instructions
	 * @param logger
	 * @return
	 * @throws Exception
	 */
    private boolean delete(File file, CommonFileUtil.FilesBackupPerformer backupPerformer,Collection<IInstruction> instructions,IFixLogger logger) throws Exception {
    	
    	 // Only the text before the first * counts: e.g. lib*.jar matches the first entry
    	 // listFiles returns whose name starts with lib, and only that one entry is backed up and
    	 // deleted before returning.
    	 if(file.getName().contains("*")) {
    		 String deleteFile=file.getName();
    		 String startName[]=deleteFile.split("\\*");
    		 String Parent=file.getParent();
    		 File ParentFile=new File(Parent);
    		 // listFiles returns null if the parent directory does not exist; then nothing matches.
    		 File[] fn=ParentFile.listFiles();
    		 if(fn != null) {
    		   for(File f:fn) {
    			   if(f.getName().startsWith(startName[0])){
    				   if(backupPerformer != null) {
    						backupPerformer.backup(f);

    						IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
    						instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
    						instructions.add(instruction);
    					}
    				   return deleteFile(f,logger);
    				
    			   } 
    		   }
    		 }
    	  }
    	
    	// With no wildcard match, the literal name including * is checked, and a path that does
    	// not exist returns false.
    	if(!file.exists())
				return false;
		
		if(file.isFile()){
				// Keep undo information
				if (backupPerformer != null)
				{
					backupPerformer.backup(file);
	
					IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
					instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
					instructions.add(instruction);
				}
			
			return deleteFile(file,logger);
		}

		boolean booRet = true;
		// Children are deleted depth-first so the directory is empty when it is removed; a failing
		// child makes the result false, but the remaining children are still tried.
		if(file.isDirectory()){
			File[] files = file.listFiles();
			
			// An empty directory is put into the backup zip, but no extract instruction is
			// recorded for it.
			if(files.length == 0) {
				if (backupPerformer != null) {
                                        backupPerformer.backup(file);
                                }	
			}
			
			for(int i=0;i<files.length;i++){
				if(!delete(files[i],backupPerformer,instructions,logger)){
					booRet = false;
				}
			}
			if(!deleteFile(file, logger)){
				booRet = false;
			}
		}
		return booRet;
	}
    
    /**
     * This Method delete file form system using java's inbuild method delete.
     * @param file
     * @param logger
     * @return
     */
    private static boolean deleteFile(File file, IFixLogger logger) {
    	// File.delete removes only a file or an empty directory; failures are logged at debug and
    	// info level, successes at info and console.
    	boolean deleteStatus = false;

    	deleteStatus = file.delete();
    	
    	if(!deleteStatus) {
    		logger.debug("Unable to delete file: "+ file.getAbsolutePath());
    		logger.info("Unable to delete file: "+ file.getAbsolutePath());
    	} 
    	else {
    		logger.info("Successfully Deleted File: "+ file.getAbsolutePath());
    		logger.console("Successfully Deleted File: "+ file.getAbsolutePath());
    	}
    	return deleteStatus;
    }
    
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
    	
		IFixLogger logger = context.getLogger();
		// getCanonicalPath can throw IOException, which leads to the fixed message in the catch.
		try {

			return "Executing action for deleting" + 
				context.getTargetInstallation().getBaseDirectory().getCanonicalPath() + "IntegrationServer";
		} catch (Exception e) {
			// The fallback message is logged together with the error.
			logger.err(null, "Executing MultiInstance Delete action  for deleting", e);
			return "Executing MultiInstance Delete action  for deleting" ;
		}
	}
}
