/*
 * Replaces a token with new text in one or more files under the target install directory, backing
 * each file up first so that uninstall can restore it. The file argument lists paths separated by
 * '|', each relative to the install directory. Every file gets its own backup zip and a matching
 * extract instruction before CommonFileUtil.replace changes it. A missing file or empty argument
 * stops the loop with an error status.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReplaceAction implements IFixAction {

	@Override
	public String getName() {
		return "replace";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		String fileArg = args.get("file");
		String token = args.get("token");
		String replaceText = args.get("replaceText");

		// A file argument of exactly '|' means there are no files and ends with OK; fileArg must
		// not be null, since equals is called on it.
		if (fileArg.equals("|")) {
			context.getLogger().warn("Skipping the action as the file argument is empty");
			response.setStatus(org.eclipse.core.runtime.Status.OK_STATUS);
			return response;
		}

		Collection<IInstruction> uninstallInstructions = new ArrayList<>();

		//A tokenizer to split the '|'-separated file paths.
		StringTokenizer t = new StringTokenizer(fileArg, "|");

		//Step through each given file and try to replace the token
		while (t.hasMoreTokens()) {
			String file = t.nextToken();

			File inputFile = new File(context.getTargetInstallDir(), file);
			//If the file given doesn't exist (or) the computable path isn't correct, then fail the action
			if (!inputFile.exists()) {
				// The run stops here, but the instructions for files already changed are still
				// returned so those files can be restored.
				IStatus status = new Status(Status.ERROR, "com.zallador.fixinstall.actions", "The file '" + inputFile.getAbsolutePath() + "' to be replaced doesn't exist");
				response.setStatus(status);
				response.setUnInstallInstruction(uninstallInstructions);
				return response;
			}

			// Token and replacement text are checked once per file inside the loop;
			// whitespace-only values count as empty.
			if (token == null || token.trim().equals("")) {
				IStatus status = new Status(Status.ERROR, "com.zallador.fixinstall.actions", "The token argument is empty");
				response.setStatus(status);
				return response;
			} else if (replaceText == null || replaceText.trim().equals("")) {
				IStatus status = new Status(Status.ERROR, "com.zallador.fixinstall.actions", "The token argument is empty");
				response.setStatus(status);
				return response;
			} else {
				//The file is backed up before modifying it
				CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
				// The backup is closed before the file is changed, so the backup zip holds the
				// original content when replace runs.
				backupPerformer.initialize();
				backupPerformer.backup(inputFile);
				backupPerformer.close();
				IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
				instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
				uninstallInstructions.add(instruction);
				CommonFileUtil.replace(context, inputFile, token, replaceText);
			}
		}
		response.setStatus(org.eclipse.core.runtime.Status.OK_STATUS);
		response.setUnInstallInstruction(uninstallInstructions);
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return "Executing replace action";
	}

}
