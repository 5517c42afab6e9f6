package com.zallador.fixinstall.products.designer.products;

/**
 * WGL Designer product.
 */
public class WGLDesignerProduct extends AbstractDesignerProduct {

	public static final String PRODUCT_ID = "WGLDesigner";

	/**
	 * Returns "WGLDesigner" - which is the basis used internally to identify
	 * WGL Designer products.
	 */
	public String getId() {
		// The id is exact and case-sensitive when matching fixes.
		return PRODUCT_ID;
	}
}
