/*
 * Integration Server product whose id is "rnPIPTools_new"; panel, shutdown and server name are
 * inherited.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class RosettaNetPIPProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "rnPIPTools_new";
	}
}
