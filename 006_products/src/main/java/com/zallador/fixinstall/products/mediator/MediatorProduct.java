package com.zallador.fixinstall.products.mediator;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class MediatorProduct extends IntegrationServerProduct {
	/**
	 * Short id returned by getId; public so other code can match this product without an instance.
	 */
	public static final String ID = "mediator";
	/**
	 * Returns the short id associated with the part of the product 
	 * that is presently being installed.
	 *  
	 * @return The short id for this product.
	 */
	@Override
	public String getId() {
		return ID;
	}

}
