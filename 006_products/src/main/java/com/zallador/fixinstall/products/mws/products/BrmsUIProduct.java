/*
 * Describes the brmsui component as an MWS product that shuts down with MWS.
 */
package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

public class BrmsUIProduct extends MWSProduct{

	private static final String BUSINESS_RULES_RMC_PRODUCT_NAME = "brmsui";
		
	/**
	 * Turns off the common lib install that MWSProduct enables by default.
	 */
	@Override
	public boolean hasCommonLib() {
		return false;
	}

	@Override
	public String getId() {
		return BUSINESS_RULES_RMC_PRODUCT_NAME;
	}

}
