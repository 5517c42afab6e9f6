/*
 * MWSBaseProduct subclass, not an ISBaseProduct, that overrides only the id
 * "integrationServerPortal".
 */
package com.zallador.fixinstall.products.is;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class IntegrationServerPortalProduct extends MWSBaseProduct {
	
	@Override
	public String getId() {
		return "integrationServerPortal";
	}
}
