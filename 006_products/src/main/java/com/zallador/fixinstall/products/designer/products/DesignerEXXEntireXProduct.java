package com.zallador.fixinstall.products.designer.products;

/**
 * Designer EXX EntireX product.
 */
public class DesignerEXXEntireXProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive, and it keeps both the EXX and EntireX parts.
	 */
	public static final String PRODUCT_ID = "DesignerEXXEntireX";

	/**
	 * Returns "DesignerEXXEntireX" - which is the basis used internally to
	 * identify Designer EXXEntireX products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
