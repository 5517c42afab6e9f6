/*
 * SimpleProduct subclass with id "VAN" whose shutdown action is "shutdownVAN"; other values are
 * inherited.
 */
package com.zallador.fixinstall.products.ibo.van;

import com.zallador.fixinstall.products.SimpleProduct;

public class VANProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "VAN";
	}

	@Override
	public String getShutdownAction() {
		return "shutdownVAN";
	}

}
