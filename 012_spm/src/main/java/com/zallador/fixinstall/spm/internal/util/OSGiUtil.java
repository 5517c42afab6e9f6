package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.SSLContextManager;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class OSGiUtil {
	private static final Logger logger = LoggerFactory.getLogger(OSGiUtil.class);
	
	private static final String SERVICE_PID = "service.pid";
	private static final String ALIAS_PROP = "alias";
	
	/**
	 * Returns the first configuration whose alias equals the suffix, ignoring case, or null if
	 * none matches or the input is null or empty.
	 */
	public static Dictionary<String, Object> getOsgiConfigurationProps(Configuration[] confs,
																	   String configurationFileSuffix) {
		if (confs == null || confs.length == 0 || configurationFileSuffix == null) {
			return null;
		}

		for (Configuration conf : confs) {
			Dictionary<String, Object> properties = conf.getProperties();
			// match on alias
			if (configurationFileSuffix.equalsIgnoreCase((String) properties.get(ALIAS_PROP))) {
				return properties;
			}
		}
		return null;
	}
	
	/**
	 * Matches every pid that starts with confIdPrefix. The result is null when config admin is
	 * unavailable, the filter is invalid, or nothing matches.
	 */
	public static Configuration[] getOsgiDynamicConfigurations(String confIdPrefix) throws IOException {
		ConfigurationAdmin ca = getConfigurationAdmin(SSLContextManager.class);
		Configuration[] confs = null;

		if (ca != null) {
			try {
				confs = ca.listConfigurations("(" + SERVICE_PID + "=" + confIdPrefix + "*)");
			} catch (InvalidSyntaxException e) {
				logger.warn("SPM default keystore cannot be found!\n" + e.getMessage(), e);
			}
		}
		return confs;
	}
	
	/**
	* Gets an instance of a specified service.
	* @param bundleContextClass the class around which an instance is requested
	* @param serviceInstanceClass the class of the service required
	* @param <T> the service type
	* @return instance of the service or null if the instance is not obtainable
	*/
	public static <T> T getServiceInstance(Class<?> bundleContextClass, Class<T> serviceInstanceClass) {
		BundleContext bc = getBundleContextForClass(bundleContextClass);
		if (bc == null) {
			return null;
		}

		ServiceReference<T> serviceReference = bc.getServiceReference(serviceInstanceClass);
		if (serviceReference == null) {
			return null;
		}

		// The service is obtained without a matching ungetService.
		return bc.getService(serviceReference);
	}
	
	/**
	* Gets the configuration admin service instance.
	* @param bundleContextClass the class around which an instance is requested
	* @return configuration admin class instance
	*/
	public static ConfigurationAdmin getConfigurationAdmin(Class<?> bundleContextClass) {
		return getServiceInstance(bundleContextClass, ConfigurationAdmin.class);
	}

	/**
	* Gets the bundle context for a particular class.
	* @param clazz the class for which the {@link BundleContext} is requested
	* @return the bundle context or null
	*/
	public static BundleContext getBundleContextForClass(Class<?> clazz) {
		Bundle bundle = FrameworkUtil.getBundle(clazz);
		// getBundle returns null for classes that were not loaded by a bundle.
		return bundle != null ? bundle.getBundleContext() : null;
	}
}
