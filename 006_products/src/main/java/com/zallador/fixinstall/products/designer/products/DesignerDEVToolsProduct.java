package com.zallador.fixinstall.products.designer.products;

/**
 * Designer DEV Tools product.
 */
public class DesignerDEVToolsProduct extends AbstractDesignerProduct {

	/**
	 * The word order here differs from the class name; the id starts with DEV, not Designer.
	 */
	public static final String PRODUCT_ID = "DEVDesignerTools";

	/**
	 * Returns "DEVDesignerTools" - which is the basis used internally to
	 * identify Designer DEV Tools products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
