/*
 * Supplies the id BlazeRMA; everything else is inherited from MWSBaseProduct.
 */
package com.zallador.fixinstall.products.blaze;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class BlazeRMAProduct extends MWSBaseProduct {

	public String getId() {
		return "BlazeRMA";
	}
}
