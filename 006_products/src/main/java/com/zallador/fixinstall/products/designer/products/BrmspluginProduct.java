package com.zallador.fixinstall.products.designer.products;

/**
 * Brmsplugin product.
 */
public class BrmspluginProduct extends AbstractDesignerProduct {

	/**
	 * The id is lowercase and case-sensitive, and it is distinct from brmsmeta.
	 */
	public static final String PRODUCT_ID = "brmsplugin";

	/**
	 * Returns "brmsplugin" - which is the basis used internally to identify
	 * brmsplugin products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}

}
