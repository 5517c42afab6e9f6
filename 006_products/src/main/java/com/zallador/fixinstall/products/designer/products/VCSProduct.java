package com.zallador.fixinstall.products.designer.products;

/**
 * VCS product.
 */
public class VCSProduct extends AbstractDesignerProduct {

	/**
	 * The id is lowercase and case-sensitive.
	 */
	public static final String PRODUCT_ID = "vcs";

	/**
	 * Returns "vcs" - which is the basis used internally to identify vcs
	 * products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}

}
