/*
 * Integration Server product whose getId returns "WmHIPAACodeSource"; shutdown and panel values
 * are inherited.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class HIPAACodeSourceProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmHIPAACodeSource";
	}

}
