package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies GenTesting product.
 */
public class NaturalOneGenTestingProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive, and it is distinct from NaturalOneGenService.
	 */
	public static final String PRODUCT_ID = "NaturalOneGenTesting";

	/**
	 * Returns "NaturalOneGenTesting" - which is the basis used internally to
	 * identify Natural Technologies GenTesting products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
