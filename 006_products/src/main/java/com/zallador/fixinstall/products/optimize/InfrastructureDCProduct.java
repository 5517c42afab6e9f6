/*
 * Identifies the InfrastructureDC product and names osgiShutdown as its shutdown action,
 * inheriting everything else from SimpleProduct.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.products.SimpleProduct;

public class InfrastructureDCProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "InfrastructureDC";
	}


	@Override
	public String getShutdownAction() {
		return "osgiShutdown";
	}

	
}
