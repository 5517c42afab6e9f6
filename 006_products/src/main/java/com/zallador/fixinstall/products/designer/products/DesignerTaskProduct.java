package com.zallador.fixinstall.products.designer.products;

/**
 * Designer Task product.
 */
public class DesignerTaskProduct extends AbstractDesignerProduct {

	/**
	 * This id is a prefix of DesignerTaskMobile, so it relies on exact matching.
	 */
	public static final String PRODUCT_ID = "DesignerTask";

	/**
	 * Returns "DesignerTask" - which is the basis used internally to identify
	 * Designer Task products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
