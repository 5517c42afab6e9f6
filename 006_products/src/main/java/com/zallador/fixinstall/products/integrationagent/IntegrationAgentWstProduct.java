/*
 * Integration Server product reporting "integrationAgentWst" as its id; panel and shutdown action
 * are inherited.
 */
package com.zallador.fixinstall.products.integrationagent;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class IntegrationAgentWstProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationAgentWst";
	}	
}
