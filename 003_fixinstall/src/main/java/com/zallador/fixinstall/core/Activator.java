package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.FixApplicationProvider;
import com.zallador.fixinstall.framework.IFixApplicationProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Registers the fix application provider when the bundle starts.
 */
public class Activator implements BundleActivator {

    // The plug-in ID
    public static final String	       ID		       = "com.zallador.fixinstall.core";

    /**
     * Returns the bundle context of this plug-in.
     */
    public static BundleContext getContext() {
	// Reads the context from the bundle that loaded this class rather than from a stored field.
	return FrameworkUtil.getBundle(Activator.class).getBundleContext();
    }

    public Activator() {
    }

    public void start(BundleContext bundleContext) throws Exception {
	// Registered under the interface name with no properties, so lookups must use
	// IFixApplicationProvider's class name.
	getContext().registerService(IFixApplicationProvider.class.getName(), new FixApplicationProvider(), null);
    }

    public void stop(BundleContext bundleContext) throws Exception {
	// Nothing here
    }
}
