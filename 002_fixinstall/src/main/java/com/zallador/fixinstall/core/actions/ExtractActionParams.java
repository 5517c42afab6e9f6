/*
 * Parses and holds the arguments of one extract run, plus the state ExtractAction shares with it
 * while running. The constructor reads every argument, resolves the source zip and target
 * directory, and builds the include and exclude patterns. It also derives the UNIX permission
 * flags and, unless backups are skipped, creates and initializes the backup performer.
 * ExtractAction then calls createZipFile before zipEntries and collects undo instructions through
 * addInstruction and backup. At the end it calls closeZipFile and then closeBackup.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.exceptions.ExtractActionException;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

class ExtractActionParams {
	String include;
	String exclude;
	String source;
	String target;
	String strDest;
	String preservePermission;
	String flatExecutePermission;
	String pathOriginal;
	String pathTransform;

	/**
	 * Read from the skipBackup argument; ExtractAction also sets it to true directly when an
	 * existing file is not overwritten.
	 */
	boolean skipBackup;
	boolean unixFlatExecutePermission;
	boolean unixPreservePermission;

	ZipFile zipFile = null;

	File sourceZip = null;
	File targetDir = null;

	String[] includes;
	String[] excludes;

	boolean overwrite;

	/**
	 * Null when skipBackup was true at construction.
	 */
	CommonFileUtil.FilesBackupPerformer backupPerformer = null;

	/**
	 * Undo instructions in the order added; returned as the uninstall instructions on install.
	 */
	Collection<IInstruction> instructions = new ArrayList<>();

	/**
	 * Any failure in init is logged with the arguments and context, then rethrown as
	 * ExtractActionException with code 40; the original exception is logged but not attached to
	 * the thrown one.
	 */
	public ExtractActionParams(IFixActionContext context, Map<String, String> args) throws ExtractActionException {
		try {
			init(context, args);
		} catch (Exception e) {
			String msg = "Failed to initialize parameters for ExtractAction; args: \n" + args.toString() + "\n context: " + context;
			context.getLogger().err(getClass(), msg, e);
			throw new ExtractActionException(msg, 40);
		}
	}

	private void init(IFixActionContext context, Map<String, String> args) throws Exception {

		/* include parameter may contain patterns. Exclude parameters may contain 1 specific file, 
		 * or a set of files separated using '+'.
		 */
		include = args.get("include");
		exclude = args.get("exclude");
		source = args.get("source");
		target = args.get("target");
		strDest = args.get("dest");
		// A missing overwrite argument counts as true; any value other than 'true', ignoring case,
		// counts as false.
		overwrite = Boolean.valueOf(Optional.ofNullable(args.get("overwrite")).orElse("true"));// Unless "overwrite" is set to false, we will overwrite the existing file.
		preservePermission = args.get("preservePermission");
		//If this param is set to true, the execute permission will be given to all the extracted files
		flatExecutePermission = args.get("flatExecutePermission");
		pathOriginal = args.get("pathOriginal");
		pathTransform = args.get("pathTransform");
		// Boolean.valueOf gives false for a missing argument, so backups are on by default.
		skipBackup = Boolean.valueOf(args.get("skipBackup"));

		sourceZip = null;
		if (source == null) {
			sourceZip = context.getFixPackage();//Without a source argument, the fix package is extracted
		} else {
			sourceZip = new File(source);
		}

		if (target == null) {
			targetDir = context.getTargetInstallation().getBaseDirectory();
		} else {
			targetDir = new File(target);
		}

		// dest takes priority over target and is always resolved under the installation base
		// directory.
		if(strDest != null) {
			targetDir = new File(context.getTargetInstallation().getBaseDirectory() , strDest);
		}
		// The target directory must already exist; it is never created here.
		if (!targetDir.exists()) {
			throw new ExtractActionException("Target dir not exist " + targetDir.getAbsolutePath(), 40);
		}

		if (include == null) {
			include = "**/*";// Include all files for extraction
		}
		includes = new String[] { include };

		excludes = null;

		if (exclude != null) {
			if (exclude.indexOf('+') < 0) {// If "exclude" is a single file
				excludes = new String[] { exclude };
			} else {
				excludes = exclude.split("\\+");
			}
		}

		// Flat execute permission only applies on UNIX
		unixFlatExecutePermission = Boolean.parseBoolean(flatExecutePermission) && DistManUtils.isUNIX();

		// Preserving permissions applies only on UNIX and only when the flat execute permission is
		// off, so at most one of the two flags ends up true.
		unixPreservePermission = Boolean.parseBoolean(preservePermission);
		unixPreservePermission = unixPreservePermission && DistManUtils.isUNIX() && !unixFlatExecutePermission;

		// The backup performer is initialized up front, before it is known whether any entry needs
		// a backup.
		if (!skipBackup) {
			backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
			backupPerformer.initialize();
		}

	}

	/**
	 * Requires createZipFile to have run first; returns the entries as a list in the zip's order.
	 */
	public Collection<ZipEntry> zipEntries() {
		Enumeration<ZipEntry> entriesEnum = zipFile.getEntries();
		return Collections.list(entriesEnum);
	}

	/**
	 * Closes only when backups are enabled and a performer exists.
	 */
	public void closeBackup() throws Exception {
		if (!skipBackup && backupPerformer != null) {
			backupPerformer.close();
		}
	}

	public void closeZipFile() throws IOException {
		if (zipFile != null) {
			zipFile.close();
		}
	}

	public void createZipFile() throws IOException {
		this.zipFile = new ZipFile(this.sourceZip);
	}

	public ZipFile getZipFile() {
		return zipFile;
	}

	public File getBackupZipFile() {
		return backupPerformer == null ? null : backupPerformer.getBackupZipFile();
	}

	/**
	 * Stores the file in the backup zip and adds one extract instruction from that zip per
	 * backed-up file; does nothing when backups are off.
	 */
	public void backup(File file) throws Exception {
		if (!skipBackup && backupPerformer != null) {
			backupPerformer.backup(file);
			IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
			instruction.addArg("source", getBackupZipFile().getAbsolutePath());
			this.addInstruction(instruction);
		}
	}

	public boolean unixFlatExecutePermission() {
		return this.unixFlatExecutePermission;
	}

	public boolean unixPreservePermission() {
		return this.unixPreservePermission;
	}

	public String getPathOriginal() {
		return this.pathOriginal;
	}

	public String getPathTransform() {
		return this.pathTransform;
	}

	public String[] getIncludes() {
		return this.includes;
	}

	public String[] getExcludes() {
		return this.excludes;
	}

	public boolean skipBackup() {
		return skipBackup;
	}

	public File getTargetDir() {
		return targetDir;
	}

	public String getInclude() {
		return include;
	}

	public boolean shouldOverwrite() {
		return overwrite;
	}

	public boolean addInstruction(IInstruction instruction) {
		return instructions.add(instruction);
	}

	public Collection<IInstruction> getInstructions() {
		return instructions;
	}
}
