package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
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
 * Action to support uninstallation of a single item (configuration file).
 * Restores the MWS file by copying over it the backed up file from the persistent store,
 * then removes the backup.
 *
 */
public class MWSCDRevertAction implements IFixAction
{

	/**
	 * constant for the action name
	 * 
	 */
	public static final String MWS_CD_REVERT_ACTION_NAME = "mwsCDRevert";
	
	/**
	 * constant message for CD revert
	 */
	private static final String MWS_CD_REVERT_MSG = "MWS CD Revert";
	
	@Override
	public String getName(){		
		return MWS_CD_REVERT_ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}
	
	@Override
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception
	{			
		IFixActionResponse response =  FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();
		String include =  args.get("include");		
		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();		
		String filePath =  MWSUtil.createPath(new String[]{installDir, include});
		
		MWSUtil.log(MWSCDRevertAction.class, Messages.MWS_ITEM_REVERT_MSG, new Object[]{include}, logger);
		
		File item = null;
		// Backups live in a per-fix persistent store, so reverting one fix never touches another
		// fix's backups.
		File backup = context.getPersistentStore("backup"+"/"+"MWS"+"/"+context.getFixId());
		
		File backupItem = new File(backup, include);
		// A missing backup is reported as an error with its path, and the installed file is left
		// untouched.
		if(false == backupItem.exists())
		{
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", 
					Messages.MWS_BACKUP_EXISTENCE_CHECK + backupItem.getAbsolutePath()));
			return response;
		}
		
		// revert back the backed up file
		item = new File(filePath);		
		// The backup is copied over the installed item before anything is deleted, so a failed
		// copy leaves the backup in place.
		CommonFileUtil.copyFile(backupItem, item);		
		MWSUtil.log(MWSCDRevertAction.class, Messages.MWS_CLEAN_BACKUP_MSG, new Object[]{backupItem.getAbsolutePath()}, logger);
		
		// delete backup files and folders
		delete(backup, backupItem);
		
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Convenience method to provide message for this action
	 * @param context
	 * @param args
	 * @return string
	 */
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) 
	{
		return MWS_CD_REVERT_MSG;
	}
	
	// Deletes the given backup item and any directories left empty below the given root
	private static void delete(File file, File item)
	{
		if(!file.exists())
			return;
		
		if((file.isFile())&&(file.getAbsolutePath().equals(item.getAbsolutePath())))
		{
			CommonFileUtil.delete(file);
		}
		else if(file.isDirectory())
		{
			File[] files = file.listFiles();
			for(int i=0; i<files.length; i++)
			{
				delete(files[i], item);
			}
			// The listing is read again after the recursion, because children may have just been
			// removed.
			files = file.listFiles();
			if(files.length == 0)
			{
				// The backup root itself is removed once it is empty, which happens when this item
				// was its last file.
				CommonFileUtil.delete(file);
			}
		}
	}

}
