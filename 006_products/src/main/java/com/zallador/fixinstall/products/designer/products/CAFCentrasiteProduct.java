package com.zallador.fixinstall.products.designer.products;

/**
 * CAF Designer product.
 */
public class CAFCentrasiteProduct extends AbstractDesignerProduct {

	/**
	 * The id is case-sensitive and must stay distinct from the BPM Centrasite id.
	 */
	public static final String PRODUCT_ID = "CAFCentrasite";

	/**
	 * Returns "CAFCentrasite" - which is the basis used internally to identify
	 * CAF Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
