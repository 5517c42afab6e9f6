package com.zallador.fixinstall.products.designer.products;

/**
 * Designer Sim product.
 */
public class DesignerSimProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "DesignerSim";

	/**
	 * Returns "DesignerSim" - which is the basis used internally to identify
	 * Designer Sim products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
