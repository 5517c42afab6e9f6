package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * Shares MWSProduct behaviour but has no common lib of its own to install.
 */
public class OptimizeUI extends MWSProduct {

	/**
	 * Returns the short id associated with the part of My webMethods Server product
	 * that is presently being installed.
	 *
	 * @return The short id for this product.
	 */
	@Override
	public String getId() {
		return "optimizeUI";
	}

	/**
	 * Returns true if this product has a common lib to be installed.
	 *
	 */
	@Override
	public boolean hasCommonLib() {
		return false;
	}


}
