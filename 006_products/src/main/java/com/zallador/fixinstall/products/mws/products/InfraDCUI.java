/*
 * Behaves like MWSProduct apart from its id and the common lib.
 */
package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSProduct;

/**
 * infraDC UI properties
 *
 */
public class InfraDCUI extends MWSProduct {

    public String getId() {
    	return "infraDCUI";
    }

    public boolean hasCommonLib() {
    	return false;
    }
}
