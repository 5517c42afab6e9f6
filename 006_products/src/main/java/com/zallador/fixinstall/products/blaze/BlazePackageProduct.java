/*
 * Supplies the id BlazePackage; everything else is inherited from ISBaseProduct.
 */
package com.zallador.fixinstall.products.blaze;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class BlazePackageProduct extends ISBaseProduct {

	public String getId() {
		return "BlazePackage";
	}

}
