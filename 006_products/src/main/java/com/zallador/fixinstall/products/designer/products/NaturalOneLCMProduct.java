package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies LCM product.
 */
public class NaturalOneLCMProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOneLCM";

	/**
	 * Returns "NaturalOneLCM" - which is the basis used internally to identify
	 * Natural Technologies LCM products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
