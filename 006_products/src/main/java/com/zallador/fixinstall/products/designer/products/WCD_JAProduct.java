package com.zallador.fixinstall.products.designer.products;

/**
 * WCD_JA product.
 */
public class WCD_JAProduct extends AbstractDesignerProduct {

	/**
	 * Returns "wcd_ja" - which is the basis used internally to identify
	 * wcd_ja products.
	 */
	public String getId() {
		// This class has no PRODUCT_ID constant, so the literal here is the only source of the id.
		return "wcd_ja";
	}
}
