/*
 * Backs up one file of the target installation and registers a way to restore it on uninstall. The
 * "file" argument is resolved against the installation's base directory. An empty argument or a
 * directory gives an ERROR status. When the file exists and the context is an install,
 * CommonFileUtil.FilesBackupPerformer writes the backup, and the response gets a single "extract"
 * uninstall instruction whose source is the backup zip. In every other case OK is returned with no
 * instruction, and any exception becomes an ERROR status carrying that exception.
 */
package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Backs up a file of the target installation and registers an uninstall instruction that restores it
 * 
 */
public class Backup implements IFixAction
{
	/**
	 * Public constant shared by getName and by any code that refers to this action by name.
	 */
	public static final String ACTION_NAME = "backup";
	
	@Override
	public String getName()
	{
		return Backup.ACTION_NAME;
	}
	
	@Override
	public boolean isSingleton()
	{
		return false;
	}
	
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args)
		throws Exception
	{
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		try
		{
			String fileArg = args.get("file");
			
			// A whitespace-only value such as "   " trims to "" and counts as missing.
			if ((fileArg == null) || fileArg.trim().equals(""))
			{
				response.setStatus(new Status(Status.ERROR,
					"com.zallador.fixinstall.shared.actions", "The 'file' argument is empty"));
				return response;
			}
			
			File installBaseDir = context.getTargetInstallation().getBaseDirectory();
			
			// The argument is treated as relative to the base directory, e.g. "lib/app.jar"
			// resolves to <base>/lib/app.jar.
			File file = new File(installBaseDir, fileArg);
			if (file.isDirectory())
			{
				response.setStatus(new Status(Status.ERROR,
					"com.zallador.fixinstall.shared.actions",
					"Backing up directories is not yet supported"));
				return response;
			}
			
			// A missing file, or a run that is not an install, skips the backup but still falls
			// through to OK_STATUS.
			if (file.exists() && context.isInstall())
			{
				Collection<IInstruction> instructions = new ArrayList<IInstruction>();
				
				CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(
					context);
				// initialize must be called before backup on the performer.
				backupPerformer.initialize();
				backupPerformer.backup(file);
				
				// set instruction to unzip the backup
				IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
				
				// The zip path is read from the performer before close is called below.
				instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
				
				instructions.add(instruction);
				
				// Replaces any uninstall instructions with this one-element collection.
				response.setUnInstallInstruction(instructions);
				
				backupPerformer.close();
			}
			
			response.setStatus(Status.OK_STATUS);
			
		}
		catch (Exception ex)
		{
			// The caught exception is attached to the status, so its message and stack reach
			// whoever reads the response.
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
				ex.getMessage(), ex));
		}
		
		return response;
	}
	
	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args)
	{
		return null;
	}
	
}
