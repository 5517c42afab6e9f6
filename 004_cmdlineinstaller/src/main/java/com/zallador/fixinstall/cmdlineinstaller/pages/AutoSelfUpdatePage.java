/*
 * Runs the installer's self-update in place of rendering: it logs in, checks for an update, checks
 * that the running Java can load it, and then installs it. Any step that fails records an error
 * and stops, and every path returns EXIT. A login failure gets exit code 25, and only in a silent
 * install; the later failures use 55 regardless of mode.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.SelfUpdateSession;
import com.zallador.fixinstall.core.utils.CoreUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class AutoSelfUpdatePage extends AbstractFixPage{

	public AutoSelfUpdatePage(boolean aSilent) {
		super(aSilent);
	}

	@Override
	protected void buildPage() {
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		return null;
	}
	
	@Override
	public RenderFlowControl render() {
		logger.debug("->validateRendererInput");
		RenderFlowControl nextFlow = RenderFlowControl.EXIT;
		// No renderers are used; buildPage is empty and the base render loop is replaced entirely.
		AppResponse response = application.loginEmpower(new NullProgressMonitor());
		if(!response.getStatus().isOK()){						
			logger.error(Messages.EMPOWER_LOGIN_FAIL + response.getStatus().getMessage(),response.getStatus().getException());
			AppContext appContext = application.getContext();
			if(appContext.isSilentInstall()) {
				logger.debug(Messages.SET_EXIT_CODE + 25);
				CoreUtil.markDetailedError(response.getStatus(),25);				
			}
			return nextFlow;
		}
		response = application.checkForSumUpdate(new NullProgressMonitor());
		// A response of any other type is treated as a failed check, even if its status is OK.
		if(!(response instanceof AppResponse.SelfUpadteCheck)) {
			logger.error(Messages.SUM_UPDATE_CHECK_FAIL);
			System.out.println(Messages.SUM_UPDATE_CHECK_FAIL);
			CoreUtil.markDetailedError(response.getStatus(),55);
			return nextFlow;
		}
		AppResponse.SelfUpadteCheck respSelfUpdate = (AppResponse.SelfUpadteCheck)response;
		if(!respSelfUpdate.isSelfupdateAvailable()){
			logger.info(Messages.SUM_UP_TO_DATE);
			System.out.println(Messages.SUM_UP_TO_DATE);						
			return nextFlow;				
		}	
		if(!respSelfUpdate.isSumUpdateCompatibleWithJava()){ 							
			// For example, a required major version of 52 is reported as Java 8.
			int majorVersion = respSelfUpdate.getClassVersionRequired();
			// class file major version minus 44 gives the Java version
			String reqVer = Integer.toString(majorVersion-44);
			// The message combines the running JVM's java.runtime.version with the required Java
			// version.
			String msg = Messages.bind(Messages.NOT_COMPATIBLE_JAVA,System.getProperty("java.runtime.version"), reqVer);	 //$NON-NLS-1$
			logger.error(msg);
			CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", msg), 55);
			System.out.println(msg);
			return nextFlow;
		}	
		response = application.updateSUM(new NullProgressMonitor());
		// Success needs both an OK status and a SelfUpdate response; then the version of the
		// available self-patch from the context is written to the configuration properties.
		if(response.getStatus().isOK() && (response instanceof AppResponse.SelfUpdate)) {							
			logger.info(Messages.SUM_SELFUPDATE_OK + response.getStatus().getMessage());
			SelfUpdateSession.updateConfigProperties(application.getContext().getAvilableSelfPatchIU().getVersion().toString());
			return nextFlow;
		}	
		// An OK status with a response of another type falls through and returns EXIT without
		// recording an error.
		if(!response.getStatus().isOK()) {
			logger.error(Messages.SUM_SELFUPDATE_FAILED+response.getStatus().getMessage(),response.getStatus().getException());
			CoreUtil.markDetailedError(response.getStatus(),55);
			System.out.println(Messages.SUM_SELFUPDATE_FAILED);
			return nextFlow;
		}
		return nextFlow;
	}
}
