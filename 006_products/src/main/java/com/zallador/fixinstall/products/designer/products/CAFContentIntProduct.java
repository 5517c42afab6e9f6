package com.zallador.fixinstall.products.designer.products;

/**
 * CAFContentInt Designer product.
 */
public class CAFContentIntProduct extends AbstractDesignerProduct {

	/**
	 * The id is case-sensitive and must stay distinct from the BPM and LDEV ContentInt ids.
	 */
	public static final String PRODUCT_ID = "CAFContentInt";

	/**
	 * Returns "CAFContentInt" - which is the basis used internally to identify
	 * CAF Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
