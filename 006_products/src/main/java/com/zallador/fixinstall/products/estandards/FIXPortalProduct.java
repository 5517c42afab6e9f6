/*
 * MWSBaseProduct subclass whose only override is the id "WmFIXMWS"; the rest is inherited.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class FIXPortalProduct extends MWSBaseProduct {
	
	@Override
	public String getId() {
		return "WmFIXMWS";
	}
}
