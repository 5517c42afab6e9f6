package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies NEE product.
 */
public class NaturalOneNEEProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOneNEE";

	/**
	 * Returns "NaturalOneNEE" - which is the basis used internally to identify
	 * Natural Technologies NEE products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
