/*
 * Starts the update manager headlessly and checks whether it exists.
 */
package com.zallador.fixinstall.spm.api;

public interface IUpdateManagerStarter {
	
	public boolean startUpdateManagerHeadless();
	
	boolean isUpdateManagerExist();
}
