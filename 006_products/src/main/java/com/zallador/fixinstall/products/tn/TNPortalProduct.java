/*
 * Product type that reuses the MWS base product behavior and overrides only its id.
 */
package com.zallador.fixinstall.products.tn;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class TNPortalProduct extends MWSBaseProduct {
	
	@Override
	public String getId() {
		return "TNPortal";
	}

	
	
}
