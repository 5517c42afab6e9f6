/*
 * Contract for one application session shared by the GUI, headless and command-line front ends. A
 * session is started, its arguments and user inputs are validated, a login runs, and a fix tree is
 * fetched, resolved and processed before the session closes, with product panels collected and
 * validated along the way. Long-running steps take a progress monitor, and most steps return a
 * typed AppResponse rather than throwing.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.AppArgs;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.app.ScriptingSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IFixApplication {

	/**
	 * String identifiers for the three kinds of front end an application can be.
	 */
	public static final String TYPE_GUI = "app_gui";
	public static final String TYPE_HEADLESS = "app_headless";
	public static final String TYPE_CMDLINE = "app_cmdline";

	public static final String END_RESTART_UPDATE_SCRIPT = "END_RESTART_UPDATE_SCRIPT";

	public AppResponse newSession();

	public AppResponse processAppArgs(String[] args);

	public AppContext getContext();

	public boolean isSilentInstall();

	public IUserInput getUserInput(String name);

	public AppResponse validateAction();

	public IStatus validateInstallDir();

	public IStatus validateCreateEmpowerImage();

	public IStatus validateImageFile();

	public IStatus validateScriptFile();

	public IStatus validateScriptConfirmation();

	public void resetInputs();

	public AppResponse validateUpdateConfirmation();

	public AppResponse validateUserInputs();

	public boolean isRestart();

	/**
	 * Each of these network steps takes a monitor for progress and cancellation and reports its
	 * outcome through a nested AppResponse type.
	 */
	public AppResponse.Connection loginEmpower(IProgressMonitor monitor);

	public AppResponse.SelfUpadteCheck checkForSumUpdate(IProgressMonitor monitor);

	public AppResponse.SelfUpdate updateSUM(IProgressMonitor monitor);

	public AppResponse.Tree getFixTree(IProgressMonitor monitor);

	public AppResponse.ResolvedTree resolveFixTree();

	public AppResponse.Panels getProductPanels();

	public AppResponse validateProductPanel(IProductPanel panel, IProgressMonitor monitor);

	public AppResponse.ProcessedTree processFixTree(IProgressMonitor monitor);

	public IFixLogger getLogger();

	public AppResponse.Readme getReadme(IFixEntryNode fixEntryNode);

	public AppResponse.FixContent getFixContent(String fixId, String fixVersion);

	public AppResponse close();

	public AppResponse registerDialogListener(IFixDialogListener listener);

	public IFixDialog.Response openDialogForShutdown();

	public AppResponse.Application nextApp();

	public IFixApplication mainApp();

	public String encryptPassword(String password);

	public ScriptingSession getScriptingSession();

	/**
	 * Unlike most steps, this one can throw a checked Exception, so callers must handle failures
	 * directly.
	 */
	public AppResponse processServerArgument(String string) throws Exception;

	public String getRepoServer();

	public String getRepoName();

	public boolean isSelfUpdate();

	public boolean isExitNow();

	public void setRestart(boolean isRestart);

	public AppArgs getAppArgs();

	public void checkIfSUMIsRestartAfterSelfUpdate();

	public void configureSSL();

	public IStatus deleteFixBackup(String installDir, DeleteBackupFixes fixes, IProgressMonitor monitor);

	/**
	 * days is a numeric age threshold, and productSearchKey narrows which product's backups are
	 * listed; failures surface as a checked Exception.
	 */
	public DeleteBackupFixes getFixesForDeleteBackup(long days, IProgressMonitor monitor, String productSearchKey) throws Exception;

	public IStatus cleanProfileMetadata(String installDir, IProgressMonitor monitor, String productKey);

	public IStatus validateInstallDirAndSUMCompatibility(String targetFolder );

	public void setUserAndPassFromShadow();

	/**
	 * Untyped key-value storage for the session; callers must cast the returned Object to the type
	 * that was stored.
	 */
	public Object getSessionParam(String key);
	
	public void setSessionParam(String key, Object value);

}
