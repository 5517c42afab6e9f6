/*
 * Integration Server product whose id is "EDICore"; everything else comes from its parent.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class EDIProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "EDICore";
	}
}
