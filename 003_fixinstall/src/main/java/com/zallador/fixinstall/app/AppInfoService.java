/*
 * Works out the installed version once, when the object is built. It gets the p2 provisioning
 * agent from the bundle context and reads its "self" profile. If that profile exists, the version
 * comes from the installed patch feature group, or from the base feature group when no patch is
 * installed. Otherwise runFromIDE is set and the bundle's own version is used.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.Set;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Provides the installed SUM version
 * 
 */
public class AppInfoService implements IUsPropertiesConstants {

	String version;
	BundleContext bundleContext;
	Bundle bundle = null;
	private static IFixLogger logger = LoggerFactory.getLogger(AppInfoService.class);
	boolean runFromIDE;
	EquinoxUtils exU = new EquinoxUtils();

	public AppInfoService() {
		initialize();
	}

	private void initialize() {
		logger.debug("->initialize");

		ServiceReference serviceRef = Activator.getContext().getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) Activator.getContext().getService(serviceRef);

		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// A null result here selects the fallback branch below, where the version comes from the
		// bundle rather than from profile contents.
		IProfile selfProfile = profileRegistry.getProfile("self");

		bundleContext = Activator.getContext();
		bundle = bundleContext.getBundle();

		if (selfProfile != null) {

			version = retrieveVersion(selfProfile);
			runFromIDE = false;

		} else {
			// this is the scenario when SUM is running from IDE
			runFromIDE = true;
			version = bundle.getVersion().toString();
		}

		logger.debug("<-initialize");
	}

	/**
	 * @return the installed patch feature version, or the feature version if no patch is installed
	 */
	private String retrieveVersion(IProfile selfProfile) {
		String version = null;
		// The patch feature group is checked first, so an installed patch's version takes
		// precedence over the base feature's version.
		version = getInstalledSUMVersion(selfProfile, "com.zallador.fixinstall.feature.patch.feature.group");
		if (version != null) {
			return (version);
		}

		// Returns null when neither group is installed, which leaves getVersion returning null.
		return (getInstalledSUMVersion(selfProfile, "com.zallador.fixinstall.feature.feature.group"));

	}

	/*
	 * Gets the version from Self Profile
	 */
	private String getInstalledSUMVersion(IProfile selfProfile, String idName) {

		logger.debug("->getInstalledSUMVersion");

		Set<IInstallableUnit> currentInstalledSUMGroup = exU.getInstalledSelfUpdates(selfProfile,
			idName);

		// Only the first unit in the set's iteration order is used. An empty set yields null, so
		// the caller can fall back to the next feature group.
		IInstallableUnit repoIUSum = (currentInstalledSUMGroup.iterator().hasNext() ? currentInstalledSUMGroup.iterator().next()
			: null);

		logger.debug("<-getInstalledSUMVersion");

		String returnVal = null;

		if (repoIUSum != null) {
			returnVal = repoIUSum.getVersion().toString();
		}

		return (returnVal);
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the runFromIDE
	 */
	public boolean isRunFromIDE() {
		return runFromIDE;
	}
}
