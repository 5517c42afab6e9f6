/*
 * Extracts matching entries of a zip (the fix package by default) into a target directory (the
 * installation base by default) for one named MWS instance. It rewrites MWS/server/default entry
 * paths to that instance's server directory. On install, each file that would be overwritten is
 * first saved into a backup zip for this instance, and an "extract" uninstall instruction for that
 * zip is recorded; each newly created file gets a "delete" instruction instead. Any exception ends
 * the extraction and is returned as an ERROR status.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.Status;

public class MWSInstanceExtract
{	
	/**
	 * The list belongs to the object and is never cleared, so instructions from earlier extract
	 * calls on the same object stay in it.
	 */
	Collection<IInstruction> instructions = new ArrayList<IInstruction>();
	public IFixActionResponse extract(IFixActionContext context, Map<String, String> args,String instanceName, IFixLogger logger)
	{
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		try
		{
			String include = args.get("include");
			String exclude = args.get("exclude");
			String source = args.get("source");
			String target = args.get("target");
			File sourceZip = null;
			if (source == null)
			{
				sourceZip = context.getFixPackage();
			}
			else
			{
				sourceZip = new File(source);
			}

			File targetDir = null;
			if (target == null)
			{
				targetDir = context.getTargetInstallation().getBaseDirectory();
			}
			else
			{
				targetDir = new File(target);
			}

			if (!targetDir.exists())
				throw new Exception("Target dir not exist " + targetDir.getAbsolutePath());

			// An absent include matches every entry.
			if (include == null)
				include = "**/*";

			String[] includes = { include };
			String[] excludes = null;
			if (exclude != null)
				excludes = new String[] { exclude };
			
			MWSUtil.log(MWSInstanceExtract.class, Messages.MWS_EXTRACT_MSG_INSTANCE, new Object[]{include,instanceName}, logger);

			FileInputStream is = new FileInputStream(sourceZip);
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));

			ZipEntry zipEntry = in.getNextEntry();

			MWSExtractUtil.BackupPerformer backupPerformer = new MWSExtractUtil.BackupPerformer(context);
			backupPerformer.initialize();
			// Each instance gets a backup zip of its own, so a later instance does not overwrite the
			// files an earlier one saved.
			backupPerformer.backupZipFile = new File(backupPerformer.getBackupZipFile().getPath() + "_" + instanceName);

			while (zipEntry != null)
			{
				String name = zipEntry.getName();
				// entries of the default server are redirected to the given instance
				if(name.contains("MWS/server/default"))
					name = name.replace("MWS/server/default", "MWS/server/" + instanceName);

				// Matching is done on the rewritten name, so include patterns must name the
				// instance path, not default.
				if (MWSExtractUtil.match(name, includes, excludes))
				{
					File file = new File(targetDir, name);
					// The canonical-path check rejects entries such as ../x that resolve outside
					// targetDir, and aborts the whole extraction with an error.
					if (!isInsideDir(targetDir, file))
						throw new Exception("Entry is outside of the target dir " + name);

					if (zipEntry.isDirectory())
					{
						if (!file.exists())
							file.mkdirs();
					}
					else
					{
						// Backups and uninstall instructions are made only on install; otherwise
						// files are just written.
						if (context.isInstall())
						{
							if (file.exists())
							{
								// Every overwritten file adds its own extract instruction, so
								// several identical instructions point at the same backup zip.
								backupPerformer.backup(file);
								IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
								instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
								instructions.add(instruction);
							}
							else
							{								
								IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
								// The delete instruction uses the rewritten entry name, relative
								// to the target directory.
								instruction.addArg("file", name);
								instructions.add(instruction);
							}
						}

						File dir = file.getParentFile();
						if (!dir.exists())
							dir.mkdirs();

						FileOutputStream os = new FileOutputStream(file);
						int len = 0;
						byte[] buf = new byte[1024];
						// in.read returns only the current entry's bytes and gives -1 at that
						// entry's end.
						while ((len = in.read(buf, 0, buf.length)) != -1)
						{
							os.write(buf, 0, len);
						}
						os.close();						
						// The extracted file takes the zip entry's timestamp, not the time of
						// writing.
						file.setLastModified(zipEntry.getTime());
					}
				}

				in.closeEntry();
				zipEntry = in.getNextEntry();
			}
			in.close();

			if (backupPerformer.getBackupZipFile().exists())
			{
				IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
				instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
			}
			backupPerformer.close();
			
			response.setStatus(Status.OK_STATUS);
			
			// Instructions are attached only on install, when they were collected.
			if (context.isInstall())
			{
				response.setUnInstallInstruction(instructions);
			}
			
		}
		catch (Exception ex)
		{			
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
		}
		return response;
	}

	/**
	 * The directory itself counts as inside. A separator is added before the prefix test so that a
	 * sibling such as /opt/inst2 does not pass as inside /opt/inst.
	 */
	private static boolean isInsideDir(File dir, File file) throws java.io.IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(dirPath))
			return true;
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}
}
