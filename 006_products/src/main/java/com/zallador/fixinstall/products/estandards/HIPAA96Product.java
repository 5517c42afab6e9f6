/*
 * Integration Server product reporting "WmHIPAA" as its id, otherwise as its parent.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class HIPAA96Product extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "WmHIPAA";
	}

}
