/*
 * Runtime core product whose identifier, PLSCore, comes from the constant inherited from
 * AppPlatformProduct.
 */
package com.zallador.fixinstall.products.pls.products;

public class AppPlatformRuntimeCoreProduct extends AppPlatformProduct
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return SERVER_RUNTIME_CORE_PRODUCT_ID;
    }
}
