package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies Construct product.
 */
public class NaturalOneConstructProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOneConstruct";

	/**
	 * Returns "NaturalOneConstruct" - which is the basis used internally to
	 * identify Natural Technologies Construct products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
