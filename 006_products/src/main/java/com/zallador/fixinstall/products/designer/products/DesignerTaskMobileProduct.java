package com.zallador.fixinstall.products.designer.products;

/**
 * Designer TaskMobile product.
 */
public class DesignerTaskMobileProduct extends AbstractDesignerProduct {

	/**
	 * This id has DesignerTask as a prefix, so only exact matching keeps the two products apart.
	 */
	public static final String PRODUCT_ID = "DesignerTaskMobile";

	/**
	 * Returns "DesignerTaskMobile" - which is the basis used internally to
	 * identify Designer TaskMobile products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
