/*
 * Product type that inherits all Integration Server product behavior and changes only the id it
 * reports.
 */
package com.zallador.fixinstall.products.rules;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class BrmsPackageProduct extends IntegrationServerProduct {
	private static final String BUSINESS_RULES_RUNTIME_PRODUCT_NAME = "brmspackage";
	
	public BrmsPackageProduct() {
		super();
	}

	@Override
	public String getId() {
		// The lowercase constant replaces whatever id the parent class would return.
		return BUSINESS_RULES_RUNTIME_PRODUCT_NAME;
	}
}
