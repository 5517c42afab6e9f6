package com.zallador.fixinstall.products.designer.products;

/**
 * SharedContentInt Designer product.
 */
public class SharedContentIntProduct extends AbstractDesignerProduct {

	/**
	 * The id is case-sensitive and must stay distinct from the other ContentInt ids.
	 */
	public static final String PRODUCT_ID = "SharedContentInt";

	/**
	 * Returns "SharedContentInt" - which is the basis used internally to
	 * identify SharedContentInt Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
