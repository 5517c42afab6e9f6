package com.zallador.fixinstall.products.monitor;

import com.zallador.fixinstall.products.is.ISBaseProduct;

/**
 * Inherits all install behaviour from ISBaseProduct; the id keeps its lower-case first letter as
 * written.
 */
public class MonitorSharedUIProduct extends ISBaseProduct {

	/**
	 * Returns the short id associated with the part of the product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "monitorSharedUI";
	}

}
