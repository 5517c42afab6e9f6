/*
 * Integration Server product whose only override is the id "integrationAgent"; rest inherited.
 */
package com.zallador.fixinstall.products.integrationagent;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class IntegrationAgentProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationAgent";
	}	
}
