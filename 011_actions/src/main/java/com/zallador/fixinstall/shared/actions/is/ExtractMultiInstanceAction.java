/*
 * Extracts the matching entries of a zip archive into the IntegrationServer directory and into
 * IntegrationServer/instances/<name> for each instance that the multi-instance utility reports,
 * and records uninstall instructions as it goes. execute reads the arguments and picks the source
 * archive and the target directory. It builds the include and exclude pattern arrays, then walks
 * the zip entries once. Each entry that match accepts is handed to extract once per destination
 * directory. extract rejects paths that resolve outside their destination, backs up any file it is
 * about to replace through one shared FilesBackupPerformer, and queues either a restore or a
 * delete instruction.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.Status;

public class ExtractMultiInstanceAction implements IFixAction {
	/**
	 * Set from the excludePreMILayout argument on every execute; when true, the IntegrationServer
	 * directory itself gets no copy and only the instance directories are written.
	 */
	private boolean excludePreMILayout = false;
	/**
	 * Starts true and changes only when an overwrite argument is given, so a call without that
	 * argument keeps the value left by an earlier execute on this object; extract reads it to
	 * decide whether an existing file is rewritten.
	 */
	private boolean overwrite = true;


	public String getName() {
		return "extractISMultiInstance";
	}


	public boolean isSingleton() {
		return false;
	}


	/**
	 * Returns OK once every matching entry has been written to every destination. Any exception is
	 * caught and becomes an error status (severity 4, Eclipse's ERROR) whose message ends with
	 * tmpName. The collected instructions become the uninstall list only during install.
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// Updated only after an entry's pass completes, so when extract throws it holds the
		// previous entry's name, and it is still empty if the first entry fails.
		String tmpName = "";
		// Called outside the try block, so an exception from it is not turned into an error
		// status.
		Collection<String> instances = ISMultiInstanceUtil.getAllInstances(context);
		try {
			String include = args.get("include");
			String exclude = args.get("exclude");
			String source = args.get("source");
			String target = args.get("target");
			String preservePermission = args.get("preservePermission");
			String flatExecutePermission = args.get("flatExecutePermission");
			// Boolean.valueOf gives false for null or for any text other than true (case ignored),
			// so an absent argument clears the flag on each call.
			excludePreMILayout = Boolean.valueOf(args.get("excludePreMILayout")).booleanValue();
			if (args.get("overwrite") != null) {
				overwrite =  Boolean.valueOf(args.get("overwrite")).booleanValue();
			}
			File sourceZip = null;
			// Without a source argument the fix package itself is the archive; without a target
			// argument the installation base directory is the root.
			if (source == null) {
				sourceZip = context.getFixPackage();
			} else {
				sourceZip = new File(source);
			}
			File targetDir = null;
			if (target == null) {
				targetDir = context.getTargetInstallation().getBaseDirectory();
			} else {
				targetDir = new File(target);
			}
			// Only the root must exist; the IntegrationServer and instance subdirectories are
			// created on demand by extract.
			if (!targetDir.exists()) {
				throw new Exception(ISMultiInstanceUtil.TARGET_DIR_DOESNOT_EXIST + " " + targetDir.getAbsolutePath());
			}
			if (include == null) {
				include = "**/*";
			}
			String[] includes = { include };
			String[] excludes = null;
			if (exclude != null) {
				excludes = new String[] { exclude };
			}
			// Flat execute permission takes precedence: both flags are false off UNIX, and on UNIX
			// with both arguments true, flat stays true while preserve becomes false.
			boolean unixFlatExecutePermission = Boolean.parseBoolean(flatExecutePermission);
			unixFlatExecutePermission = (unixFlatExecutePermission) && (DistManUtils.isUNIX());
			boolean unixPreservePermission = Boolean.parseBoolean(preservePermission);
			unixPreservePermission = (unixPreservePermission) && (DistManUtils.isUNIX()) && (!unixFlatExecutePermission);

			// The logged directory is the installation base even when a target argument points
			// elsewhere.
			context.getLogger().console(
					Messages.bind(Messages.EXTRACTING_TO_DIR, include)
							+ context.getTargetInstallation().getBaseDirectory());

			ZipFile zipFile = new ZipFile(sourceZip);

			Enumeration<ZipEntry> entries = zipFile.getEntries();
			// The first entry is read before the loop; on an archive with no entries, nextElement
			// throws NoSuchElementException, which the catch turns into an error status.
			ZipEntry zipEntry = entries.nextElement();

			// One performer is shared by every extract call, so all replaced files go into a
			// single backup zip that every queued restore instruction names.
			CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
			backupPerformer.initialize();
			Collection<IInstruction> instructions = new ArrayList<>();
			// Each accepted entry goes first to IntegrationServer (unless excluded) and then to
			// each instance directory in iteration order; with two instances and the flag false,
			// one file entry yields three written files.
			while (zipEntry != null) {
				String name = zipEntry.getName();
				if (match(name, includes, excludes)) {
					if (!excludePreMILayout) {
						File integrationServerDir = new File(targetDir, "IntegrationServer");
						extract(integrationServerDir, zipEntry, context, backupPerformer, instructions, zipFile,
								unixPreservePermission, unixFlatExecutePermission);
					}
					Iterator<String> iterator = instances.iterator();
					while (iterator.hasNext()) {
						String instance = iterator.next();
						File instanceDir = new File(targetDir,
								"IntegrationServer" + ISMultiInstanceUtil.FILE_SEPARATOR + "instances" + ISMultiInstanceUtil.FILE_SEPARATOR + instance);
						extract(instanceDir, zipEntry, context, backupPerformer, instructions, zipFile,
								unixPreservePermission, unixFlatExecutePermission);
					}
				}
				// hasMoreElements guards the next read, so the loop ends on null instead of an
				// exception.
				if (entries.hasMoreElements()) {
					zipEntry = entries.nextElement();
				} else {
					zipEntry = null;
				}
				tmpName = name;
			}
			zipFile.close();
			if (backupPerformer.getBackupZipFile().exists()) {
				IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
				instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
			}
			// Closed only after the loop, because every extract call may still add files to the
			// backup.
			backupPerformer.close();
			response.setStatus(Status.OK_STATUS);
			// Matches extract, which queues instructions only during install.
			if (context.isInstall()) {
				response.setUnInstallInstruction(instructions);
			}
		} catch (Exception ex) {
			response.setStatus(new Status(4, "com.zallador.fixinstall.shared.actions", ex.getMessage() + tmpName, ex));
		}
		return response;
	}


	/**
	 * Exclusion wins: a name matching any exclude pattern is rejected before the includes are
	 * checked, and otherwise it is accepted if any include matches. Backslashes in the name and in
	 * the exclude patterns are turned into slashes, and the exclude array elements are rewritten
	 * in place. Both sides are then split on / for FileSelectorUtil.matchPath, so a\b.txt is
	 * compared as the segments a and b.txt.
	 */
	protected boolean match(String name, String[] include, String[] exclude) {
		name = name.replace("\\", "/");
		if (exclude != null) {
			for (int i = 0; i < exclude.length; i++) {
				exclude[i] = exclude[i].replace("\\", "/");
				if (FileSelectorUtil.matchPath(exclude[i].split("/"), name.split("/"), true)) {
					return false;
				}
			}
		}
		for (int i = 0; i < include.length; i++) {
			if (FileSelectorUtil.matchPath(include[i].split("/"), name.split("/"), true)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Builds the text from the absolute base path, immediately followed by IntegrationServer and
	 * the instance-directory message, with the include pattern bound into the leading message.
	 */
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		String include = args.get("include");
		if (include == null) {
			include = "**/*";
		}
		return Messages.bind(Messages.EXTRACTING_TO_DIR, include)
				+ context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + "IntegrationServer"
				+ Messages.ExtractMultiInstanceAction_INSTANCE_DIR;
	}


	/**
	 * Writes one entry under targetDir. The containment check runs before anything touches the
	 * disk, and during install the uninstall instruction is queued and any existing file is backed
	 * up before it is overwritten, so the backup holds the old content.
	 */
	protected void extract(File targetDir, ZipEntry zipEntry, IFixActionContext context,
			CommonFileUtil.FilesBackupPerformer backupPerformer, Collection<IInstruction> instructions, ZipFile zipFile,
			boolean unixPreservePermission, boolean unixFlatExecutePermission) throws Exception {
		File file = new File(targetDir, zipEntry.getName());
		// Canonical paths are compared, so an entry name such as ../x that escapes targetDir
		// aborts the whole execute with an exception.
		if (!isWithinDirectory(targetDir, file)) {
			throw new Exception("Entry is outside of the target directory: " + zipEntry.getName());
		}
		// URI path of the file relative to the install directory, used by the delete instruction;
		// for an install directory /opt/x and file /opt/x/IntegrationServer/a.txt it gives
		// IntegrationServer/a.txt.
		String relative = new File(context.getTargetInstallDir().getAbsolutePath()).toURI()
				.relativize(new File(file.getAbsolutePath()).toURI()).getPath();
		// Directory entries only create the directory and queue no uninstall instruction.
		if (zipEntry.isDirectory()) {
			if ((!file.exists()) && (!file.mkdirs())) {
				throw new RuntimeException(ISMultiInstanceUtil.FAILED_CREATE_DIR + " " + file.getAbsolutePath());
			}
		} else {

			if (context.isInstall()) {
				// For an existing file, back it up and queue a restore from the backup zip; for a
				// new file, queue its deletion. One restore instruction is queued per backed-up
				// file, all naming the same zip.
				if (file.exists()) {
					backupPerformer.backup(file);
					IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
					instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
					instructions.add(instruction);
				} else {
					IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
					instruction.addArg("file", relative);
					instructions.add(instruction);
				}
			}
			File dir = file.getParentFile();
			// The parent is created here because the archive may list a file before its directory
			// entry, or have no directory entry at all.
			if ((!dir.exists()) && (!dir.mkdirs())) {
				throw new RuntimeException(ISMultiInstanceUtil.FAILED_CREATE_DIR + " " + dir.getAbsolutePath());
			}
			// With overwrite false, an existing file keeps its content, although during install it
			// was still backed up and an instruction was queued above.
			if ((!file.exists()) || (overwrite)) {
				FileOutputStream os = new FileOutputStream(file);
				int len = 0;
				// Copies the entry in chunks of up to 1024 bytes until read returns -1.
				byte[] buf = new byte[1024];
				InputStream in = zipFile.getInputStream(zipEntry);
				while ((len = in.read(buf, 0, buf.length)) != -1) {
					os.write(buf, 0, len);
				}
				os.close();
				in.close();
				// The timestamp and permissions are applied only to files that were actually
				// written.
				CommonFileUtil.lastModified(file, zipEntry.getTime());
				CommonFileUtil.setFileExecutePermission(file, unixPreservePermission, unixFlatExecutePermission);
			}
		}
	}

	/**
	 * Adding a trailing separator to the prefix keeps a sibling such as /opt/IS2 from passing as
	 * inside /opt/IS. getCanonicalPath resolves .. segments first, so any name that climbs out of
	 * baseDir fails the check.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws java.io.IOException {
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
