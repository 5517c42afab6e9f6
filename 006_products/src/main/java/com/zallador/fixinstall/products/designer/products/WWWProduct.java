package com.zallador.fixinstall.products.designer.products;

/**
 * WWW product.
 */
public class WWWProduct extends AbstractDesignerProduct {

	public static final String PRODUCT_ID = "WWW";

	/**
	 * Returns "WWW" - which is the basis used internally to identify WWW
	 * products.
	 */
	public String getId() {
		// The id is uppercase and must stay distinct from WWG.
		return PRODUCT_ID;
	}

}
