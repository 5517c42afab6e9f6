/*
 * Bundle activator whose start and stop do nothing; both static accessors resolve this class's
 * bundle through FrameworkUtil on every call and return its context.
 */
package com.zallador.fixinstall.headless;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator implements BundleActivator {

  // The plug-in ID
  public static final String ID = "com.zallador.fixinstall.headless";

  public static BundleContext getContext() {
    return FrameworkUtil.getBundle(Activator.class).getBundleContext();
  }

  /**
   * Constructor.
   */
  public Activator() {
  }

  @Override
  public void start(BundleContext context) throws Exception {
    // bundle initialization
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // bundle stop
  }
  
  /**
   * Same lookup as getContext; under OSGi the context is null unless the bundle is starting,
   * active or stopping.
   */
  public static BundleContext getBundleContext() {
	  return FrameworkUtil.getBundle(Activator.class).getBundleContext();
  }

}
