/*
 * Abstract parent that adds no behaviour to SimpleProduct. It only collects the platform product
 * ID strings, so its subclasses can return a shared constant from getId.
 */
package com.zallador.fixinstall.products.pls.products;

import com.zallador.fixinstall.products.SimpleProduct;

/**
 * Base class for the platform products, holding their product IDs.
 * 
 */
public abstract class AppPlatformProduct extends SimpleProduct
{
    /**
     * Returned by AppPlatformRuntimeCoreProduct.getId.
     */
    public static final String SERVER_RUNTIME_CORE_PRODUCT_ID = "PLSCore";

    public static final String SERVER_RUNTIME_IS_PRODUCT_ID = "PLS_IS";
    
    public static final String SPM_PRODUCT_ID = "PLSspm";

    public static final String DESIGNER_CORE_PRODUCT_ID = "PLDCoreBundles";
    
    public static final String DESIGNER_IS_PRODUCT_ID = "PLDISBundles";
    
}
