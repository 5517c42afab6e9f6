package com.zallador.fixinstall.products.designer.products;

/**
 * Designer INM Repository product.
 */
public class DesignerINMRepositoryProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive, and it is distinct from the INM reporting id.
	 */
	public static final String PRODUCT_ID = "DesignerINMRepository";

	/**
	 * Returns "DesignerINMRepository" - which is the basis used internally to
	 * identify Designer INM Repository products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
