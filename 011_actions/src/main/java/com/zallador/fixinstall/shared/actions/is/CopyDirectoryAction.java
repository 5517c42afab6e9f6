/*
 * Copies a source directory tree into a target directory as a fix action, taking source, target
 * and preservePermission from the action arguments. execute validates the arguments, creates the
 * target if needed and hands off to the recursive copyDirectory. A false result or any exception
 * becomes an ERROR status. With preservePermission set on UNIX, copied files that are executable
 * in the source are made executable for all users.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CopyDirectoryAction implements IFixAction {

	/**
	 * See {@link IFixAction#getName()}.
	 */
	@Override
	public String getName() {
		return "copyDirectory";
	}

	/**
	 * See {@link IFixAction#isSingleton()}.
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Performs Fix by copying directory recursively.
	 * 
	 * @param context The action context.
	 * @param args The action arguments.
	 */
	@Override
	public IFixActionResponse execute(final IFixActionContext context, final Map<String, String> args) {
		final IFixLogger logger = context.getLogger();
		final IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		try {
			final String source = args.get("source");
			final String target = args.get("target");
			// parseBoolean treats a missing value or anything other than "true" (ignoring case) as
			// false, so permissions are carried over only when asked for.
			final boolean preservePermission = Boolean.parseBoolean(args.get("preservePermission"));
			File sourceDir = null;

			if (source == null) {
				throw new Exception(Messages.CopyDirectoryAction_NO_SOURCE_DIR);
			}

			sourceDir = new File(source);
			File targetDir = null;

			// Check if target directory exists; if not, create.
			if (target == null) {
				throw new Exception(Messages.CopyDirectoryAction_NO_TARGET_DIR);
			}

			targetDir = new File(target);

			if (!targetDir.exists()) {
				CommonFileUtil.create(targetDir);
			}

			// A missing source is not a directory, so it takes the file branch, where
			// FileInputStream throws and the exception ends up in the catch below.
			boolean success = copyDirectory(sourceDir, targetDir, logger, preservePermission);

			if (success) {
				response.setStatus(Status.OK_STATUS);
			} else {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions",
						Messages.CopyDirectoryAction_COULD_NOT_COPY + targetDir));
			}

		} catch (Exception ex) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),
					ex));
		}

		return response;
	}

	/**
	 * Copies the specified source directory to the specified target directory.
	 * 
	 * @param srcDir Source directory.
	 * @param dstDir Target directory.
	 * @return true if source directory was copied successfully.
	 * @throws IOException 
	 */
	static boolean copyDirectory(File srcDir, File dstDir, IFixLogger logger, boolean preservePermission) throws IOException {
		boolean success = false;

		// Each child is copied under the same name in dstDir, stopping at the first child that
		// fails; existing target files are overwritten, since FileOutputStream truncates them.
		if (srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				// mkdirs also creates missing parents; only a failed mkdirs stops the copy, and an
				// existing dstDir is reused as is.
				success = dstDir.mkdirs();

				if (!success) {
					return false;
				}
			}

			// An empty source directory results in just the target directory with no content.
			String[] children = srcDir.list();
			for (String element:children) {
				success = copyDirectory(new File(srcDir, element), new File(dstDir, element), logger, preservePermission);

				if (!success) {
					return false;
				}
			}
		} else {
			// Copy a single file; this may take long for a big file.
			InputStream in = null;
			OutputStream out = null;

			try {
				in = new FileInputStream(srcDir);
				out = new FileOutputStream(dstDir);

				// Copies in 1024-byte chunks; read returns -1 at end of file and never 0 for a
				// non-empty buffer, so the loop ends only at end of file.
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				// Only the executable bit is carried over, and setExecutable(true, false) grants
				// it to owner, group and others; the result of that call is logged at debug level.
				if (preservePermission && DistManUtils.isUNIX()) {				
					if (srcDir.canExecute()) {
						logger.debug("Set executable on " + dstDir.toString() + ": " + dstDir.setExecutable(true, false));//$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} catch (IOException e) {
				// IO errors are logged and rethrown, and the finally block still closes whichever
				// streams were opened.
				logger.error(e.getLocalizedMessage());
				throw e;
			} finally { 				
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			}			
		}

		// Reaching this point means every file and subdirectory was copied, since failures either
		// return early or throw.
		return true;
	}

	/**
	 * See {@link IFixAction#getActionMessage(IFixActionContext, Map)}
	 */
	@Override
	public String getActionMessage(final IFixActionContext context, final Map<String, String> args) {
		String include = args.get("include");

		if (include == null) {
			include = "**/*";
		}

		return Messages.bind(Messages.EXTRACTING_TO_DIR, include)
				+ context.getTargetInstallation().getBaseDirectory();
	}

}
