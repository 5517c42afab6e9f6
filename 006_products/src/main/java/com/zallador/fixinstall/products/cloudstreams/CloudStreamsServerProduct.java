package com.zallador.fixinstall.products.cloudstreams;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

/**
 * Defines a Cloudstreams Server product to be installed.
 * This class extends IntegrationServerProduct to reuse IS logic for wst.
 * 
 *
 */
public class CloudStreamsServerProduct extends IntegrationServerProduct {

	/**
	 * returns the id for the CloudStreams server product.
	 * @return "wst"
	 */
	@Override
	public String getId() {
		return "wst";
	}
}
