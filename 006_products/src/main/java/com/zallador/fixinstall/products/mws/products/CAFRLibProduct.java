package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

/**
 * Extends MWSBaseProduct directly, so it takes no part in the hasCommonLib override chain of
 * MWSProduct.
 */
public class CAFRLibProduct extends MWSBaseProduct {
	/**
	 * Returns the short id associated with the part of My webMethods Server product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "CAFRLib";
	}

}
