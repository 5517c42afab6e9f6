/*
 * Integration Server product identified as "wmchem"; panel and shutdown action are inherited.
 */
package com.zallador.fixinstall.products.estandards;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class ChemProduct extends IntegrationServerProduct {

	@Override
	public String getId() {
		return "wmchem";
	}
}
