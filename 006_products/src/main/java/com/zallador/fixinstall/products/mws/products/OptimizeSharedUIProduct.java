package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * Shares MWSProduct behaviour but has no common lib of its own to install.
 */
public class OptimizeSharedUIProduct extends MWSProduct{

	/**
	 * Returns the short id associated with the part of My webMethods Server product
	 * that is presently being installed.
	 *
	 * @return The short id for this product.
	 */
	@Override
	public String getId() {
		return "optimizeSharedUI";
	}

	/**
	 * Returns true if this product has a common lib to be installed.
	 *
	 */
	public boolean hasCommonLib() {
		return false;
	}
}
