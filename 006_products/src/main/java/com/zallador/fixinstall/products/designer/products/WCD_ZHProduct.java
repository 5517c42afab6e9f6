package com.zallador.fixinstall.products.designer.products;

/**
 * WCD_ZH product.
 */
public class WCD_ZHProduct extends AbstractDesignerProduct {

	/**
	 * Returns "wcd_zh" - which is the basis used internally to identify
	 * wcd_zh products.
	 */
	public String getId() {
		// This class has no PRODUCT_ID constant, so the literal here is the only source of the id.
		return "wcd_zh";
	}
}
