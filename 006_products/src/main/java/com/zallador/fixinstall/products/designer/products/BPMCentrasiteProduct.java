package com.zallador.fixinstall.products.designer.products;

/**
 * BPM Designer product.
 */
public class BPMCentrasiteProduct extends AbstractDesignerProduct {

	/**
	 * The id is case-sensitive and must stay distinct from the CAF Centrasite id.
	 */
	public static final String PRODUCT_ID = "BPMCentrasite";

	/**
	 * Returns "BPMCentrasite" - which is the basis used internally to identify
	 * BPM Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
