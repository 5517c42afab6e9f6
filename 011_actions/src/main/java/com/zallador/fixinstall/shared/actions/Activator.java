package com.zallador.fixinstall.shared.actions;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	// The plug-in ID
	public static final String ID = "com.zallador.fixinstall.shared.actions"; //$NON-NLS-1$

	/**
	 * Start and stop do nothing; the context is read from the bundle on each request instead of
	 * being kept.
	 */
	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Reads the context from the bundle that loaded this class; null while the bundle is not
	 * started.
	 */
	public static BundleContext getContext() {
		return FrameworkUtil.getBundle(Activator.class).getBundleContext();
	}

	/**
	 * Same result as getContext, including null while the bundle is not started.
	 */
	public static BundleContext getBundleContext() {
		return getContext();
	}
}
