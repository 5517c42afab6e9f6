/*
 * Concrete Integration Server product with id "integrationServer"; many product classes here
 * extend it, overriding only getId.
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerProduct extends ISBaseProduct {

	@Override
	public String getId() {
		return "integrationServer";
	}
}
