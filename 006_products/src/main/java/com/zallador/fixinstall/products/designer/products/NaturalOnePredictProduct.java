package com.zallador.fixinstall.products.designer.products;

/**
 * Natural Technologies Predict product.
 */
public class NaturalOnePredictProduct extends AbstractDesignerProduct {

	/**
	 * The id is exact and case-sensitive when matching fixes.
	 */
	public static final String PRODUCT_ID = "NaturalOnePredict";

	/**
	 * Returns "NaturalOnePredict" - which is the basis used internally to
	 * identify Natural Technologies Predict products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
