/*
 * Shared helpers for MWS extraction: pattern matching of zip entry names, and a writer that saves
 * files about to be overwritten into a zip in the context's backup store. BackupPerformer needs
 * initialize before backup, because backup opens the zip lazily at backupZipFile on first use.
 * close ends the stream only if at least one file was backed up.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.IFixActionContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MWSExtractUtil
{
	/**
	 * This will match the name with input string array of path patterns
	 * @param name
	 * @param include
	 * @param exclude
	 * @return true if the name matches an include pattern and no exclude pattern
	 */
	static boolean match(String name, String[] include, String[] exclude)
	{
		// Backslashes become slashes so that Windows-style names split into the same segments as
		// the patterns.
		name = name.replace("\\", "/");
		if (exclude != null)
		{
			for (int i = 0; i < exclude.length; i++)
			{
				// Exclude patterns are normalised in place, so the caller's array changes too. Any
				// exclude match wins over every include.
				exclude[i] = exclude[i].replace("\\", "/");
				if (FileSelectorUtil.matchPath(exclude[i].split("/"), name
						.split("/"), true))
					return false;
			}
		}

		// include must not be null; a name with no matching include is rejected.
		for (int i = 0; i < include.length; i++)
		{
			if (FileSelectorUtil
					.matchPath(include[i].split("/"), name.split("/"), true))
				return true;
		}

		return false;
	}
	static class BackupPerformer
	{
		IFixActionContext context;
		ZipOutputStream out = null;
		File backupZipFile = null;
		
		public BackupPerformer(IFixActionContext context)
		{
			this.context = context;
		}
				
		/**
		 * Only the path is set here; the file is created by the first backup call.
		 */
		public void initialize() throws Exception
		{
			// zip file in the backup store collecting the files replaced during extraction
			backupZipFile = new File(context.getBackupStore(), "replaced_files_backup");
		}
		
		public void close() throws Exception
		{
			if(out != null)out.close();
		}
		
		public File getBackupZipFile()
		{
			return backupZipFile;
		}
		
		public void backup(File backupFile) throws Exception
		{
			if (out == null)
			{
				out = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(backupZipFile)));
			}

			File installBaseDir = context.getTargetInstallation().getBaseDirectory();
			String installBaseDirString = installBaseDir.getAbsolutePath();
			String deletedFileString = backupFile.getAbsolutePath();
			
			installBaseDirString.replaceAll("\\\\", "/");
			deletedFileString.replaceAll("\\\\", "/");
			
			if (installBaseDirString.endsWith("/")){
				installBaseDirString = installBaseDirString.substring(0, installBaseDirString.length()-1);
			}
			
			if (deletedFileString.endsWith("/")){
				deletedFileString = deletedFileString.substring(0, deletedFileString.length()-1);
			}
			
			// The entry name is the file path minus the base directory and one separator; for
			// example, base /opt/inst and file /opt/inst/MWS/a.xml give MWS/a.xml. This requires
			// the file to lie under the base directory.
			int beginIndex = installBaseDirString.length();
			String entryName = deletedFileString.substring(beginIndex + 1);
			
			ZipEntry entry = new ZipEntry(entryName);			
			entry.setTime(backupFile.lastModified());			
			out.putNextEntry(entry);
			FileInputStream backupStream = new FileInputStream(backupFile);
			// The file is copied into the current entry in 1024-byte chunks.
			byte[] buf = new byte[1024];
			int readLen = 0;
			while ((readLen = backupStream.read(buf, 0, buf.length)) != -1)
			{
				out.write(buf, 0, readLen);
			}
			backupStream.close();
			out.flush();
		}
	}

}
