package com.zallador.fixinstall.spm.api;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class FixServiceAttributes {

	private File installDir;
	private File sumHomeDir;
	
	/**
	 * Falls back to the com.zallador.install.root system property only while no directory has
	 * been set, and caches the result. Blank or missing values throw instead of yielding a
	 * relative path.
	 */
	public File getInstallDir() throws FixServiceException  {
		if (installDir == null) {
			String defaultInstallDirProp = System.getProperty("com.zallador.install.root");
			if (defaultInstallDirProp == null || defaultInstallDirProp.trim().isEmpty()) {
				throw new FixServiceException("com.zallador.install.root property is null or empty");
			}
			installDir = new File(defaultInstallDirProp);		
		}
		return installDir;
	}

	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}
	
	/**
	 * Returns the explicitly set directory first. Otherwise it checks the bootstrap manager file,
	 * then the standard SAGUpdateManager folder, and returns null when neither exists. Derived
	 * values are not cached.
	 */
	public File getSumHomeDir() throws FixServiceException{
		if(sumHomeDir!=null){
			return sumHomeDir;
		}
		//first try bootstrap format,using install/fix/manager file
		File managerFile=new File(getInstallDir(),"install/fix/manager");
		if(managerFile.exists()){
			// Any read or parse failure, including a missing id property, is swallowed so the
			// standard location is still tried.
			try (FileInputStream fis = new FileInputStream(managerFile)) {
				Properties props = new Properties();
				props.load(fis);
				String managerId=props.getProperty("id");
				// The id value is taken as a path, and its normalized parent is used as the home
				// directory.
				File managerDir=new File(managerId);
				if(managerDir.exists()){
					return resolveFilePath(managerDir).getParentFile();
				}
			} catch( Exception ex ) {
			}
		}
		//now try standard location under install/SAGUpdateManager
		File managerDir=new File(getInstallDir(), "SAGUpdateManager");
		if(managerDir.exists()){
			return resolveFilePath(managerDir);
		}
		return null;
	}
	
    public void setSumHomeDir(final File sumHomeDir) {
    	this.sumHomeDir = sumHomeDir;
    }
    
    /**
     * Normalizes away "." and ".." segments without touching the file system. Null passes through
     * as null.
     */
    public File resolveFilePath(final File file) {
  		return file != null ? file.toPath().normalize().toFile() : file;
  	}    
}
