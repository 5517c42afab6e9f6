/*
 * Integration Server product with id "WmHIPAALink", inheriting all other values.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class HiPAAProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmHIPAALink";
	}
}
