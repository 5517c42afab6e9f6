package com.zallador.fixinstall.products.designer.products;

/**
 * SJP17 product.
 */
public class SJP17Product extends AbstractDesignerProduct {

	/**
	 * The id is lowercase, while the class name is uppercase.
	 */
	public static final String PRODUCT_ID = "sjp17";

	/**
	 * Returns "sjp17" - which is the basis used internally to identify
	 * sjp17 products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}

}
