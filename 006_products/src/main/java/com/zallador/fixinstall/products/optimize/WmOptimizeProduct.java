/*
 * Identifies the wmOptimize product and inherits all other behavior from ISBaseProduct.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class WmOptimizeProduct extends ISBaseProduct{

	@Override
	public String getId() {
		return "wmOptimize";
	}


}
