/*
 * Takes every Integration Server product behaviour unchanged and reports only its own short id.
 */
package com.zallador.fixinstall.products.ljpDeployer;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class LJPDeployerProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "LJPDeployer";
	}

}
