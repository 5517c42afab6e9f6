/*
 * SimpleProduct subclass with id "presto" that overrides the shutdown action with
 * "shutdownPresto", keeping other inherited values.
 */
package com.zallador.fixinstall.products.ibo.presto;

import com.zallador.fixinstall.products.SimpleProduct;

public class PrestoProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "presto";
	}

	@Override
	public String getShutdownAction() {
		return "shutdownPresto";
	}

}
