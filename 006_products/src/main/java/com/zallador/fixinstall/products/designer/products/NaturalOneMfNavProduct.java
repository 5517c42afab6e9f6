package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies MfNav product.
 */
public class NaturalOneMfNavProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOneMfNav";

	/**
	 * Returns "NaturalOneMfNav" - which is the basis used internally to
	 * identify Natural Technologies MfNav products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
