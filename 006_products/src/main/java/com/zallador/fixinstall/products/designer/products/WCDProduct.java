package com.zallador.fixinstall.products.designer.products;

/**
 * WCD product.
 */
public class WCDProduct extends AbstractDesignerProduct {

	/**
	 * This id is a prefix of wcd_ja and wcd_zh, so exact matching keeps them apart.
	 */
	public static final String PRODUCT_ID = "wcd";

	/**
	 * Returns "wcd" - which is the basis used internally to identify wcd
	 * products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}

}
