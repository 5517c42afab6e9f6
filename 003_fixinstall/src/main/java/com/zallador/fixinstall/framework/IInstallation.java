/*
 * Target installation with a base directory, installed and fix-applicable products looked up by
 * id, per-product properties, and reads of Windows registry values.
 */
package com.zallador.fixinstall.framework;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

public interface IInstallation {

    File getBaseDirectory();

    Collection<IInstalledProduct> getAllInstalledProducts();

    IInstalledProduct getInstalledProduct(String id);

    Collection<IFixProduct> getAllFixProducts();

    IFixProduct getFixProduct(String id);

    Properties getProductProps(String id);

    /**
     * Reads the value named key under the given registryKey.
     */
    String getWinRegistryValue(String registryKey, String key);
}
