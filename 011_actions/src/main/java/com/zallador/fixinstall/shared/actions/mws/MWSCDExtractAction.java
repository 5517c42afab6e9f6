/*
 * Runs the inherited MWS extraction for a single item, but only after two checks: MWS must be
 * installed under the target base directory, and the item named by the include argument must
 * already exist there. If either check fails, an ERROR response is returned and nothing is
 * extracted. Otherwise the parent execute gets the same context and args, and its response is
 * returned.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Action to support installation of a single item (configuration file).
 * Overrides MWSExtract and adds an additional check to ensure that the item exists prior to its extraction.
 *
 */
public class MWSCDExtractAction extends MWSExtractAction implements IFixAction
{

	private static final String MWS_CD_EXTRACT_ACTION_NAME = "mwsCDExtract";
	
	private static final String MWS_CD_EXTRACT_MSG = "MWS CD Extract";
		
	@Override
	public String getName() 
	{		
		return MWS_CD_EXTRACT_ACTION_NAME;
	}
	
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
	{
		
		IFixActionResponse response =  FixFrameworkUtil.createFixActionResponse();
		
		IFixLogger logger = context.getLogger();
		
		String include =  args.get("include");		
		
		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
				
		// This is the same installation check the parent runs; doing it first means a missing MWS
		// is reported as such rather than as a missing item.
		if(false == MWSUtil.isMwsInstalled(installDir)){
			MWSUtil.log(MWSExtractAction.class, Messages.MWS_PRODUCT_INSTALLCHECK, logger);
			response = FixFrameworkUtil.createFixActionResponse();
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_PRODUCT_INSTALLCHECK));
			return response;
		}
		
		// The item path is built by MWSUtil.createPath from the base directory and the include
		// argument, the same way the parent builds it for merging.
		File file = new File(MWSUtil.createPath(new String[]{installDir, include}));
		
		MWSUtil.log(MWSCDExtractAction.class, Messages.MWS_ITEM_EXISTENCE_MSG, new Object[]{file.getAbsolutePath()}, logger);
		
		// A missing item stops the action here, so the parent never runs, and no file is
		// extracted, backed up or merged.
		if (!file.exists()){
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_ITEM_EXISTENCE_CHECK));
			return response;
		}
				
		// The status the parent extraction returned is kept; OK is set only when it returned none.
		response =   super.execute(context, args);				
		if (response.getStatus() == null)
			response.setStatus(Status.OK_STATUS);
		return response;
	}
	

	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) 
	{
		return MWS_CD_EXTRACT_MSG;
	}
}
