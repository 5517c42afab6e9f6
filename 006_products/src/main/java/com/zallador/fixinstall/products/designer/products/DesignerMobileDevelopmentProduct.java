package com.zallador.fixinstall.products.designer.products;

/**
 * Designer Mobile Development product.
 */
public class DesignerMobileDevelopmentProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerMobileDevelopment";

	/**
	 * Returns "DesignerMobileDevelopment" - which is the basis used internally
	 * to identify Designer Mobile Development products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
