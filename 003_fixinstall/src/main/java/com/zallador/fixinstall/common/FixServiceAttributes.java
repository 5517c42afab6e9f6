package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.FileUtil;

import java.io.File;

/**
 * Class for getting attributes of the fix service such as install
 * directory, SUM install directory, etc.
 *
 */
public class FixServiceAttributes {

	/**
	 * The installation directory of webMethods.
	 */
	private File installDir;
	
	/**
	 * The SUM home directory.
	 */
	private File sumHomeDir;
	
	/**
	 * Get the manager file, which contains the reference to the SUM home
	 * directory.
	 * 
	 * @param managerFile
	 *            the manager file
	 * @return SUM home directory based on the manager file
	 */
	protected File getManagerFile(File managerFile) {
		// Returns null when the manager file is missing; when it exists but has no "id" property,
		// the File constructor throws.
		return managerFile.exists() ? new File(FileUtil.readPropertiesFromFile(managerFile).getProperty("id")) : null;
	}

	/**
	 * Get the webMethods installation directory.
	 * 
	 * @return the webMethods installation directory
	 * @throws FixServiceException
	 *             if install directory property is not set
	 */
	public  File getInstallDir() throws FixServiceException {
		// Resolved lazily from Settings on first call and kept afterwards; a value given to
		// setInstallDir wins.
		if(installDir == null) {
			String defaultInstallDirProp = Settings.getInstallDir();
			if(defaultInstallDirProp == null || defaultInstallDirProp.trim().isEmpty()) {
				throw new FixServiceException("com.zallador.install.root property is null or empty");
			} 
			installDir  = new File(defaultInstallDirProp);
		}
		return installDir;
	}
	
	/**
	 * Set value of instance of install directory
	 * @param installDir installation directory of the platform
	 */
	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}
	
	/**
	 * Get the SUM home directory.
	 * 
	 * @return the SUM home directory
	 */
	public File getSumHomeDir() {
		if (sumHomeDir == null) {
			// The install dir is resolved through getInstallDir; it stays null only when no
			// install root is set.
			File installRoot = installDir;
			try {
				installRoot = getInstallDir();
			} catch (FixServiceException e) {
			}
			File managerDir = getManagerFile(new File(installRoot, "install/fix/manager"));
			if (managerDir != null && managerDir.exists()) {
				// Neither fallback result is stored, so each call resolves the path again until
				// setSumHomeDir is called.
				return FileUtil.resolveFilePath(managerDir).getParentFile();
			}
			// This fallback uses Settings, not the install dir field, so both can point at
			// different roots.
			File sagUpdateManagerDir = new File(Settings.getInstallDir(), "SAGUpdateManager");
			if (sagUpdateManagerDir.exists()) {
				return FileUtil.resolveFilePath(sagUpdateManagerDir);
			}
			return null;
		}

		return sumHomeDir;
	}
	
	/**
	 * Set SUM home directory for fix service
	 * 
	 * @param sumHomeDir location of SUM directory
	 */
	public void setSumHomeDir(File sumHomeDir) {
		this.sumHomeDir = sumHomeDir;
	}

	/**
	 * Resolve the given path of a file.
	 * 
	 * @param file
	 *            the file of which the path should be resolved
	 * @return the file of given file path
	 */
	public File resolveFilePath(File file) {
		return file != null ? file.toPath().normalize().toFile() : file;
	}
}
