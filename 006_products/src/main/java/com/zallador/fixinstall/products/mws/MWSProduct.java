package com.zallador.fixinstall.products.mws;

/**
 * The base implementation that is used for standard MWS installables.
 */
public class MWSProduct extends MWSBaseProduct {

	/**
	 * Returns the short id associated with the part of My webMethods Server product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "MwsProgramFiles";
	}


	/**
	 * Returns true if this product has a common lib to be installed.
	 * 
	 */
	public boolean hasCommonLib() {
		// Only this class answers true; its subclasses shown here override it to return false.
		return true;
	}
}
