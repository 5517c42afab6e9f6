package com.zallador.fixinstall.shared.actions.csp.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory into <backupDir>/<dir name>_ORIGINAL.zip. Entry names start with the directory's
 * own name, so the zip restores into the directory's parent (restoreCSPInstallDirFromBackupDir).
 */
public class CreateZipFile {

	/**
	 * @return false when srcDirPath is no directory, true once the zip is written
	 */
	public boolean createZipFile(File backupDir, String srcDirPath) throws IOException {
		File srcDir = new File(srcDirPath);
		if (!srcDir.isDirectory()) {
			return false;
		}
		// Named after the directory itself; an existing zip of that name is overwritten.
		File zipFile = new File(backupDir, srcDir.getName() + CSPConstants.ORG + CSPConstants.DOT_ZIP);
		try (ZipOutputStream out = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile), CSPConstants.BUFFER_SIZE))) {
			// The root entry is the directory's own name, for example csp/ and csp/conf/a.txt.
			addToZip(out, srcDir, srcDir.getName());
		}
		return true;
	}

	private void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			// Folder entries end with a slash so they read back as folders; empty folders are kept
			// this way.
			ZipEntry dirEntry = new ZipEntry(entryName + CSPConstants.SLASH);
			dirEntry.setTime(file.lastModified());
			out.putNextEntry(dirEntry);
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles gives null on an I/O error; the folder then contributes only its own
			// entry.
			if (children != null) {
				for (File child : children) {
					addToZip(out, child, entryName + CSPConstants.SLASH + child.getName());
				}
			}
			return;
		}
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		byte[] data = new byte[CSPConstants.BUFFER_SIZE];
		try (FileInputStream in = new FileInputStream(file)) {
			int len;
			// read returns -1 only at end of file; a read of 0 bytes writes nothing.
			while ((len = in.read(data)) > -1) {
				out.write(data, 0, len);
			}
		}
		out.closeEntry();
	}
}
