/*
 * Integration Server product variant that changes only the id, to "integrationServerWmPKI".
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerWmPKIProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerWmPKI";
	}
}
