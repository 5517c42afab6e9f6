/*
 * Extracts the matching zip entries into profiles/<instance> under the target directory, once for
 * each profile instance that the multi-instance utility reports. It reuses the inherited match and
 * extract, so the same containment check, backup and uninstall-instruction recording apply.
 * execute repeats the parent's argument handling but never reads excludePreMILayout or overwrite.
 * No copy goes to a shared base directory, and extract sees the inherited overwrite field, which
 * starts true and is not changed by this execute.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.Status;

public class ExtractProfilesMultiInstance extends ExtractMultiInstanceAction implements IFixAction {

	public static final String EXTRACT_PROFILE_MULTI_INSTANCE_INSTRUCTION_NAME = "extractProfileMultiInstance";
	/**
	 * The platform separator joins profiles and the instance name, giving profiles\<instance> on
	 * Windows and profiles/<instance> elsewhere.
	 */
	public static final String FILE_SEPARATOR = File.separator;
	public static final String PROFILES_INSTANCE_DIR = "profiles";
	public static final String PROFILES_INSTANCE_START = "IS" + "_";

	public String getName() {
		return EXTRACT_PROFILE_MULTI_INSTANCE_INSTRUCTION_NAME;
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		String tmpName = "";
		// These are profile instances, not server instances; an empty collection means entries are
		// still matched but written nowhere, and OK is still returned.
		Collection<String> instances = ISMultiInstanceUtil.getProfilesAllInstances(context);

		try {
			String include = args.get("include");
			String exclude = args.get("exclude");
			String source = args.get("source");
			String target = args.get("target");
			String preservePermission = args.get("preservePermission");
			String flatExecutePermission = args.get("flatExecutePermission");
			File sourceZip = null;
			// As in the parent: the fix package by default, and the installation base as the
			// target root unless a target argument is given.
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
			// Flat execute permission takes precedence over preservation, and both flags are false
			// on non-UNIX hosts.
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
			// An archive with no entries makes nextElement throw, and the catch reports that as an
			// error status.
			ZipEntry zipEntry = entries.nextElement();

			CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
			backupPerformer.initialize();
			Collection<IInstruction> instructions = new ArrayList<>();
			// Each accepted entry is written once per profile directory; with instances a and b,
			// the entry conf/x.cnf becomes profiles/a/conf/x.cnf and profiles/b/conf/x.cnf.
			while (zipEntry != null) {
				String name = zipEntry.getName();
				if (match(name, includes, excludes)) {
					Iterator<String> iterator = instances.iterator();
					while (iterator.hasNext()) {
						String instance = iterator.next();
						File instanceDir = new File(targetDir, PROFILES_INSTANCE_DIR + FILE_SEPARATOR + instance);
						extract(instanceDir, zipEntry, context, backupPerformer, instructions, zipFile,
								unixPreservePermission, unixFlatExecutePermission);
					}
				}
				if (entries.hasMoreElements()) {
					zipEntry = entries.nextElement();
				} else {
					zipEntry = null;
				}
				// Set only after a pass completes, so an error message ends with the previous
				// entry's name, or with nothing if the first entry fails.
				tmpName = name;
			}
			zipFile.close();
			if (backupPerformer.getBackupZipFile().exists()) {
				IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
				instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
			}
			// Closed after the loop because any extract call may add files to the shared backup.
			backupPerformer.close();
			response.setStatus(Status.OK_STATUS);
			// Instructions are queued by extract only during install, so the list is attached only
			// then.
			if (context.isInstall()) {
				response.setUnInstallInstruction(instructions);
			}
		} catch (Exception ex) {
			// Severity 4 is Eclipse's ERROR; the last completed entry name is appended to the
			// exception message.
			response.setStatus(new Status(4, "com.zallador.fixinstall.shared.actions", ex.getMessage() + tmpName, ex));
		}
		return response;
	}

	/**
	 * Same pattern as the parent, but with profiles placed directly after the absolute base path.
	 */
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		String include = args.get("include");
		if (include == null) {
			include = "**/*";
		}
		return Messages.bind(Messages.EXTRACTING_TO_DIR, include)
				+ context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + PROFILES_INSTANCE_DIR
				+ Messages.ExtractMultiInstanceAction_INSTANCE_DIR;
	}

}
