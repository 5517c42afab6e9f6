package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixProxyData;
import com.zallador.fixinstall.spm.api.ProxyUtil;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.api.repo.FixRepoHost;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.OsgiUtils;
import com.zallador.plm.sd.security.SSLContextManager;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
* Launcher parameters builder with defaulting according to the util instance method. 
* This utility is a builder-like matching the parameters with start of SUM Launcher. 
* 
* <p>Parameters are defaulted according to the situation: 
* 
* @see #getParameters()
* 
*/
public class LauncherParameterConstruct {
	private static final Logger logger = LoggerFactory.getLogger(LauncherParameterConstruct.class);

	private FixRepoDesc remoteDesc;
	private boolean isBootstrap;

	private LauncherParameterConstruct() {
	}

	/**
	 * @param remoteDesc
	 *            the location description 
	 * @param platform
	 *            not used
	 * @return a non-bootstrap instance for the given location
	 */
	public static LauncherParameterConstruct getInstance(FixRepoDesc remoteDesc, String platform) {
		// The platform argument is ignored; the instance is always non-bootstrap.
		return getInstance(remoteDesc, false);
	}
	
	public static LauncherParameterConstruct getInstance(FixRepoDesc remoteDesc, boolean isBootstrap) {
		// A null location is rejected here, which lets the later methods use remoteDesc without
		// checks.
		BaseUtil.notNull(remoteDesc, "source cannot be null");

		LauncherParameterConstruct instance = new LauncherParameterConstruct();
		instance.isBootstrap = isBootstrap;
		instance.remoteDesc = remoteDesc;

		return instance;
	}

	/**
	 * Constructs the list of the parameters to be passed to the command line Launcher.
	 * 
	 * @return list with the "-xxx" paramaters of the launcher being properly defaulted
	 * according to the location {@link FixRepoDesc.FixRepoType type}
	 */
	public List<String> getParameters() {
		return getLauncherSourceInstall(this.remoteDesc);
	}

	/**
	 * Retrieves Launcher parameter from properties used by SPM
	 * if some of the parameters are missing it uses the defaults
	 * provided by {@link ProxyUtil}.
	 * @return proxy data for launcher
	 */
	public static String getProxyParameters(FixProxyData fixProxyData) {
		if (fixProxyData != null) {
			String protocol = fixProxyData.getProtocol();
			// The check uses the protocol read before it was changed, so the socks test below
			// still sees the original value.
			if (protocol.equalsIgnoreCase("http")) {
				// the SUM launcher is given HTTPS instead of HTTP
				fixProxyData.setProtocol("HTTPS");
				logger.info("Switching from HTTP to HTTPS protocol when using proxy and SUM launcher.");
			}
			String nonProxyHosts = fixProxyData.getNonProxyHosts();
			// The OSGi lookup uses the protocol as it is now, so a proxy that started as http is
			// looked up under the https pid.
			if (!protocol.equalsIgnoreCase("socks") && (nonProxyHosts == null || nonProxyHosts.isEmpty())) {
				loadNonProxyHosts(fixProxyData);
			}
			logger.info("Using " + fixProxyData);
		}
		ProxyUtil proxyUtil = ProxyUtil.getInstance(fixProxyData);
		Map<String, String> proxyData = proxyUtil.getHTTPProxyData();
		// SOCKS settings are used only when there are no HTTP settings.
		if (proxyData.isEmpty()) {
			proxyData = proxyUtil.getSOCKSProxyData();
		}

		// Each entry becomes -Dkey=value. The entries are sorted and joined with spaces, so the
		// output is the same from run to run.
		return proxyData.entrySet().stream()
				.map(entry -> String.format("-D%s=%s", entry.getKey(), entry.getValue()))
				.sorted()
				.collect(Collectors.joining(" "));
	}

	/**
	 * Retrieve the custom truststore parameter for the SUM Launcher.
	 * 
	 * @return custom truststore parameter for Launcher or empty if none is set
	 */
	public static String getCustomTruststorePath() {
		// An empty default means "no custom truststore". The empty value is returned as is so
		// callers can test for it.
		String customTrusstorePath = Settings.getCustomTruststore("");
		// only build the parameter when a custom truststore is set
		if (!"".equals(customTrusstorePath)) {
			customTrusstorePath = "-Djavax.net.ssl.trustStore=" + customTrusstorePath;
		}
		return customTrusstorePath;
	}
	
	/**
	 * Finds the Java truststore shipped with the installation.
	 * 
	 * @return the truststore path with forward slashes, or empty if it does not exist
	 */
	static String getDefaultJavaTruststore(File installDir) {
		final File defaultJavaTruststore = FileUtil.resolveFilePath(
				new File(installDir, "jvm/jvm/jre/lib/security/cacerts")); // NOSONAR
		// Backslashes are turned into forward slashes so the path reads the same on every OS.
		String SumJavaTruststore = defaultJavaTruststore.toString().replace('\\', '/');
		if (!defaultJavaTruststore.exists()) {
			logger.info(
					"Default trustore for installation at {} could not be found. Update Manager will use its own from java installation.",
					defaultJavaTruststore);
			SumJavaTruststore = "";
		} else {
			logger.debug("Trusstore for Update Manager will be set to {}", SumJavaTruststore);
		}

		return SumJavaTruststore;
	}

	/**
	 * Collect the installation location and other configuration parameters for using the Update Manager for
	 * install, e.g. when the repository is set offline.
	 *
	 * @param repoDesc
	 *            the repository or image to be used by the Update Manager as installation
	 *            location
	 * @return the parameters collected for setting the source for install product files
	 */
	List<String> getLauncherSourceInstall(FixRepoDesc repoDesc) {
		List<String> params = new ArrayList<String>();
		// EMPOWER casts repoDesc, while MIRROR and IMAGE read remoteDesc. Both are the same object
		// only when called from getParameters.
		switch (repoDesc.getRepoType()) {
		case EMPOWER:
			params.addAll(getInstallServerParameters((FixRepoDescRemote) repoDesc));
			break;
		case MIRROR:
			params.add("-installFromRepo");
			params.add(remoteDesc.getId().toString());
			params.addAll(getUserCredentialsParameters());
			break;
		case IMAGE:
			// Bootstrap mode uses the short option names, and the same applies to the credential
			// options below.
			params.add(isBootstrap ? "-i" : "-installFromImage");
			params.add(remoteDesc.getLocation().getAbsolutePath());
			break;
		default:
			throw new IllegalStateException("Repository type is unknown " + remoteDesc.getRepoType());
		}

		return params;
	}

	/**
	 * Retrieves the user name and password parameters if the {@link UserCredentials} selected is BASIC authentication.
	 * @return the list containing the parameter given via launcher command
	 */
	List<String> getUserCredentialsParameters() {
		// The cast assumes a remote location. It is only reached from the MIRROR case.
		FixRepoDescRemote fixRepoDescRemote = (FixRepoDescRemote) remoteDesc;
		List<String> userParamateres = new ArrayList<String>();
		UserCredentials uc = fixRepoDescRemote.getUserCredentials();

		// Options are added only for BASIC auth; other types give an empty list. The password char
		// array is copied into a String for the command line.
		if (uc.getType() == UserCredentials.AuthType.BASIC) {
			userParamateres.add(isBootstrap ? "-u" : "-username");
			userParamateres.add(fixRepoDescRemote.getEmpowerUserId());
			userParamateres.add(isBootstrap ? "-p" : "-password");
			userParamateres.add(String.copyValueOf(fixRepoDescRemote.getEmpowerPassword()));
		}

		return userParamateres;
	}

	/**
	 * Used to get the server and repository parameters depending on {@link FixRepoDescRemote repository's}
	 * server.
	 *
	 * @return repository information for each server
	 */
	List<String> getInstallServerParameters(FixRepoDescRemote repoDesc) {
		List<String> params = new ArrayList<String>();
		FixRepoDescRemote remoteRepo = repoDesc;
		String componentsRepo = Settings.getPreferredComponentsRepo();

		// Production repositories get no options at all. Non-production ones get the server host,
		// and for the two listed repos also the preferred components repo.
		if (!repoDesc.isProductionServer()) {
			params.add("-sumServer");
			params.add(repoDesc.getId().getHost());

			if (FixRepoHost.AQUARIUS_BG_QAREPO.getRepo().equals(remoteRepo.getRepoName()) ||
					FixRepoHost.AQUARIUS_BG_DEVREPO.getRepo().equals(remoteRepo.getRepoName())) {
				params.add("-repo");
				params.add(componentsRepo);
			}
		}
		return params;
	}

	/**
	 * Load the non proxy hosts of the proxy specified in the instance of the ProxyData
	 * as a protocol.
	 * @param proxyData the proxy data to update
	 */
	static void loadNonProxyHosts(FixProxyData proxyData) {
		ConfigurationAdmin confAdmin = OsgiUtils.getConfigurationAdmin(SSLContextManager.class);
		Configuration[] configurations = null;
		Dictionary<String, Object> dictionary = null;
		try {
			if (confAdmin != null) {
				// The pid is built from the lowercased protocol, e.g.
				// com.zallador.proxy.https.pid.
				configurations = confAdmin.listConfigurations("(service.pid=com.zallador.proxy." + proxyData.getProtocol().toLowerCase() + ".pid)");
				if (configurations != null) {
					// If several configurations match, the last one wins.
					for (Configuration conf : configurations) {
						dictionary = conf.getProperties();
					}
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			logger.error("Unable to load NonProxyHosts from the configuration", e);
		}
		// With no config admin, no match or an error, the non-proxy hosts are set to null.
		proxyData.setNonProxyHosts(dictionary != null ? (String) dictionary.get("nonProxyHosts") : null);
	}
}
