/*
 * Integration Server product whose only override is the id "1sync".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class ONESYNCProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "1sync";
	}
}
