package com.zallador.fixinstall.products.designer.products;

/**
 * Designer Legacy product.
 */
public class DesignerLegacyProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerLegacy";

	/**
	 * Returns "DesignerLegacy" - which is the basis used internally to identify
	 * Designer Legacy products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
