package com.zallador.fixinstall.products.designer.products;

/**
 * WSSplugin product.
 */
public class WSSpluginProduct extends AbstractDesignerProduct {

	public static final String PRODUCT_ID = "WSSplugin";

	/**
	 * Returns "WSSplugin" - which is the basis used internally to identify WSS
	 * plugin products.
	 */
	public String getId() {
		// The id uses mixed case and is matched exactly.
		return PRODUCT_ID;
	}

}
