package com.zallador.fixinstall.products.designer.products;

/**
 * Designer BPM product.
 */
public class DesignerBPMProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerBPM";

	/**
	 * Returns "DesignerBPM" - which is the basis used internally to identify
	 * Designer BPM products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
