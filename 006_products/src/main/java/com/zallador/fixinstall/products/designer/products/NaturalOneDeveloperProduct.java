package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies Developer product.
 */
public class NaturalOneDeveloperProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOneDeveloper";

	/**
	 * Returns "NaturalOneDeveloper" - which is the basis used internally to
	 * identify Natural Technologies Developer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
