package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

public class MWSProcessUI extends MWSProduct{

	/**
	 * Returns the short id associated with the part of My webMethods Server product
	 * that is presently being installed.
	 *
	 * @return The short id for this product.
	 */
	@Override
	public String getId() {
		// The id is spelled "MWSProcesUI" with one s; lookups must use this exact string.
		return "MWSProcesUI";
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
