/*
 * Integration Server product reporting id "ach610"; every other value comes from
 * IntegrationServerProduct.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class ACHProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "ach610";
	}

}
