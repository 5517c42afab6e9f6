/*
 * Product extending ISBaseProduct directly, whose only override is the id "PIECore".
 */
package com.zallador.fixinstall.products.is;

public class IntegrationServerPIECoreProduct extends ISBaseProduct {

	@Override
	public String getId() {
		return "PIECore";
	}
}
