package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.framework.IFixActionContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File operations of the core and the fix actions.
 */
public class CommonFileUtil {

	/**
	 * Only static helpers and the nested backup performer; never instantiated.
	 */
	private CommonFileUtil() {
	}

	/**
	 * Backs up the files an action replaces or deletes into one zip, replaced_files_backup in the
	 * action's backup store, with entry names relative to the installation directory; an "extract"
	 * of that zip restores them. The zip is created on the first backup.
	 */
	public static class FilesBackupPerformer {
		IFixActionContext context = null;
		/**
		 * Opened by the first backup() only, so an action that backs nothing up writes no zip, and
		 * close() then has nothing to close.
		 */
		ZipOutputStream out = null;
		File backupZipFile = null;

		public FilesBackupPerformer(IFixActionContext context) {
			this.context = context;
		}

		public void initialize() throws Exception {
			// Only names the zip. Nothing is written until the first backup().
			backupZipFile = new File(context.getBackupStore(), "replaced_files_backup");
		}

		public void close() throws Exception {
			if (out != null) {
				out.close();
			}
		}

		public File getBackupZipFile() {
			return backupZipFile;
		}

		/**
		 * Adds a file, or an empty directory, under the installation directory to the zip.
		 */
		public void backup(File backupFile) throws Exception {
			if (out == null) {
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupZipFile)));
			}
			// The file must lie below the installation directory. The entry name is what follows
			// the base path and one '/'. For example, base "C:\inst" and file "C:\inst\bin\a.jar"
			// give "bin/a.jar".
			String installBaseDirString = context.getTargetInstallation().getBaseDirectory().getAbsolutePath()
					.replace('\\', '/');
			String backupFileString = backupFile.getAbsolutePath().replace('\\', '/');
			// A base ending in '/', such as the root "/", is trimmed first, so the +1 always skips
			// exactly one separator.
			if (installBaseDirString.endsWith("/")) {
				installBaseDirString = installBaseDirString.substring(0, installBaseDirString.length() - 1);
			}
			if (backupFileString.endsWith("/")) {
				backupFileString = backupFileString.substring(0, backupFileString.length() - 1);
			}
			String entryName = backupFileString.substring(installBaseDirString.length() + 1);
			if (backupFile.isDirectory()) {
				// The trailing '/' makes this a directory entry with no data. The directory's
				// content is not added here.
				out.putNextEntry(new ZipEntry(entryName + "/"));
				out.closeEntry();
				return;
			}
			ZipEntry entry = new ZipEntry(entryName);
			// Keeps the modification time, which extractZip sets again when the backup is
			// restored.
			entry.setTime(backupFile.lastModified());
			out.putNextEntry(entry);
			// Closes only the file. The zip stream stays open for further entries.
			try (InputStream backupStream = new FileInputStream(backupFile)) {
				copyStream(backupStream, out);
			}
			out.closeEntry();
		}
	}

	/**
	 * Deletes the contents of a repository work folder and the folder itself.
	 */
	public static void cleanupRepoDir(File repoDir) {
		deleteAllDir(repoDir);
	}

	/**
	 * Copies a file over the target, creating the target's folder if needed.
	 * 
	 * @return the number of bytes copied
	 */
	public static long copyFile(File source, File target) throws IOException {
		// The absolute form still has a parent when the target is a bare relative name.
		File targetDir = target.getAbsoluteFile().getParentFile();
		if (targetDir != null && !targetDir.exists()) {
			create(targetDir);
		}
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			// An existing target is overwritten. The count is the number of bytes of the source.
			return in.transferTo(out);
		}
	}

	/**
	 * Copies the rest of the input to the output; closes neither.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	/**
	 * Creates the directory with its missing parents.
	 * 
	 * @return true if the directory exists afterwards
	 */
	public static boolean create(File dir) {
		// mkdirs() returns false for a directory that already exists, so isDirectory() covers that
		// case. It is false when a plain file is at the path.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 * 
	 * @return true if nothing is left at the path
	 */
	public static boolean delete(File file) {
		return deleteAllDir(file);
	}

	/**
	 * Deletes a directory with all its content, or a file.
	 * 
	 * @return true if nothing is left at the path (also when there was nothing)
	 */
	public static boolean deleteAllDir(File dir) {
		// A dangling symbolic link does not "exist" but must still be deleted.
		if (!dir.exists() && !Files.isSymbolicLink(dir.toPath())) {
			return true;
		}
		// A link to a directory is removed itself, never followed, so the content it points to
		// stays.
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			// listFiles() gives null on an I/O error. The directory then stays non-empty and the
			// final delete reports false.
			if (children != null) {
				for (File child : children) {
					deleteAllDir(child);
				}
			}
		}
		// Child results are not checked; a left-over child makes this delete fail. "!exists()"
		// also counts a path that vanished meanwhile as deleted.
		return dir.delete() || !dir.exists();
	}

	/**
	 * Extracts all entries of a zip file into the target directory.
	 */
	public static void extractZip(File zip, File targetDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				// Rejects entries such as "../x" that resolve outside the target directory, before
				// anything is written.
				if (!target.getAbsoluteFile().toPath().normalize()
						.startsWith(targetDir.getAbsoluteFile().toPath().normalize())) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					create(target);
					continue;
				}
				// Parents are made for every file, since a zip need not have directory entries.
				create(target.getParentFile());
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					copyStream(in, out);
				}
				// -1 means the entry has no time, and then the file keeps the extraction time.
				if (entry.getTime() != -1) {
					lastModified(target, entry.getTime());
				}
			}
		}
	}

	/**
	 * Sets a file's modification time.
	 * 
	 * @return true on success
	 */
	public static boolean lastModified(File file, long time) {
		return file.setLastModified(time);
	}

	/**
	 * Moves a file or directory, replacing an existing target file.
	 * 
	 * @return true when moved
	 * @throws IOException
	 *             if it cannot be moved
	 */
	public static boolean rename(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/**
	 * Sets the execute permission of an extracted file. With flat execute permission every file
	 * becomes executable for all users; otherwise the file keeps the permission it was written
	 * with.
	 * 
	 * @return false if the permission could not be set
	 */
	public static boolean setFileExecutePermission(File file, boolean preservePermission, boolean flatExecutePermission) {
		// ownerOnly false makes the file executable for every user.
		if (flatExecutePermission) {
			return file.setExecutable(true, false);
		}
		// Without flat permission nothing is touched and the call counts as a success.
		return true;
	}

	/**
	 * Replaces every occurrence of the token in a text file with the replacement text.
	 */
	public static void replace(IFixActionContext context, File file, String token, String replaceText) throws IOException {
		// The same default charset reads and writes, so text round-trips. Bytes not valid in that
		// charset are not kept as they were.
		Charset charset = Charset.defaultCharset();
		String content = new String(Files.readAllBytes(file.toPath()), charset);
		// The file is not rewritten when the token is missing, so its time stays.
		if (!content.contains(token)) {
			context.getLogger().info("Token '" + token + "' not found in " + file.getAbsolutePath());
			return;
		}
		// String.replace is literal; the token is no regular expression.
		Files.write(file.toPath(), content.replace(token, replaceText).getBytes(charset));
		context.getLogger().info("Replaced token '" + token + "' in " + file.getAbsolutePath());
	}
}
