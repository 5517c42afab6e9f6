package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * Shares MWSProduct behaviour but has no common lib of its own to install.
 */
public class MonitorUIProduct extends MWSProduct {

	/**
	 * Returns the short id associated with the part of My webMethods Server product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "monitorUI";
	}

	@Override
	public boolean hasCommonLib() {
		return false;
	}

}
