package com.zallador.fixinstall.products.designer.products;

/**
 * BPM Designer product.
 */
public class BPMContentIntProduct extends AbstractDesignerProduct {

	/**
	 * The id is case-sensitive and must stay distinct from the other ContentInt ids.
	 */
	public static final String PRODUCT_ID = "BPMContentInt";

	/**
	 * Returns "BPMContentInt" - which is the basis used internally to identify
	 * BPM Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
