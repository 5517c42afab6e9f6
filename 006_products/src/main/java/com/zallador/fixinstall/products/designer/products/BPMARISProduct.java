package com.zallador.fixinstall.products.designer.products;

/**
 * BPM Designer product.
 */
public class BPMARISProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matched against fix metadata.
	 */
	public static final String PRODUCT_ID = "BPMARIS";

	/**
	 * Returns "BPMARIS" - which is the basis used internally to identify BPM
	 * Designer products.
	 */
	public String getId() {
		// This returns the public constant so that both the constant and getId give the same id.
		return PRODUCT_ID;
	}
}
