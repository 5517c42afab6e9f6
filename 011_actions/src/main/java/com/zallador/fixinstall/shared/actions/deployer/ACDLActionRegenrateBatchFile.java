package com.zallador.fixinstall.shared.actions.deployer;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This is the fix action implementation to regenerate build.sh /build.bat file
 * from .bak file
 */

public class ACDLActionRegenrateBatchFile implements IFixAction {

	@Override
	public String getName() {
		return "acdlRegenrateBatchFile";
	}

	@Override
	/**
	 * Indicates if this fix action should only be executed once within each
	 * fix.
	 * 
	 * @return Specifies whether the fix action should only be executed once
	 *         within each fix.
	 */
	public boolean isSingleton() {
		return false;
	}
	
	@Override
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
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();
		String buildFileName = null;
		boolean isItDotBatFile = true;

		// The script for the other platform is deleted so only the one matching this system is
		// left in the bin directory.
		if (DistManUtils.isAnyWindows()) {
			buildFileName = context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.bat";
			isItDotBatFile = true;
			File file = new File(context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.sh");
			if( file.exists()){
				CommonFileUtil.delete(file);
			}
		} else {
			buildFileName = context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.sh";
			isItDotBatFile = false;
			File file = new File(context.getTargetInstallation().getBaseDirectory()
					+ File.separator + "common" + File.separator
					+ "AssetBuildEnvironment" + File.separator + "bin"
					+ File.separator + "build.bat");

			if (file.exists()) {
				CommonFileUtil.delete(file);
			}
		}

		try {
			// This reads the .bak file made by acdlCreateBakFile, so that action must have run
			// first for the old settings to be kept.
			updateBatchFileFromOldFile(buildFileName + ".bak",
					buildFileName, isItDotBatFile);

			// The .bak file is removed only after the merge returns; a failed merge throws, so
			// the .bak file is kept and an error status is reported.
			File file = new File(buildFileName + ".bak");
			if(file.exists()){
			CommonFileUtil.delete(file);
			}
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
		return Messages.ACDLActionRegenrateBatchFile_GENERATE_BAK_FILE;
	}

	/**
	 * Rewrites the new build file, keeping the JAVA_HOME, BUILD_HOME_DIR,
	 * JAVA_MAX_MEM and JAVA_MAX_PERM_SIZE settings of the old build file.
	 * 
	 * @param oldFile
	 *            - Old file name
	 * @param newFile
	 *            - Build file to regenerate
	 * @param isItDotBatFile
	 *            - Whether the build file is a .bat file
	 */

	private void updateBatchFileFromOldFile(String oldFile,
			String newFile, boolean isItDotBatFile) {

		String JAVA_HOME_line = null;
		String BUILD_HOME_DIR_line = null;
		String JAVA_MAX_MEM_line = null;
		String JAVA_MAX_PERM_SIZE_line = null;

		BufferedReader oldFileBufferedReader = null;
		BufferedWriter _out = null;
		BufferedReader newFileBufferedReader = null;
		try {
			/*
			 * Get lines containing "JAVA_HOME", "BUILD_HOME_DIR",
			 * "JAVA_MAX_MEM" and "JAVA_MAX_PERM_SIZE" from old build file
			 */
			try {
				oldFileBufferedReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(oldFile), "UTF8"));

				String line;

				// When a setting appears several times, the last matching line of the old file
				// wins.
				while ((line = oldFileBufferedReader.readLine()) != null) {
					if (isItDotBatFile) {
						// For .bat files the old file is matched with contains("set") while the
						// new file requires startsWith("set"), so a line that only mentions set
						// elsewhere can still be taken from the old file.
						if (line.contains("set")
								&& line.contains("JAVA_HOME"))
							JAVA_HOME_line = line;
						else if (line
								.startsWith("set BUILD_HOME_DIR"))
							BUILD_HOME_DIR_line = line;
						else if (line.contains("set")
								&& line.contains("JAVA_MAX_MEM"))
							JAVA_MAX_MEM_line = line;
						else if (line.contains("set")
								&& line.contains("JAVA_MAX_PERM_SIZE"))
							JAVA_MAX_PERM_SIZE_line = line;

					} else {
						// For shell scripts a line counts only if it starts with the variable name
						// and has an equals sign, so references such as $JAVA_HOME inside commands
						// are not replaced.
						if (line.startsWith("JAVA_HOME")
								&& line.contains("="))
							JAVA_HOME_line = line;
						else if (line
								.startsWith("BUILD_HOME_DIR")
								&& line.contains("="))
							BUILD_HOME_DIR_line = line;
						else if (line.startsWith("JAVA_MAX_MEM")
								&& line.contains("="))
							JAVA_MAX_MEM_line = line;
						else if (line
								.startsWith("JAVA_MAX_PERM_SIZE")
								&& line.contains("="))
							JAVA_MAX_PERM_SIZE_line = line;
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				throw e1;
			} finally {
				if (oldFileBufferedReader != null) {
					oldFileBufferedReader.close();

				}
			}

			// The merged result goes to a temp file first so the build file is not truncated while
			// it is still being read.
			String tempFileName = newFile + ".temp";
			// Write the new build file to a temp file, replacing the setting lines with the old ones
			try {

				_out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(tempFileName), "UTF8"));

				newFileBufferedReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(newFile), "UTF8"));

				String line;
				while ((line = newFileBufferedReader.readLine()) != null) {
					if (isItDotBatFile) {
						// If the old file had no matching line, the stored value is null and
						// the line of the new file is kept.
						if (line.startsWith("set")
								&& line.contains("JAVA_HOME"))
							_out.write(JAVA_HOME_line != null ? JAVA_HOME_line : line);
						else if (line
								.startsWith("set BUILD_HOME_DIR"))
							_out.write(BUILD_HOME_DIR_line != null ? BUILD_HOME_DIR_line : line);
						else if (line.startsWith("set")
								&& line.contains("JAVA_MAX_MEM"))
							_out.write(JAVA_MAX_MEM_line != null ? JAVA_MAX_MEM_line : line);
						else if (line.startsWith("set")
								&& line.contains("JAVA_MAX_PERM_SIZE"))
							_out.write(JAVA_MAX_PERM_SIZE_line != null ? JAVA_MAX_PERM_SIZE_line : line);
						else
							_out.write(line);
					} else {
						if (line.startsWith("JAVA_HOME")
								&& line.contains("="))
							_out.write(JAVA_HOME_line != null ? JAVA_HOME_line : line);
						else if (line
								.startsWith("BUILD_HOME_DIR")
								&& line.contains("="))
							_out.write(BUILD_HOME_DIR_line != null ? BUILD_HOME_DIR_line : line);
						else if (line.startsWith("JAVA_MAX_MEM")
								&& line.contains("="))
							_out.write(JAVA_MAX_MEM_line != null ? JAVA_MAX_MEM_line : line);
						else if (line
								.startsWith("JAVA_MAX_PERM_SIZE")
								&& line.contains("="))
							_out.write(JAVA_MAX_PERM_SIZE_line != null ? JAVA_MAX_PERM_SIZE_line : line);
						else
							_out.write(line);
					}
					// Every output line ends with the platform line separator, whatever separator
					// the new file used.
					_out.newLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (_out != null) {
					_out.close();
				}
				if (newFileBufferedReader != null) {
					newFileBufferedReader.close();
				}
			}

			// The temp file is copied over the build file rather than renamed, then deleted once
			// the copy is done.
			copyFileBuffered(tempFileName, newFile);
			File file = new File(tempFileName);
			if(file.exists()){
			CommonFileUtil.delete(file);
			}
		} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e);
		}

	}

	/**
	 * Copies a file; errors are printed and thrown.
	 * 
	 * @param inName
	 *            - In file name
	 * @param outName
	 *            - Out file name
	 */
	private void copyFileBuffered(String inName, String outName) {

		final int BLOCKSIZE = 8192;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		byte[] buffer = null;
		try {
			// Errors are printed and thrown, so the caller can tell if the build file was not
			// overwritten.
			inputStream = new FileInputStream(inName);

			try {
				outputStream = new FileOutputStream(outName);
				int count = 0;
				buffer = new byte[BLOCKSIZE];
				try {
					while ((count = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, count);
					}
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (buffer != null) {
					buffer = null;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
