/*
 * Deletes a symbolic link named by the path argument and, on install, records a createSymLink
 * instruction that recreates it with its old target. A relative path is resolved against the
 * target install directory. A path that is not a symlink is skipped with OK status. Exceptions
 * become an error status instead of propagating.
 */
package com.zallador.fixinstall.core.actions;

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

public class RemoveSymLinkAction implements IFixAction {

	@Override
	public String getName() {
		return "removeSymLink";
	}

	@Override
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
			if (link == null || link.isEmpty()) {
				IStatus status = new Status(Status.ERROR, "com.zallador.fixinstall.actions", "No value for the link argument");
				response.setStatus(status);
				return response;
			}
			File linkFile = new File(link);
			if (!linkFile.isAbsolute()) {
				linkFile = new File(context.getTargetInstallDir(), link);
			}
			Path linkPath = linkFile.toPath();
			// Files.isSymbolicLink is false for a missing path, so a missing link is not treated
			// as an error.
			if (Files.isSymbolicLink(linkPath)) {
				Path targetPath = Files.readSymbolicLink(linkPath);
				if (context.isInstall()) {
					IInstruction instruction = FixFrameworkUtil.createInstruction("createSymLink");
					// The path is recorded exactly as given, possibly relative, and the target as
					// read from the link, which may itself be relative.
					instruction.addArg("path", link);
					instruction.addArg("target", targetPath.toFile().getPath());
					uninstallInstructions.add(instruction);
				}
				// The delete happens inside this log call, and its boolean result is only logged,
				// so a failed delete still ends with OK status.
				logger.info("symlink removed: " + linkPath.toFile().delete() + " " + link + "--> " + targetPath.toFile().getPath());
			}else{
				logger.info("Skipping removal of symlink as it doesn't exist: "+link);
			}
			response.addUnInstallInstruction(uninstallInstructions);
			response.setStatus(org.eclipse.core.runtime.Status.OK_STATUS);
		} catch (Exception ex) {
			IStatus status = new Status(Status.ERROR, "com.zallador.fixinstall.actions", "Error occurred when executing symlink action", ex);
			response.setStatus(status);

		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

}
