/*
 * Extends the IS base product and overrides nothing but the id it reports.
 */
package com.zallador.fixinstall.products.wep;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class WEPCommonProduct extends ISBaseProduct {
	
	@Override
	public String getId() {
		return "WEPCommon";
	}
}
