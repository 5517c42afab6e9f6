/*
 * Integration Server product overriding only getId, which returns "EbXMLCore".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class EbXMLProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "EbXMLCore";
	}
}
