package com.zallador.fixinstall.products.designer.products;

/**
 * Designer CPP product.
 */
public class DesignerCPPProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerCPP";

	/**
	 * Returns "DesignerCPP" - which is the basis used internally to identify
	 * Designer CPP products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
