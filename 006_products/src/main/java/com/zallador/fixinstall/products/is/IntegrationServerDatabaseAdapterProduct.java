/*
 * Integration Server product identified as "integrationServerDatabaseAdapter"; everything else
 * inherited.
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerDatabaseAdapterProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerDatabaseAdapter";
	}
}
