package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

/**
 * Extends MWSBaseProduct directly rather than MWSProduct, like the other lib products.
 */
public class MWSSharedLibProduct extends MWSBaseProduct {

	/**
	 * Returns the short id associated with the part of My webMethods Server product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "MWSSharedLib";
	}

}
