package com.zallador.fixinstall.app.proxy;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.IOException;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Java supports proxies by using a component called ProxySelector.
 * Once there is a default ProxySelector for the Java virtual machine, it's used each time
 * to figure out whether or not to use a proxy to be able to establish a connection to a particular URI.
 * 
 * The implementation of this component is very simple on the outside and provides a select(URI) method
 * to evaluate what proxies to use to reach the given resource. A default ProxySelector is provided by the JDK.
 * It uses system properties to create a list of proxies that will be used. 
 * 
 * This ProxySelector implementation serves as an aggregator of multiple registered proxies, separated
 * by their protocol, and falls back to the previous default ProxySelector if none of them applies.
 */
@SuppressWarnings( "restriction" )
public class FixProxySelector extends ProxySelector {

	private static final IFixLogger logger = LoggerFactory.getLogger(FixProxySelector.class);
	private ProxySelector defaultProxySelector;
	
	// Holds registered Proxies, separated by their type
	private Map<String, List<FixProxy>> proxies = new HashMap<>();
	
	// Is used to authenticate with the proxies during normal usage of ProxySelector, registered proxies are added here
	private ProxyAuthenticator authenticator = new ProxyAuthenticator();

	// Previously disabled tunneling authentication schemes, restored in deactivate
	private static final String JDK_TUNELLING_DISABLED_AUTH_SCHEMES_PROP = "jdk.http.auth.tunneling.disabledSchemes";
	private static String jdkTunellingDisabledAuthSchemes;

	/**
	 * Registers the ProxySelector as default with the JDK.
	 */
	public void activate() {
		// Activate ProxySelector by registering it at the JDK
		enableAllTunellingAuthSchemes();
		// The previous selector is kept so that select and connectFailed can fall back to it;
		// calling activate twice would store this selector as its own fallback.
		defaultProxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(this);
		Authenticator.setDefault(authenticator);
	}

	/**
	 * Restores the previously disabled tunneling authentication schemes.
	 */
	public void deactivate() {
		// Restores only the property value read during activate; the ProxySelector and
		// Authenticator defaults stay set.
		if (jdkTunellingDisabledAuthSchemes != null) {
			System.setProperty( JDK_TUNELLING_DISABLED_AUTH_SCHEMES_PROP, jdkTunellingDisabledAuthSchemes);
		}
	}

	/**
	 * Adds the specified (proxy) to this ProxySelector.
	 *
	 * @param fixProxy
	 *            the fixProxy
	 * @param props
	 *            the properties
	 * @throws IOException 
	 */
	public synchronized void addProxy(final FixProxy fixProxy, final Map<String, Object> props) throws IOException {
		Object proxyType = props.get(FixProxyFactory.PROP_TYPE);
		
		if (proxyType == null) {
			throw new IllegalArgumentException("Illegal configuration. Proxy type must be set."); //$NON-NLS-1$
		}
		
		logger.debug("Adding Proxy of type: {}", proxyType);
		List<FixProxy> registeredProxies = proxies.get(proxyType.toString().toLowerCase(Locale.ENGLISH));

		if (registeredProxies == null) {
			registeredProxies = new ArrayList<>();
			// HTTP and HTTPS share one list object, so a proxy added for either one is selected
			// for both schemes.
			if (proxyType.toString().toLowerCase(Locale.ENGLISH).equals("http")
					|| proxyType.toString().toLowerCase(Locale.ENGLISH).equals("https")) {
				// HTTP(S) can be used interchangeably
				proxies.put("http", registeredProxies);
				proxies.put("https", registeredProxies);
			} else {
				proxies.put(proxyType.toString().toLowerCase(Locale.ENGLISH), registeredProxies);
			}
		}
		registeredProxies.add(fixProxy);
		authenticator.addAuthenticator(fixProxy.getAuthenticationProtocol(), props);
	}
	
	/**
	 * Removes the specified (proxy) from this ProxySelector.
	 *
	 * @param fixProxy
	 *            the fixProxy
	 * @param props
	 *            the properties
	 */
	public synchronized void removeProxy(final FixProxy fixProxy, final Map<String, Object> props) {		
		Object proxyType = props.get(FixProxyFactory.PROP_TYPE);
		
		logger.debug("Removing Proxy of type: {}", proxyType);
		List<FixProxy> registeredProxies = proxies.get(proxyType.toString().toLowerCase(Locale.ENGLISH));

		if (registeredProxies != null) {
			registeredProxies.remove(fixProxy);
		}
		authenticator.removeAuthenticator(fixProxy.getAuthenticationProtocol(), props);
	}

	/**
	 * Gets the list of proxies to use for the given URI, based on its protocol scheme.
	 * Hosts configured as non-proxy hosts get a direct connection. If no proxy is found,
	 * the previous default ProxySelector is asked, or a direct connection is assumed if there is none.
	 *
	 * @param uri
	 *            the URI to connect to
	 * @return a new List of proxies; changes to it are not persisted.
	 */
	@Override
	public synchronized List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI can't be null."); //$NON-NLS-1$
		}

		String protocol = uri.getScheme();
		String host = uri.getHost();
		logger.debug("Selecting proxy for URI scheme: {} ({})", protocol, host); //$NON-NLS-1$
		
		/*
		 * Transform Scheme "socket" to "socks"
		 */
		if ("socket".equalsIgnoreCase(protocol)) {
			protocol = "socks";
		}

		List<Proxy> selectedProxies = new ArrayList<>();

		if (protocol != null) {
			List<FixProxy> registeredProxies = proxies.get(protocol.toLowerCase(Locale.ENGLISH));

			if (!isNullOrEmpty(registeredProxies)) {
				for (FixProxy fixProxy : registeredProxies) {
					// Each registered proxy gives one entry, NO_PROXY when the host matches that
					// proxy's non-proxy patterns; a URI without a host matches no pattern.
					if (isNonProxyHost(host, fixProxy)) {
						logger.debug( "Host {} is configured as non-proxy host, allowing direct connection", host );
						selectedProxies.add(Proxy.NO_PROXY);
					} else {
						selectedProxies.add(fixProxy.getProxy());
					}
				}
				logger.debug("Successfully selected {} proxies for {} protocol", selectedProxies.size(), protocol); //$NON-NLS-1$
			} else {
				logger.debug("No registered proxies for {} protocol.", protocol); //$NON-NLS-1$
			}
		}
		
		// The fallback also applies when the scheme is null or has no registered proxies.
		if (isNullOrEmpty(selectedProxies)) {
			
			if (this.defaultProxySelector != null) {
				logger.debug("No proxies found, falling back to default behaviour"); //$NON-NLS-1$
				selectedProxies = this.defaultProxySelector.select(uri);
			} else {
				logger.debug("No proxies found, assuming direct connection"); //$NON-NLS-1$
				List<Proxy> noProxyList = new ArrayList<>();
				noProxyList.add(Proxy.NO_PROXY);
				selectedProxies = noProxyList;
			}
		}

		// Returns a copy so callers cannot change the fallback selector's list.
		return new ArrayList<>(selectedProxies);
	}

	/**
	 * Delegated to default ProxySelector by the time.
	 */
	@Override
	public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioe) {
		if (uri == null || socketAddress == null || ioe == null) {
			throw new IllegalArgumentException("Arguments can't be null."); //$NON-NLS-1$
		}

		logger.debug("Connection failed for URI: {}, message: {}. Delegating to default ProxySelector", uri, ioe.getMessage());
		if (this.defaultProxySelector != null) {
			this.defaultProxySelector.connectFailed(uri, socketAddress, ioe);
		}
	}
	
	/**
	 * Checks, whether the host is configured as non-proxy host for the specified
	 * HTTP(S) proxy configuration.
	 */
	private static boolean isNonProxyHost(final String host, final FixProxy fixProxy) {
		boolean isNonProxyHost = false;
		logger.debug( "The host is {}", host );
		@SuppressWarnings( "deprecation" )
		List<Pattern> nonProxyHosts = fixProxy.getNonProxyHosts();

		for (Pattern nonProxyHostPattern : nonProxyHosts) {
			logger.debug( "The nonProxyHostPattern is {}", nonProxyHostPattern );
			boolean hostMatches = host != null && nonProxyHostPattern.matcher(host).matches();

			if (hostMatches) {
				logger.debug("The pattern match!");
				isNonProxyHost = true;
				break;
			}
		}

		return isNonProxyHost;
	}
	
	private static <T> boolean isNullOrEmpty(List<T> selectedProxies) {
		return selectedProxies == null || selectedProxies.isEmpty();
	}
	
	/** Enables all authentication schemes for HTTPS tunneling. */
	private static synchronized void enableAllTunellingAuthSchemes() {	
		//Remember disabled schemes to restore them in deactivate
		jdkTunellingDisabledAuthSchemes = System.getProperty(JDK_TUNELLING_DISABLED_AUTH_SCHEMES_PROP);

		logger.debug( "The following tunelling authentication schemes are currently disabled: {} , enabling them now",
				      jdkTunellingDisabledAuthSchemes );
		// An empty value enables every tunneling authentication scheme, including Basic, for HTTPS
		// through the proxy.
		System.setProperty(JDK_TUNELLING_DISABLED_AUTH_SCHEMES_PROP, "" );
	}

}
