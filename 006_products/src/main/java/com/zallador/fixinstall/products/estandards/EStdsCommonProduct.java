/*
 * Integration Server product with id "estdsCommon"; it keeps the is.panel panel and shutdownIS
 * action.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class EStdsCommonProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "estdsCommon";
	}
}
