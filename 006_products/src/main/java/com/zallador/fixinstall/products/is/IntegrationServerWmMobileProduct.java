/*
 * Integration Server product identified as "integrationServerWmMobile"; other values inherited.
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerWmMobileProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerWmMobile";
	}
}
