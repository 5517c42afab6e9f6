package com.zallador.fixinstall.products.broker;

import com.zallador.fixinstall.products.SimpleProduct;

/**
 * Defines a Broker product to be installed.
 */
public class BrokerProduct extends SimpleProduct {

	/**
	 * The id is a mutable package-private field rather than a literal, so same-package code can
	 * change what getId returns.
	 */
	String id = "Broker"; 
	
	@Override
	public String getId() {
		return id;
	}
	
	
	@Override
	public String getRuntimeServerName() 
	{
		return "Broker";
	}
	
}
