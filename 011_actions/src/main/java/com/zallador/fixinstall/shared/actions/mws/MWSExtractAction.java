package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * MWS extract action.
 * 1. Checks that MWS is installed in the target installation.
 * 2. For non-instance items, extracts the fix package, optionally merging the existing file content with the fix content.
 * 3. For instance items, extracts the item once for every MWS instance found.
 * 
 */
public class MWSExtractAction implements IFixAction
{	 
	
	@Override
	public String getName() 
	{
		return "mwsExtract";
	}
	@Override
	public boolean isSingleton() 
	{
		return false;
	}
	
	
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
	{
		IFixActionResponse response = null;
		IFixLogger logger = context.getLogger();
		
		String include =  args.get("include");		
		// Absent flags parse as false, so the default is a plain non-instance extraction without
		// merge.
		Boolean isInstance = Boolean.parseBoolean(args.get("IsInstance"));
		Boolean isMerge = Boolean.parseBoolean(args.get("IsMerge"));
		Boolean isPartialMerge = Boolean.parseBoolean(args.get("isPartialMerge"));
		
		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		
		if(false == MWSUtil.isMwsInstalled(installDir)){
			MWSUtil.log(MWSExtractAction.class, Messages.MWS_PRODUCT_INSTALLCHECK, logger);
			response = FixFrameworkUtil.createFixActionResponse();
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_PRODUCT_INSTALLCHECK));
			return response;
		}
			
		if(!isInstance)
		{
			MWSNormalExtract normalExtract = new MWSNormalExtract(context, logger);
			// Partial merge and full merge take the same path; both call MergeUtil.partialMerge.
			if(isMerge || isPartialMerge)
			{
				String filePath =  MWSUtil.createPath(new String[]{installDir, include});
				File file = new File(filePath);
				
				if(file.exists())
				{
					//keep a copy of the original file before the fix overwrites it
					String backupFileName = filePath + "_backup";
					// The backup sits beside the original with a "_backup" suffix and is not
					// removed here.
					File backupFile = new File(backupFileName);
					logger.debug("Create file" + backupFile.toString() +": "+backupFile.createNewFile());
					// make a copy of the original file
					MergeUtil.copy(file, backupFile);
					
					// Extraction must come before loading the file again, so the file holds the
					// fix content while the backup holds the customer content.
					response = normalExtract.extract(args);//install fix
					
					// content of the original file from the customer installation
					ArrayList<String> customerFileContent = new ArrayList<String>();
					MergeUtil.loadFileContent(backupFile, customerFileContent);
					
					// content of the file delivered by the fix
					ArrayList<String> fixFileContent = new ArrayList<String>();
					MergeUtil.loadFileContent(file, fixFileContent);
					
					// merge the customer content into the fix content
					MergeUtil.partialMerge(file, fixFileContent, customerFileContent);
					// write the merged content back into the file
					MergeUtil.writeListToFile(fixFileContent,file);
				}else
				{
					//the file does not exist yet, so it is extracted instead of merged
					response = normalExtract.extract(args);//install fix
				}
			}
			else
			{
				response = normalExtract.extract(args);//install fix
			}
		}
		else
		{
			MWSInstanceExtract instanceExtract = new MWSInstanceExtract();		
			
			List<String> instances = MWSUtil.findInstances(installDir , logger);
			/**
			 * In case of an instance if there are no instances
			 * We skip the extraction
			 */
			if(instances.size() > 0)
			{		
				for(String instanceName : instances)
				{		
					// Only the first "default" in the include path is replaced, for example
					// "MWS/server/default/x" becomes "MWS/server/inst1/x" for instance inst1.
					String fileName = include.replaceFirst("default", instanceName);		
					// The shared args map is rewritten on each pass, so the caller sees the
					// include of the last instance afterwards.
					args.put("include", fileName);
					// The first failing instance response is kept; otherwise the response of the
					// last instance is returned.
					IFixActionResponse instanceResponse = instanceExtract.extract(context, args, instanceName, logger);
					if(response == null || response.getStatus() == null || response.getStatus().isOK())
					{
						response = instanceResponse;
					}
					
				}
			}else
			{
				MWSUtil.log(MWSExtractAction.class, Messages.MWS_EXTRACT_NO_INSTANCES, logger);
				response = FixFrameworkUtil.createFixActionResponse();
				response.setStatus(Status.OK_STATUS);
			} 
		}		
		
		return response;
	}
	
	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		
		return "MWS Extract";
	}

}
