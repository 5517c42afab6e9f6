package com.zallador.fixinstall.products.designer.products;

/**
 * LDEVContentInt Designer product.
 */
public class LDEVContentIntProduct extends AbstractDesignerProduct {

	/**
	 * LDEV here is all uppercase, unlike the LDev product id, so their case must be kept.
	 */
	public static final String PRODUCT_ID = "LDEVContentInt";

	/**
	 * Returns "LDEVContentInt" - which is the basis used internally to identify
	 * LDEVContentInt Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
