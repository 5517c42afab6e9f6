/*
 * Integration Server product overriding only getId, which returns "SWIFT".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class SwiftProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "SWIFT";
	}

}
