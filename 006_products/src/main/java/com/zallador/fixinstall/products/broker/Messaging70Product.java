package com.zallador.fixinstall.products.broker;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

/**
 * Defines a Messaging70 product to be installed.
 */
public class Messaging70Product extends MWSBaseProduct {


	/**
	 * Only the id differs from the inherited MWS base behaviour.
	 */
	public String getId() 
	{
		return "Messaging70";
	}
}
