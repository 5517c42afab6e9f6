/*
 * Integration Server product for the id "integrationAgentDatabaseScripts"; only getId is
 * overridden, other values inherited.
 */
package com.zallador.fixinstall.products.integrationagent;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class IntegrationAgentDatabaseScriptsProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationAgentDatabaseScripts";
	}	
}
