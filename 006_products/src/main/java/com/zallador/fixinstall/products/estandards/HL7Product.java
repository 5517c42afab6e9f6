/*
 * Integration Server product variant that changes only the id, to "WmHL7".
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class HL7Product extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmHL7";
	}
}
