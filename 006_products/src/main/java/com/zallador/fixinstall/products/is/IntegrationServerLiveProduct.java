/*
 * Integration Server product whose id is "integrationServerLive", otherwise unchanged.
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerLiveProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "integrationServerLive";
	}
}
