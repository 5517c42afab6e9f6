package com.zallador.fixinstall.products.designer.products;

/**
 * Designer MWS product.
 */
public class DesignerMWSProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerMWS";

	/**
	 * Returns "DesignerMWS" - which is the basis used internally to identify
	 * Designer MWS products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
