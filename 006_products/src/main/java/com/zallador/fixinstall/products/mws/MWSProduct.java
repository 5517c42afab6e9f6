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
		// Answers true; most of its subclasses override it to return false (the BusinessConsole ones keep true).
		return true;
	}
}
