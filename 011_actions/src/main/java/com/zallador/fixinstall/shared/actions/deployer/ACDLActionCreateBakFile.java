package com.zallador.fixinstall.shared.actions.deployer;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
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

/**
 * This is the fix action implementation to create .bak file of build.sh
 * /build.bat file
 */
public class ACDLActionCreateBakFile implements IFixAction {

	public ACDLActionCreateBakFile() {
	}

	/**
	 * Gets the Action Name.
	 * 
	 * @return The name of the this fix action
	 */
	@Override
	public String getName() {
		return "acdlCreateBakFile";
	}

	/**
	 * Indicates if this fix action should only be executed once within each
	 * fix.
	 * 
	 * @return Specifies whether the fix action should only be executed once
	 *         within each fix.
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Executes this fix action using the provided Installer context and
	 * returns the result of this fix action execution.
	 * 
	 * @param context
	 *            The context for this fix.
	 * @param args
	 *            A map of arguments passed to this fix action (not used).
	 * @return The fix action response indicates whether this fix executed
	 *         successfully or if an error occurred.
	 */
	@Override
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();
		String buildFileName = null;
		// The path is fixed under the installation base directory and only the script for the
		// running platform gets a backup, so build.bat on Windows and build.sh elsewhere.
		if (DistManUtils.isAnyWindows()) {
			buildFileName = context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.bat";
		} else {
			buildFileName = context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.sh";
		}
		try {
			createDotBakFileOfBatchFile(buildFileName);
			response.setStatus(Status.OK_STATUS);
		} catch (Exception e) {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(),
					e));
		}

		return response;

	}

	@Override
	/**
	 * Constructs a human readable message for this fix action.  This might take any configured 
	 * parameters into account in order to produce a concrete action message that is useful 
	 * to readers.
	 * 
	 * @param context The context for this fix.
	 * @param args A map of arguments passed to this fix action (not used).
     * @return A non-null human readable message that is meaningful for this fix action.
	 */
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		return Messages.ACDLActionCreateBakFile_ACDL_BAK_FILE;
	}

	/**
	 * Copies the given file to a file of the same name with ".bak" appended.
	 * 
	 * @param inName
	 *            - In file name
	 * @throws IOException
	 *             if the file cannot be read or the copy cannot be written
	 */
	private void createDotBakFileOfBatchFile(String inName) throws IOException {

		// An 8192-byte buffer means a 20000-byte file is copied in three reads of 8192, 8192 and
		// 3616 bytes.
		final int BLOCKSIZE = 8192;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		byte[] buffer = null;
		int count = 0;
		try {
			// allocate buffer
			buffer = new byte[BLOCKSIZE];
			inputStream = new FileInputStream(inName);

			// An existing .bak file is overwritten, so running this action twice keeps only the
			// latest copy of the build file.
			outputStream = new FileOutputStream(inName + ".bak");
			// read and write
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
		} finally {
			if (buffer != null) {
				buffer = null;
			}
			// The input stream is closed first; if that close throws, the output stream is left
			// open and the exception propagates.
			if (inputStream != null) {
				inputStream.close();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

}
