package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

/**
 * Extends MWSBaseProduct directly; only the runtime id is supplied here.
 */
public class TaskEngineProduct extends MWSBaseProduct {
	/**
	 * Returns the short id associated with the part of the product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	public String getId() {
		return "TaskEngineRuntime";
	}
}
