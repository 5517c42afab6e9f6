package com.zallador.fixinstall.spm.backup.api;

import java.io.File;

/**
 * This interface is used to store, read and obtain the backup conf file.
 */
public interface IFixesBackUpResponse {

	/**
	 * Returns the backup conf file
	 * 
	 * @return the conf file
	 */
	File getConfFile();

	/**
	 * Based on the working data the backup conf file is being saved
	 * 
	 * @param data the conf file content to be saved
	 */
	void storeBackUpConfFile(IFixesBackUpData data);

	/**
	 * Reads the backup conf file and returns its content
	 * 
	 * @return the read conf file content
	 */
	IFixesBackUpData readBackUpConfFile();
}
