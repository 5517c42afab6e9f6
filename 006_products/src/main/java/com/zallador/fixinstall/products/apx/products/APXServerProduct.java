package com.zallador.fixinstall.products.apx.products;

import com.zallador.fixinstall.products.nsr.products.NATProduct;

/**
 * Defines a APX Server product to be installed.
 * 
 * 
 */
public class APXServerProduct extends NATProduct {

	/**
	 * Both bin paths end in a separator, so the action name can be appended to either one
	 * directly.
	 */
	private static final String UNIX_BIN_PATH = "ApplinX/bin/"; 
	private static final String WINDOWS_BIN_PATH = "ApplinX\\bin\\"; 
	private static final String ACTION_START = "startupApplinXServer"; 
	private static final String ACTION_STOP = "shutdownApplinXServer"; 
	/**
	 * Returns the id for the APX Server product.
	 * @return "APX_Server"
	 */
	public String getId() {
		return "APX_Server";
	}
	/**
	 * Returns the product installation server name for APX Server product used to report installation
	 * progress to the install server.
	 * @return "ApplinX Server"
	 */
	public String getRuntimeServerName() {
		return "ApplinX Server";
	}
	
	/**
	 * Uses the same stop action name and bin paths as the startup action, so the two stay in step.
	 */
	public String getShutdownAction() {

		return super.getShutdownAction(APXServerProduct.ACTION_STOP, APXServerProduct.UNIX_BIN_PATH, APXServerProduct.WINDOWS_BIN_PATH);
	}
	
	/**
	 * Returns the product startup actionName, the name of instruction provided in the fix instructions xml, using which product will be started.
	 * @return The actionName of instruction used to start the APX Server product.
	 */
	@Override
	public String getStartupAction() {

		return super.getStartupAction(APXServerProduct.ACTION_START, APXServerProduct.UNIX_BIN_PATH, APXServerProduct.WINDOWS_BIN_PATH);
	}


}
