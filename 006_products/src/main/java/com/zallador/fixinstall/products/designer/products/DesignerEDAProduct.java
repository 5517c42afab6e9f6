package com.zallador.fixinstall.products.designer.products;

/**
 * Designer EDA product.
 */
public class DesignerEDAProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerEDA";

	/**
	 * Returns "DesignerEDA" - which is the basis used internally to identify
	 * Designer EDA products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
