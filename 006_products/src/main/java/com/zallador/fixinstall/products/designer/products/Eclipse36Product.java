package com.zallador.fixinstall.products.designer.products;

/**
 * Eclipse 36 product.
 */
public class Eclipse36Product extends AbstractDesignerProduct {

	/**
	 * The id has no dot in it, so 3.6 is written as 36.
	 */
	public static final String PRODUCT_ID = "Eclipse36";

	/**
	 * Returns "Eclipse36" - which is the basis used internally to identify
	 * Eclipse 36 products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
