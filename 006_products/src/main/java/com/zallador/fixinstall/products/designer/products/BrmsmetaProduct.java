package com.zallador.fixinstall.products.designer.products;

/**
 * Brmsmeta product.
 */
public class BrmsmetaProduct extends AbstractDesignerProduct {

	/**
	 * The id is lowercase and case-sensitive.
	 */
	public static final String PRODUCT_ID = "brmsmeta";

	/**
	 * Returns "brmsmeta" - which is the basis used internally to identify
	 * brmsmeta products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
