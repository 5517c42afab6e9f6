/*
 * Integration Server product reporting "integrationServerSubversion" as its id, all else
 * inherited.
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerSubversionProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerSubversion";
	}
}
