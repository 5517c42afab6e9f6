/*
 * Exposes this bundle's OSGi context through two static lookups that ask FrameworkUtil for the
 * bundle holding this class; start and stop do nothing.
 */
package com.zallador.fixinstall.products;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class Activator implements BundleActivator
{
	public static final String ID = "com.zallador.fixinstall.products";
  
	static BundleContext getContext()
	{
		// Nothing is cached, so each call does a fresh lookup, and getBundleContext gives the same
		// result.
		return FrameworkUtil.getBundle(Activator.class).getBundleContext();
	}
	
	public void start(BundleContext bundleContext) throws Exception
	{
	}

	public void stop(BundleContext bundleContext) throws Exception
	{
	}
	
	public static BundleContext getBundleContext()
	{
	  return FrameworkUtil.getBundle(Activator.class).getBundleContext();
	}
}
