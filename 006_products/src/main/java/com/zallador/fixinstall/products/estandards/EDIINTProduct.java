/*
 * Integration Server product reporting "EDIINT" as its id, otherwise unchanged.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class EDIINTProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "EDIINT";
	}
}
