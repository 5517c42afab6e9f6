/*
 * Integration Server product identified as "WmFIX"; other values are inherited unchanged.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class FIXProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmFIX";
	}

}
