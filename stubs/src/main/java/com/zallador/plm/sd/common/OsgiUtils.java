/*
 * Stand-in for the platform manager's OSGi helpers (outside code no registry serves).
 */
package com.zallador.plm.sd.common;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;

public final class OsgiUtils {

    private OsgiUtils() {
    }

    /**
     * @return the configuration admin service seen from the bundle that loaded the class, null
     *         outside OSGi or when no such service is registered
     */
    public static ConfigurationAdmin getConfigurationAdmin(Class<?> clazz) {
        Bundle bundle = FrameworkUtil.getBundle(clazz);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return null;
        }
        ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
        return reference == null ? null : context.getService(reference);
    }
}
