/*
 * Integration Server product reporting "RNIF20TRP" as its id, otherwise unchanged.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class RNIF20TRPProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "RNIF20TRP";
	}

}
