package com.zallador.fixinstall.products.dbo;

import com.zallador.fixinstall.products.is.ISBaseProduct;

/**
 * DBO product.
 */
public class DBOProduct extends ISBaseProduct {

	/**
	 * Returns "DBO" - which is the basis used internally to identify DBO
	 * products.
	 */
	public String getId() {
		// The id is all uppercase and case-sensitive; everything else about the product is
		// inherited from ISBaseProduct.
		return "DBO";
	}
}
