package com.zallador.fixinstall.products.designer.products;

/**
 * NSR Designer product.
 */
public class NSRDesignerProduct extends AbstractDesignerProduct {

	/**
	 * The underscore is part of the id and must be kept.
	 */
	public static final String PRODUCT_ID = "NSR_Designer";

	/**
	 * Returns "NSR_Designer" - which is the basis used internally to
	 * identify NSR Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
