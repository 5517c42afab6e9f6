package com.zallador.fixinstall.products.designer.products;

/**
 * WWG product.
 */
public class WWGProduct extends AbstractDesignerProduct {

	public static final String PRODUCT_ID = "WWG";

	/**
	 * Returns "WWG" - which is the basis used internally to identify WWG
	 * products.
	 */
	public String getId() {
		// The id is uppercase and case-sensitive.
		return PRODUCT_ID;
	}
}
