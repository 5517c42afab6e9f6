/*
 * Product with id "TAI" built directly on ISBaseProduct, so it uses is.panel and shutdownIS.
 */
package com.zallador.fixinstall.products.ins;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class TAIProduct extends ISBaseProduct {

	@Override
	public String getId() {
		return "TAI";
	}
}
