/*
 * Integration Server product variant that changes only the id, to "EDICore90".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class EDI90Product extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "EDICore90";
	}
}
