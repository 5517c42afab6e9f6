package com.zallador.fixinstall.products.designer.products;

/**
 * LDev Designer product.
 */
public class LDevProduct extends AbstractDesignerProduct {

	/**
	 * The mixed case differs from the LDEVContentInt id and is significant.
	 */
	public static final String PRODUCT_ID = "LDev";

	/**
	 * Returns "LDev" - which is the basis used internally to identify LDev
	 * Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
