package com.zallador.fixinstall.products.designer.products;

/**
 * Designer DDJ product.
 */
public class DesignerDDJProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerDDJ";

	/**
	 * Returns "DesignerDDJ" - which is the basis used internally to identify
	 * Designer DDJ products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
