package com.zallador.fixinstall.products.businessconsole;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * Defines an BusinessConsole product to be installed.
 */
public class BusinessConsoleRuntime extends MWSProduct {

	public String getId() {
		return "SBPRuntime";
	}
	
	/**
	 * Reports that the runtime has a common lib, as the portal does.
	 */
	@Override
	public boolean hasCommonLib()
	{
		return true;
	}
}
