package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies GenService product.
 */
public class NaturalOneGenServiceProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive, and it is distinct from NaturalOneGenTesting.
	 */
	public static final String PRODUCT_ID = "NaturalOneGenService";

	/**
	 * Returns "NaturalOneGenService" - which is the basis used internally to
	 * identify Natural Technologies GenService products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
