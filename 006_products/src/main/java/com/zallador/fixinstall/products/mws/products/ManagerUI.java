/*
 * Describes an MWS component that has a fixed version and no common lib install.
 */
package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

public class ManagerUI extends MWSProduct {

	@Override
	public String getId() {
		return "managerUI";
	}
	
	/**
	 * Replaces the null version inherited from MWSBaseProduct.
	 */
	@Override
	public String getVersion() {
		return "7.1.2";
	}
	
	@Override
	public boolean hasCommonLib() {
		return false;
	}
}
