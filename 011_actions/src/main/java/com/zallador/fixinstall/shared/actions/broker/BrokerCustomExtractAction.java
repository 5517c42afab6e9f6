/*
 * Copies the platform-specific inner zip out of a fix package into the backup store, then streams
 * its entries that pass the include and exclude patterns into the target directory. During
 * install, each file about to be overwritten is first saved into one replaced_files_backup zip by
 * BackupPerformer, and uninstall instructions are queued: shutdownBroker, an extract of that
 * backup, and restartBroker when the phase is install.phase3. Files that did not exist get a
 * delete instruction instead. Every entry path passes through resolveEntry, which keeps it under
 * its base directory. The copied inner zip is removed in finally, and any failure becomes an ERROR
 * status.
 */
package com.zallador.fixinstall.shared.actions.broker;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BrokerCustomExtractAction implements IFixAction
{

	/**
	 * Size of both the read array and the output buffer used by unZip.
	 */
	static final int BUFFER = 2048;

	
	public String getName()
	{
		return "brokerExtract";
	}

	public boolean isSingleton()
	{
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args)
	{

		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();
		// Declared outside the try so the cleanup in finally can name the copied inner zip. It
		// stays empty if the failure comes before the name is looked up.
		String platformzip="";

		// Held outside the try so finally can close it on every path.
		FileInputStream is =null;

		try
		{
			// All four arguments are optional. A missing source falls back to the fix package, a
			// missing target to the install base directory, a missing include to all paths, and a
			// missing exclude to none.
			String include = args.get("include");
			String exclude = args.get("exclude");
			String source = args.get("source");
			String target = args.get("target");

			File sourceZip = null;
			if (source == null)
				sourceZip = context.getFixPackage();
			else
				sourceZip = new File(source);

			File targetDir = null;
			if (target == null)
				targetDir = context.getTargetInstallation().getBaseDirectory();
			else
				targetDir = new File(target);

			// Each pattern array holds one pattern, and a null excludes array makes match skip the
			// exclude check.
			if (include == null) include = "**/*";
			String[] includes = { include };
			String[] excludes = null;
			if (exclude != null) excludes = new String[] { exclude };
			// The logged destination is always the install base directory, even when a target
			// argument is given.
			context
					.getLogger()
					.console(
							Messages.bind(Messages.EXTRACTING_TO_DIR, include)
									+ context.getTargetInstallation()
											.getBaseDirectory());

			// The inner zip is copied into the backup store under its own entry name, then read
			// back from there as a stream.
			platformzip=BrokerUtils.getZipForPlatform(sourceZip);
			String newsourceZip=context.getBackupStore()+File.separator+platformzip;
			unZip(sourceZip, context.getBackupStore(),platformzip);
			is = new FileInputStream(new File(newsourceZip));
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
			// Each getNextEntry call positions the stream at that entry's data, which the copy
			// loop below reads to the entry's end.
			ZipEntry zipEntry = in.getNextEntry();

			// One BackupPerformer serves the whole loop, so every replaced file lands in the same
			// backup zip. initialize only sets its path; the zip itself is opened on the first
			// backup call.
			BackupPerformer backupPerformer = new BackupPerformer(context);
			backupPerformer.initialize();

			Collection<IInstruction> instructions = new ArrayList<IInstruction>();
			while (zipEntry != null)
			{
				String name = zipEntry.getName();
				// resolveEntry throws IOException for a name that would land outside targetDir,
				// such as '../x', and that ends the whole action with ERROR status.
				if (match(name, includes, excludes))
				{
					File file = resolveEntry(targetDir, zipEntry.getName());
					if (zipEntry.isDirectory())
					{
						if (!file.exists())
							CommonFileUtil.create(file);
					}
					else
					{
						// Backups and uninstall instructions are only recorded on install;
						// otherwise existing files are simply overwritten.
						if (context.isInstall())
						{
							if (file.exists())
							{
								// The old file is saved before it is overwritten below. A backup
								// failure rethrows, so the file is left untouched.
								backupPerformer.backup(file);
							

								// These instructions are queued once per replaced file, in the
								// order shutdown, extract of the backup zip, then restart.
								// getPhaseId must not be null here, or equals throws and the catch
								// reports ERROR.
								IInstruction instructionshutdown = FixFrameworkUtil
								.createInstruction("shutdownBroker");
								instructions.add(instructionshutdown);
								IInstruction instruction = FixFrameworkUtil
										.createInstruction("extract");
								instruction
										.addArg("source", backupPerformer
												.getBackupZipFile()
												.getAbsolutePath());
								instructions.add(instruction);
								if(context.getPhaseId().equals("install.phase3"))
								{
									IInstruction instructionrestart = FixFrameworkUtil
									.createInstruction("restartBroker");
									instructions.add(instructionrestart);
								}
								}
							else
							{
								// A file that did not exist before gets a delete instruction
								// carrying the raw entry name.
								IInstruction instruction = FixFrameworkUtil
										.createInstruction("delete");
								instruction.addArg("file", 
										zipEntry.getName());
								instructions.add(instruction);
							}

						}

						// Parent directories are created here because an entry's directory entry
						// may be missing or may come after its files.
						File dir = file.getParentFile();
						if (!dir.exists())
							CommonFileUtil.create(dir);
						// Opening the stream truncates any existing file. The loop copies until
						// read returns -1, which marks the end of the current entry.
						FileOutputStream os = new FileOutputStream(file);
						int len = 0;
						byte[] buf = new byte[1024];
						try
						{
							while ((len = in.read(buf, 0, buf.length)) != -1)
							{
								os.write(buf, 0, len);
							}
						}
						finally
						{
							os.close();
						}

						// Gives the written file the timestamp stored in the zip entry.
						CommonFileUtil.lastModified(file, zipEntry.getTime());

					}

				}
				in.closeEntry();
				zipEntry = in.getNextEntry();

			}

			in.close();

			if (backupPerformer.getBackupZipFile().exists())
			{
				IInstruction instruction = FixFrameworkUtil
						.createInstruction("extract");
				instruction.addArg("source", backupPerformer.getBackupZipFile()
						.getAbsolutePath());
			}
			// Closing writes the backup zip's central directory, so the zip only becomes readable
			// after this call.
			backupPerformer.close();

			response.setStatus(Status.OK_STATUS);

			if (context.isInstall())
				response.setUnInstallInstruction(instructions);
		}
		catch (Exception ex)
		{
			// Any exception, including a rejected entry path or a failed backup, is turned into an
			// ERROR status on the returned response instead of propagating.
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", ex
							.getMessage(), ex));
		}
		finally
		{
			if(is!=null){
				try{
					is.close();
				}catch(IOException e){}
			}
			try
			{
				// Removes the inner zip copied into the backup store. Errors here are swallowed,
				// so they cannot replace the status set above.
				File delFile = resolveEntry(context.getBackupStore(),platformzip);
				if (delFile.exists())
				{
					CommonFileUtil.delete(delFile);
				}
			}

			catch(Exception ex){	}


		}
		return response;
	}

	/**
	 * Names are normalised to '/' and split into segments, then compared segment-wise with each
	 * pattern by FileSelectorUtil.matchPath. Any exclude hit returns false before the includes are
	 * tried, and a name that matches no include also gives false.
	 */
	protected boolean match(String name, String[] include, String[] exclude)
	{
		name = name.replace("\\", "/");

		if (exclude != null)
		{
			for (int i = 0; i < exclude.length; i++)
			{
				// Normalises the caller's array in place, so later calls see the converted
				// patterns.
				exclude[i]=exclude[i].replace("\\", "/");
				if (FileSelectorUtil.matchPath(exclude[i].split("/"), name
						.split("/"), true))
					return false;
			}
		}

		for (int i = 0; i < include.length; i++)
		{
			if (FileSelectorUtil.matchPath(include[i].split("/"), name
					.split("/"), true))
				return true;
		}

		return false;
	}

	/**
	 * Collects the old versions of overwritten files into one zip in the backup store. The zip is
	 * opened lazily on the first backup and finished by close.
	 */
	static class BackupPerformer
	{
		IFixActionContext context;

		public BackupPerformer(IFixActionContext context)
		{
			this.context = context;

		}

		ZipOutputStream out = null;
		File backupZipFile = null;

		/**
		 * Must run before backup, which writes to this path. It neither creates nor clears any
		 * file.
		 */
		public void initialize() throws Exception
		{
			backupZipFile = new File(context.getBackupStore(),
					"replaced_files_backup");
		}

		/**
		 * Does nothing if backup was never called.
		 */
		public void close() throws Exception
		{
			if (out != null)
				out.close();
		}

		public File getBackupZipFile()
		{
			return backupZipFile;
		}

		/**
		 * The entry name is the file path relative to the install base directory, e.g. base
		 * "/opt/sag" and file "/opt/sag/Broker/bin/x" give "Broker/bin/x". The file must lie under
		 * that base. Copy errors are printed and rethrown, so the file is not overwritten.
		 */
		public void backup(File backupFile) throws Exception
		{

			// Opening the FileOutputStream replaces any existing file at the backup path with a
			// new, empty zip.
			if (out == null)
			{
				out = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(backupZipFile)));
			}

			// Get the installation base directory.
			File installBaseDir = context.getTargetInstallation()
					.getBaseDirectory();
			String installBaseDirString = installBaseDir.getAbsolutePath();

			// Get the path of the file being replaced.
			String deletedFileString = backupFile
					.getAbsolutePath();

			// Get the file relative path.
			installBaseDirString = installBaseDirString.replaceAll("\\\\", "/");
			deletedFileString = deletedFileString.replaceAll("\\\\", "/");

			// Trailing slashes are stripped so that the substring below cuts off exactly the base
			// length plus one separator.
			if (installBaseDirString.endsWith("/"))
				installBaseDirString = installBaseDirString.substring(0,
						installBaseDirString.length() - 1);

			if (deletedFileString.endsWith("/"))
				deletedFileString = deletedFileString.substring(0,
						deletedFileString.length() - 1);

			int beginIndex = installBaseDirString.length();
			String entryName = deletedFileString
									.substring(beginIndex + 1);

			ZipEntry entry = new ZipEntry(entryName);
			// Keeps the original file's timestamp on the zip entry.
			entry.setTime(backupFile.lastModified());
			try{
				out.putNextEntry(entry);
				FileInputStream backupStream = new FileInputStream(backupFile);
				byte[] buf = new byte[1024];
				int readLen = 0;
				try
				{
					while ((readLen = backupStream.read(buf, 0, buf.length)) != -1)
					{
						out.write(buf, 0, readLen);
					}
				}
				finally
				{
					backupStream.close();
					// The flush pushes buffered data to disk after each file, but the zip stays
					// incomplete until close.
					out.flush();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Copies only the entry whose name equals platformzip into unzipDestinationDirectory, under
	 * the same relative path; with no match, nothing is written. OPEN_DELETE makes ZipFile delete
	 * sourceZipFile itself at some point between opening and closing, so the package file is gone
	 * after this call.
	 */
	public static void unZip(File sourceZipFile, File unzipDestinationDirectory,String platformzip) throws Exception
	{
		ZipFile zipFile;
		// Open Zip file for reading, marked for deletion

		zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ
				| ZipFile.OPEN_DELETE);

		// Create an enumeration of the entries in the zip file
		Enumeration zipFileEntries = zipFile.entries();

		// Process each entry
		while (zipFileEntries.hasMoreElements())
		{
			// grab a zip file entry
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			if(currentEntry.equals(platformzip)){
				// resolveEntry throws if the name escapes the destination, before any directory is
				// created.
				File destFile = resolveEntry(unzipDestinationDirectory, currentEntry);
			
				File destinationParent = destFile.getParentFile();
	
				// create the parent directory structure if needed
				CommonFileUtil.create(destinationParent);
	
				if (!entry.isDirectory())
				{
					BufferedInputStream is = new BufferedInputStream(zipFile
							.getInputStream(entry));
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER];
	
					// write the current file to disk
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
	
					// read and write until last byte is encountered
					while ((currentByte = is.read(data, 0, BUFFER)) != -1)
					{
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					fos.flush();
					fos.close();
					is.close();
				}
			}
		}
		// The source archive is deleted by this point at the latest, because of OPEN_DELETE.
		zipFile.close();

	} // end of unZip method

	/**
	 * Joins entryName to baseDir and canonicalises both, which resolves '..' and links, then
	 * accepts only the base itself or a path below it. The separator is added to the prefix so
	 * that, for example, base '/x/store' rejects '/x/store2/a', which a plain startsWith would
	 * have let through.
	 */
	private static File resolveEntry(File baseDir, String entryName) throws IOException
	{
		File file = new File(baseDir, entryName);
		String basePath = new File(baseDir, ".").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
			throw new IOException("Entry is outside of the target directory: " + entryName);
		return file;
	}

	public String getActionMessage(IFixActionContext context,
			Map<String, String> args)
	{
		return null;
	}

}
