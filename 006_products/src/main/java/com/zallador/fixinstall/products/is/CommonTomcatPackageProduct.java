/*
 * Integration Server product whose only override makes getId return "STP".
 */
package com.zallador.fixinstall.products.is;

public class CommonTomcatPackageProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "STP";
	}
}
