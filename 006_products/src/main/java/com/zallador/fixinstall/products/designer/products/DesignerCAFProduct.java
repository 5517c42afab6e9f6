package com.zallador.fixinstall.products.designer.products;

/**
 * Designer CAF product.
 */
public class DesignerCAFProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerCAF";

	/**
	 * Returns "DesignerCAF" - which is the basis used internally to identify
	 * Designer CAF products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
