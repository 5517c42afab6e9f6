/*
 * Integration Server product variant that changes only the id, to "integrationServerClearCase".
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerClearCaseProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerClearCase";
	}
}
