/*
 * OSGi bundle activator whose start and stop do nothing. The static getContext and
 * getBundleContext are identical: on each call they look up this bundle's context through
 * FrameworkUtil instead of keeping the one that start receives.
 */
package com.zallador.fixinstall.application;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Activator for the fixinstall framework
 */
public class Activator implements BundleActivator {
    
    public static BundleContext getContext(){
    	return FrameworkUtil.getBundle(Activator.class).getBundleContext();
    }
    
    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
    
    public static BundleContext getBundleContext() {
        return FrameworkUtil.getBundle(Activator.class).getBundleContext();
    }

}
