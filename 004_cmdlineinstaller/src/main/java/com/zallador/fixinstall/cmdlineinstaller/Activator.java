/*
 * Bundle activator for the command-line installer plug-in. It keeps no state, and both static
 * accessors look up this bundle's context through FrameworkUtil on every call, so they do not
 * depend on start storing anything.
 */
package com.zallador.fixinstall.cmdlineinstaller;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class Activator implements BundleActivator {

    public static final String ID = "com.zallador.fixinstall.cmdlineinstaller"; //$NON-NLS-1$

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }

    public static BundleContext getContext() {
        return FrameworkUtil.getBundle(Activator.class).getBundleContext();
    }

    public static BundleContext getBundleContext() {
        return FrameworkUtil.getBundle(Activator.class).getBundleContext();
    }

}
