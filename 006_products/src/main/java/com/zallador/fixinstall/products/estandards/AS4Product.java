/*
 * Integration Server product whose sole override makes getId return "AS4Core".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class AS4Product extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "AS4Core";
	}
}
