package com.zallador.fixinstall.products.microgateway;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class MicroGatewayProduct extends IntegrationServerProduct {

	/**
	 * Short id for this product, exposed as a constant so callers can compare against it directly.
	 */
	public static final String ID = "YAM";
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
