/*
 * Copies one file inside the target installation, with source and target given relative to the
 * install directory; the move argument also deletes the source afterward. Every exception,
 * including a missing source or target argument, is caught and turned into an ERROR status
 * carrying its message, so execute returns a response instead of throwing.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * <p>
 * An action to copy (or move) a file inside the target installation.<br>
 * Implements <a href="file:../framework/IFixAction.java">IFixAction</a>.<br>
 * </p>
 *
 */
public class MWSCopyFileAction implements IFixAction
{

	private static final String PARAM_SOURCE = "source";
	private static final String PARAM_TARGET = "target";
	private static final String PARAM_MOVE_FILE = "move";
	private static final String PARAM_FAIL_OP = "failOp";
	private static final String ACTION_NAME = "mwsCopyFile";
	
	@Override
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		
		try{
			String source = args.get(PARAM_SOURCE);
			String target = args.get(PARAM_TARGET);
			// Absent keys default to move=false and failOp=true.
			String move = args.containsKey(PARAM_MOVE_FILE) ? args.get(PARAM_MOVE_FILE) : "false";
			String strFailOp = args.containsKey(PARAM_FAIL_OP) ? args.get(PARAM_FAIL_OP) : "true";
			
			File sourceFile = null;
			File targetFile = null;
			// parseBoolean is true only for "true" in any case, so values such as "yes" or "1"
			// turn failOp off.
			boolean failOp = Boolean.parseBoolean(strFailOp);
			
			if (source == null){				
				throw new Exception("Source file is not specified for mwsCopyFile action");
			} 
			else sourceFile = new File(MWSUtil.createPath(new String[]{context.getTargetInstallDir().getAbsolutePath(), source}));
			
			if (target == null){				
				throw new Exception("Target file is not specified for mwsCopyFile action");
			} 
			else targetFile = new File(MWSUtil.createPath(new String[]{context.getTargetInstallDir().getAbsolutePath(), target}));
			try{
				CommonFileUtil.copyFile(sourceFile, targetFile);
			}catch (Exception ex){
				// With failOp on, the copy error reaches the outer catch and becomes an ERROR
				// status. With it off, the error is dropped, move is cleared so the source
				// survives, and the status is still OK.
				if (failOp) throw new Exception(ex);
				move = "false";
			}
			
			// The source is kept if the copy failed and failOp was false; the delete
			// result is only logged.
			if (Boolean.TRUE.toString().equalsIgnoreCase(move)){
				context.getLogger().debug("Delete " + sourceFile.toString() +": "+sourceFile.delete());			
			}
			response.setStatus(Status.OK_STATUS);
		}catch (Exception ex){
			// The Status keeps the exception as well as its message, so the cause is still
			// available in the response.
			response.setStatus(new Status(Status.ERROR,"com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
		}
		
		
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		return "MWS copy file";
	}

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

}
