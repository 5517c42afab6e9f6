/*
 * SimpleProduct subclass with id "IAF" that supplies its own shutdown action name and runtime
 * server name string.
 */
package com.zallador.fixinstall.products.iaf.products;

import com.zallador.fixinstall.products.SimpleProduct;

public class IAFProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "IAF";
	}
	
	@Override
	public String getShutdownAction() {
		return "StopIAFServices";
	}

	@Override
	public String getRuntimeServerName() {
		return "Integrated Authentication Framework";
	}
}
