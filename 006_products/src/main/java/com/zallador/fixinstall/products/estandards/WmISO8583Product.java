/*
 * Integration Server product identified as "WmISO8583"; other values come from its parent.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class WmISO8583Product extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmISO8583";
	}
}
