/*
 * Keeps the MWS defaults from MWSProduct but reports id centralConfiguratorUI and installs no
 * common lib.
 */
package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

public class CentralConfigUI extends MWSProduct {

	@Override
	public String getId() {
		return "centralConfiguratorUI";
	}
	
	@Override
	public boolean hasCommonLib() {
		return false;
	}
}
