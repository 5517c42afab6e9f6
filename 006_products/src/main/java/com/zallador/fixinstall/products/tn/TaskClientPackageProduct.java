/*
 * Product type built on the IS base product, with only its id overridden.
 */
package com.zallador.fixinstall.products.tn;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class TaskClientPackageProduct extends ISBaseProduct {
	
	@Override
	public String getId() {
		return "TaskClientPackage";
	}

}
