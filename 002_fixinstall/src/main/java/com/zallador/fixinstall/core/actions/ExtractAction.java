/*
 * Extracts entries from a zip, by default the fix package, into a target directory and records how
 * to undo the work. execute builds an ExtractActionParams from the arguments and opens the zip.
 * Each entry then passes through match, getTargetFile and isInsideDir. Directory entries create
 * missing directories, and file entries go to handleFile, which either backs up the existing file
 * or marks a new one for deletion before writing it. The params object holds the shared state: the
 * open zip, the backup performer, the skipBackup flag and the list of undo instructions, which are
 * returned only on install.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.exceptions.ExtractActionException;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.zip.ZipEntry;
import org.eclipse.core.runtime.Status;

public class ExtractAction implements IFixAction {

	/**
	 * Action to copy / overwrite files from the fix package to the target installation
	 * 
	 * use backup instructions to allow revert of operation
	 */

	IFixLogger logger;

	@Override
	public String getName() {
		return "extract";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		final ExtractActionParams params = new ExtractActionParams(context, args);
		try {
			logger = context.getLogger();
			logger.console("Extracting " + params.getInclude() + " to " + params.getTargetDir());
			// The zip must be opened before zipEntries is read; entries are then handled in the
			// zip's own order.
			params.createZipFile();
			for (ZipEntry zipEntry : params.zipEntries()) {
				handleZipEntry(zipEntry, params, context);
			}
			// Runs after every entry so that it sees whether handleFile switched skipBackup on
			// during the loop.
			addBackupInstruction(params);
			response.setStatus(org.eclipse.core.runtime.Status.OK_STATUS);
			// Undo instructions are handed back only on install; an uninstall run writes files
			// without recording any.
			if (context.isInstall()) {
				response.setUnInstallInstruction(params.getInstructions());
			}

		} catch (Exception e) {
			logger.err(getClass(), "Failed to execute ExtractAction with args: \n" + args.toString(), e);
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.actions", e.getMessage(), e));
		} finally {
			// The zip is closed before the backup, whatever the outcome; a failure while closing
			// is only logged and leaves the status already set.
			try {
				params.closeZipFile();
				params.closeBackup();
			} catch (Exception e) {
				logger.err(getClass(), "Failed to close resources: \n" + args.toString(), e);
			}
		}
		return response;
	}

	/**
	 * Adds one extract instruction pointing at the backup zip so that uninstall restores the saved
	 * files. Nothing is added when backups are skipped or no backup zip exists.
	 */
	private void addBackupInstruction(ExtractActionParams params) {
		if (params.skipBackup()) {
			return;
		}
		if (params.getBackupZipFile().exists()) {
			IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
			instruction.addArg("source", params.getBackupZipFile().getAbsolutePath());
			params.addInstruction(instruction);
		}
	}

	/**
	 * Excluded or unmatched entries are ignored. One entry may map to several files through the
	 * path transform. Each file must resolve inside the target directory, or the whole action
	 * fails with code 40.
	 */
	private void handleZipEntry(ZipEntry zipEntry, ExtractActionParams params, IFixActionContext context) throws Exception {
		String name = zipEntry.getName();

		if (!match(name, params.getIncludes(), params.getExcludes())) {
			return;
		}
		for (File file : getTargetFile(params, zipEntry)) {
			if (!isInsideDir(file, params.getTargetDir())) {
				throw new ExtractActionException("Entry " + name + " resolves outside of target dir " + params.getTargetDir().getAbsolutePath(), 40);
			}
			if (zipEntry.isDirectory()) {
				if (!file.exists()) {
					// No File is passed, so no parent directories are walked; only the entry name
					// is recorded for deletion.
					createDeleteFileInstruction(zipEntry.getName(), null, params);
					if (!file.mkdirs()) {
						throw new ExtractActionException("Failed to create directory " + file.getAbsolutePath(), 40);
					}
				}
			} else {
				handleFile(file, zipEntry, params, context);
			}
		}
	}

	/**
	 * Both paths are made absolute and normalized so that '..' segments are resolved first;
	 * Path.startsWith compares whole name elements, so /opt/app2/x is not inside /opt/app.
	 */
	private boolean isInsideDir(File file, File dir) {
		return file.toPath().toAbsolutePath().normalize().startsWith(dir.toPath().toAbsolutePath().normalize());
	}

	private void handleFile(File file, ZipEntry zipEntry, ExtractActionParams params, IFixActionContext context) throws Exception {
		// On install with overwrite off, an existing file is left untouched and skipBackup is set
		// on the shared params, which also stops addBackupInstruction for the rest of this run.
		if (context.isInstall() && !params.shouldOverwrite() && file.exists()) {
			logger.debug("Overwrite parameter for " + file + " is " + params.shouldOverwrite() + " ,so setting skipBakcup.");
			params.skipBackup = true;
			return;
		}
		// On install an existing file is backed up before it is overwritten, while a new file gets
		// a delete instruction instead.
		if (context.isInstall()) {
			if (file.exists()) {
				params.backup(file);
			} else {
				String zipEntryName = zipEntry.getName();
				// With a path transform the entry name no longer matches the written path, so the
				// delete path is rebuilt relative to the target dir, e.g. target /opt/app and file
				// /opt/app/lib/y/a.jar give lib/y/a.jar.
				if (params.getPathTransform() != null && !params.getPathTransform().isEmpty()) {
					zipEntryName = file.getAbsolutePath().substring(params.getTargetDir().getAbsolutePath().length() + 1);
					zipEntryName = zipEntryName.replace('\\', '/');
				}

				createDeleteFileInstruction(zipEntryName, file, params);
			}
		}
		// Parents are created only after the delete instruction is built, because
		// createDeleteFileInstruction checks which parent directories do not exist yet.
		File dir = file.getParentFile();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ExtractActionException("Failed to create directory " + dir.getAbsolutePath(), 40);
			}
		}

		writeFile(zipEntry, params, file);

		// A failed permission change is logged but does not fail the action.
		boolean result = CommonFileUtil.setFileExecutePermission(file, params.unixPreservePermission, params.unixFlatExecutePermission);
		if (!result) {
			logger.error("Setting execute permission to the extracted file :" + file.getAbsolutePath() + " failed.");
		}
	}

	/**
	 * Streams the entry into the file in chunks of up to 65535 bytes, replacing any existing
	 * content, then sets the file's modification time to the entry's time; both streams are closed
	 * even if copying fails.
	 */
	protected void writeFile(ZipEntry zipEntry, ExtractActionParams params, File file) throws IOException {
		InputStream in = params.getZipFile().getInputStream(zipEntry);
		OutputStream os = new FileOutputStream(file);
		int len = 0;
		byte[] buf = new byte[65535];
		try {
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, len);
			}
			CommonFileUtil.lastModified(file, zipEntry.getTime());
		} finally {
			if (os != null) {
				os.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Records a delete for zipPath, then recurses with the path cut at its last '/' while the
	 * parent directory of file is still missing. For a/b/c.txt with a/b missing but a present, the
	 * list gets a/b/c.txt and then a/b, so files come before their directories.
	 */
	private void createDeleteFileInstruction(String zipPath, File file, ExtractActionParams params) {
		if (zipPath == null || zipPath.isEmpty()) {
			return;
		}
		IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
		instruction.addArg("file", zipPath);
		params.addInstruction(instruction);
		if(file != null && !file.getParentFile().exists()) {
			String parentZipPath = zipPath.substring(0, zipPath.lastIndexOf('/'));
			createDeleteFileInstruction(parentZipPath, file.getParentFile(), params);
		}
	}

	/**
	 * The entry maps to a single file under the target dir unless both pathOriginal and
	 * pathTransform are set and the name contains pathOriginal. Then each '|'-separated part of
	 * pathTransform replaces pathOriginal: lib/x with lib/y|lib/z turns lib/x/a.jar into
	 * lib/y/a.jar and lib/z/a.jar.
	 */
	private Collection<File> getTargetFile(ExtractActionParams params, ZipEntry zipEntry) {
		if (params.getPathOriginal() == null || params.getPathTransform() == null) {
			return Arrays.asList(new File(params.getTargetDir(), zipEntry.getName()));
		} else {
			if (!zipEntry.getName().contains(params.getPathOriginal())) {
				return Arrays.asList(new File(params.getTargetDir(), zipEntry.getName()));
			} else {
				StringTokenizer tokenizer = new StringTokenizer(params.getPathTransform(), "|");
				Collection<File> targetFiles = new ArrayList<>();
				while (tokenizer.hasMoreElements()) {
					String targetPathName = zipEntry.getName().replace(params.getPathOriginal(), tokenizer.nextToken());
					targetFiles.add(new File(params.getTargetDir(), targetPathName));
				}
				return targetFiles;
			}
		}

	}

	/**
	 * Backslashes become '/' and both patterns and name are split into path segments for
	 * matchPath. Any matching exclude rejects the name before includes are tried. The exclude
	 * array is rewritten in place.
	 */
	protected boolean match(String name, String[] include, String[] exclude) {
		name = name.replace("\\", "/");

		if (exclude != null) {
			for (int i = 0; i < exclude.length; i++) {
				exclude[i] = exclude[i].replace("\\", "/");
				if (FileSelectorUtil.matchPath((exclude[i].split("/")), (name.split("/")), true)) {
					return false;
				}
			}
		}

		for (String element : include) {
			if (FileSelectorUtil.matchPath(element.split("/"), name.split("/"), true)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		String include = args.get("include");
		if (include == null) {
			include = "**/*";
		}
		return "Extracting " + include + " to " + context.getTargetInstallation().getBaseDirectory();
	}
}
