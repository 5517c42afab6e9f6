package com.zallador.fixinstall.products.businessconsole;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * Defines an BusinessConsole product to be installed.
 */
public class BusinessConsolePortal extends MWSProduct {

	public String getId() {
		return "SBPPortal";
	}
	
	/**
	 * Reports that the portal has a common lib, overriding the base class answer.
	 */
	@Override
	public boolean hasCommonLib()
	{
		return true;
	}
}
