/*
 * Integration Server product whose sole override is the id "integrationServerVSS".
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerVSSProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerVSS";
	}

}
