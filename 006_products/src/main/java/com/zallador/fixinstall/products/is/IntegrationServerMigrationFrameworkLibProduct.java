/*
 * Product built directly on ISBaseProduct, supplying only the id
 * "integrationServerMigrationFrameworkLib".
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerMigrationFrameworkLibProduct extends ISBaseProduct {

	@Override
	public String getId() {
		return "integrationServerMigrationFrameworkLib";
	}
}
