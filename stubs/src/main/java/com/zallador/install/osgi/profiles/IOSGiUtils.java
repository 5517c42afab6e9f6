/*
 * Stand-in for the install directory's OSGi profile helpers (outside code no registry serves).
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.tools.ToolException;

import java.util.List;

public interface IOSGiUtils {

    /**
     * @return the registered instances of the product, empty when it has none
     * @throws ToolException when the instance registry cannot be read
     */
    List<IProductInstance> getProductInstances(String product) throws ToolException;
}
