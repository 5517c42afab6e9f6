/*
 * Product identified as WSSCore that uses the same osgiShutdown action as OSGiProduct.
 */
package com.zallador.fixinstall.products.osgi.products;

import com.zallador.fixinstall.products.SimpleProduct;

public class WSSCoreProduct extends SimpleProduct {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "WSSCore";
    }

    @Override
    public String getShutdownAction()
    {
        return "osgiShutdown";
    }
}
