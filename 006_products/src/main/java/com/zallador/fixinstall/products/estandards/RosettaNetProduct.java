/*
 * Integration Server product with id "rosettaNet", keeping the is.panel panel and shutdownIS
 * action.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class RosettaNetProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "rosettaNet";
	}
}
