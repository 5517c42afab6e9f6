package com.zallador.fixinstall.products.deployer;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

/**
 * Deployer product.
 */
public class DeployerProduct extends IntegrationServerProduct {
	/**
	 * Returns "Deployer" - which is the basis used internally to identify
	 * Deployer products.
	 */
	@Override
	public String getId() {
		// Only the id differs from IntegrationServerProduct, so Deployer inherits its shutdown,
		// startup and panel behaviour.
		return "Deployer";
	}
}
