/*
 * IS base product that fixes both its id and its version, replacing what the parent would return.
 */
package com.zallador.fixinstall.products.wmcsp;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class WmCSPProduct extends ISBaseProduct {
    /**
     * Package-private constant, so same-package code can read the id without an instance.
     */
    final static String ID = "cspPlatformSupport";
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getVersion() {
    	return ""; // no version is reported for this product
    }
}
