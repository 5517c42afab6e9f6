/*
 * Integration Server product identified as "RNIF11TRP"; everything else is inherited.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class RNIF11TRPProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "RNIF11TRP";
	}
}
