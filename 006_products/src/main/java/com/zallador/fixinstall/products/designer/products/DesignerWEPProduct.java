package com.zallador.fixinstall.products.designer.products;

/**
 * Designer WEP product.
 */
public class DesignerWEPProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerWEP";

	/**
	 * Returns "DesignerWEP" - which is the basis used internally to identify
	 * Designer WEP products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
