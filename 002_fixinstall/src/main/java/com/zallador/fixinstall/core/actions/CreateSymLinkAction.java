/*
 * Creates or repoints a symbolic link and, during install, records the instruction that restores
 * the previous state on uninstall. Arguments are checked first and the link path is resolved. An
 * existing link to the same target ends the action early, and an existing link to another target
 * is removed and its target remembered. Any exception, including one from creating the link,
 * becomes an ERROR status instead of propagating.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.actions.Activator;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * <p>Creates symbolic link.</p>
 * method: createSymLink
 * args:
 * <li>path: path of symbolic link OR relative to installation folder</li>
 * <li>target: target that symbolized link refers</li>
 */
public class CreateSymLinkAction implements IFixAction {

	public String getName() {
		return "createSymLink";
	}

	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		IFixLogger logger = context.getLogger();
		Collection<IInstruction> uninstallInstructions = new ArrayList<>();

		try {
			String link = args.get("path");
			String target = args.get("target");
			if (link == null || link.isEmpty()) {
				IStatus status = new Status(IStatus.ERROR, Activator.ID, "No value for the link argument");
				response.setStatus(status);
				return response;
			}
			if (target == null || target.isEmpty()) {
				IStatus status = new Status(IStatus.ERROR, Activator.ID, "No value for the target argument");
				response.setStatus(status);
				return response;
			}

			File linkFile = new File(link);
			// A relative link path such as "bin/tool" is placed under the target install
			// directory. The target is stored as given, so a relative target stays relative to the
			// link's own folder.
			if (linkFile.isAbsolute() == false) {
				linkFile = new File(context.getTargetInstallDir(), link);
			}
			File targetFile = new File(target);
			Path linkPath = linkFile.toPath();
			Path targetPath = targetFile.toPath();

			Path oldTargetPath = null;
			if (Files.isSymbolicLink(linkPath)) {
				// Path.equals compares the stored link text, so "a/b" and "a/./b" count as
				// different targets and the link is recreated.
				if (Files.readSymbolicLink(linkPath).equals(targetPath)) {
					logger.info("Skipping symlink creation as it links the same target: " + link + "-->" + target);
					response.setStatus(Status.OK_STATUS);
					return response;
				}
				oldTargetPath = Files.readSymbolicLink(linkPath);
				// Only an existing symbolic link is removed here. A regular file or directory at
				// that path makes createSymbolicLink throw, which ends in the catch below.
				logger.debug("Deleting the existing link performed: " + linkPath.toFile().delete());
			}

			Files.createSymbolicLink(linkPath, targetPath);
			logger.info("symlink created: " + link + "-->" + target);

			// populate uninstall instruction
			if (context.isInstall()) {
				// no prev link
				if (oldTargetPath == null) {
					// The instruction carries the original, possibly relative, path argument, so
					// uninstall receives the same value this install was given.
					IInstruction instruction = FixFrameworkUtil.createInstruction("removeSymLink");
					instruction.addArg("path", link);
					uninstallInstructions.add(instruction);
				}
				// has prev link
				else {
					// Uninstall reuses this action with the remembered old target, so the previous
					// link comes back instead of being removed.
					IInstruction instruction = FixFrameworkUtil.createInstruction("createSymLink");
					instruction.addArg("path", link);
					instruction.addArg("target", oldTargetPath.toFile().getPath());
					uninstallInstructions.add(instruction);
				}
			}

			response.addUnInstallInstruction(uninstallInstructions);
			response.setStatus(Status.OK_STATUS);
			return response;

		} catch (Exception ex) {
			IStatus status = new Status(IStatus.ERROR, Activator.ID, "Error occurred when executing symlink action", ex);
			response.setStatus(status);
			return response;
		}
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
