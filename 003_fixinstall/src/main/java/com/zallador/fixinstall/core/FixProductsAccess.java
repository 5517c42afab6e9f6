/*
 * Loads the product implementations contributed to the fixProducts extension point once and looks
 * them up by id and version. The single instance is built on the first getInstance call. Its
 * constructor reads the registry, instantiates the class of each valid product element and stores
 * it under id_version, or under the id alone when the version is empty. get then resolves a
 * request through a chain of fallback keys.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;

import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.RegistryFactory;

public final class FixProductsAccess
{
    private final static IFixLogger logger = LoggerFactory.getLogger(FixProductsAccess.class);
    private static final String ERROR_IN_GET = "Error in get";
    /**
     * Filled only while the constructor runs; a later product with the same key replaces the
     * earlier one.
     */
    HashMap<String, IFixProduct> products = new HashMap<String, IFixProduct>();
    private static FixProductsAccess instance;
    
    // Guard against mt access in creating the instance
    public static synchronized FixProductsAccess getInstance()
    {
        if (instance == null)
        {
            instance = new FixProductsAccess();
        }
        return instance;
    }
    
    private FixProductsAccess()
    {
        loadProductExtensions();
    }
    
    private void loadProductExtensions()
    {
        IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint("com.zallador.fixinstall.core", "fixProducts");
        IExtension[] extensions = point.getExtensions();
        for (IExtension extension : extensions)
        {
            try
            {
                IConfigurationElement[] elements = extension.getConfigurationElements();
                for (IConfigurationElement element : elements)
                {
                    IConfigurationElement actionElement = element;
                    if (actionElement.getName().equals("product") && actionElement.isValid())
                    {
                        getProductClasses(actionElement);
                    }
                }
            }
            catch (InvalidRegistryObjectException e)
            {
                logger.error(ERROR_IN_GET, e);
            }
        }
    }
    
    private void getProductClasses(IConfigurationElement actionElement)
    {
        try
        {
            // The registry instantiates the class attribute; a failure here is logged and that
            // product is left out of the map.
            IFixProduct product = (IFixProduct) actionElement.createExecutableExtension("class");
            String key;
            if (product.getVersion() != null && !product.getVersion().isEmpty())
            {
                key = product.getId() + '_' + product.getVersion();
            }
            else
            {
                key = product.getId();
            }
            products.put(key, product);
        }
        catch (CoreException ex)
        {
            logger.error(ERROR_IN_GET, ex);
        }
    }
    
    /**
     * Tries id_version, then id, then version alone, and returns null if none match; for id "p"
     * and version "1" the keys are p_1, p and 1. A product registered with an empty version is
     * therefore found by its id.
     */
    public IFixProduct get(String id, String version)
    {
        IFixProduct ret = null;
        String key = id + '_' + version;
        ret = products.get(key);
        if (ret == null)
        {
            key = id;
        }
        ret = products.get(key);
        if (ret == null)
        {
            key = version;
        }
        ret = products.get(key);
        return ret;
    }
    
}
