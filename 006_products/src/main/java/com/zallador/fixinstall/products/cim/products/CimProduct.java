package com.zallador.fixinstall.products.cim.products;

import com.zallador.fixinstall.products.SimpleProduct;

/**
 * Defines a Cim product to be installed.
 * 
 * 
 */
public class CimProduct extends SimpleProduct {


    /**
	 * Returns the id for the Cim product.
	 * @return "CIM"
	 */
	@Override
    public String getId() {
		return "CIM";
	}

    /**
     * The stop action is a fixed name here, with no per-platform bin path as in the APX server.
     */
    @Override
    public String getShutdownAction() {
        return "shutdownCim";
    }

    @Override
    public String getRuntimeServerName() {
        return "System Management Hub";
    }

}
