/*
 * Product identified as WSSWebApp that, like OSGiProduct and WSSCoreProduct, names osgiShutdown as
 * its shutdown action.
 */
package com.zallador.fixinstall.products.osgi.products;

import com.zallador.fixinstall.products.SimpleProduct;

public class WSSWebAppProduct extends SimpleProduct {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "WSSWebApp";
    }

    @Override
    public String getShutdownAction()
    {
        return "osgiShutdown";
    }
}
