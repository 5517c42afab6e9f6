/*
 * Runtime IS product whose identifier, PLS_IS, is the constant inherited from AppPlatformProduct.
 */
package com.zallador.fixinstall.products.pls.products;

public class AppPlatformRuntimeISProduct extends AppPlatformProduct
{
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return SERVER_RUNTIME_IS_PRODUCT_ID;
    }
    
}
