package com.zallador.fixinstall.products.designer.products;

/**
 * APX Designer product.
 */
public class APXDesignerProduct extends AbstractDesignerProduct {

	/**
	 * The constant is public so other code can refer to the id without creating a product
	 * instance.
	 */
	public static final String PRODUCT_ID = "APX_Designer";

	/**
	 * Returns "APX_Designer" - which is the basis used internally to identify
	 * APX Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
