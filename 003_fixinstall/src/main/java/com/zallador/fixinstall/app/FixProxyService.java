/*
 * Builds FixProxyData entries either from the JVM proxy system properties or from one given
 * configuration. Each entry becomes a FixProxy of the matching protocol, configured from a
 * property map and then registered with the one FixProxySelector. That selector is activated last.
 * A proxy that fails to activate is logged and skipped, and an empty list leaves the process's
 * proxy settings untouched.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.app.proxy.FixHttpProxy;
import com.zallador.fixinstall.app.proxy.FixHttpsProxy;
import com.zallador.fixinstall.app.proxy.FixProxy;
import com.zallador.fixinstall.app.proxy.FixProxyFactory;
import com.zallador.fixinstall.app.proxy.FixProxySelector;
import com.zallador.fixinstall.app.proxy.FixSocksProxy;
import com.zallador.fixinstall.app.proxy.Protocol;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes the connections of this process through the configured proxy: installs a
 * FixProxySelector as the JVM's proxy selector and its authenticator as the JVM's authenticator.
 */
public class FixProxyService {

	private static final IFixLogger logger = LoggerFactory.getLogger(FixProxyService.class);

	private final FixProxySelector selector = new FixProxySelector();

	/**
	 * Takes the proxies from the JVM's proxy system properties (http.proxyHost, https.proxyHost,
	 * socksProxyHost with their port, user and password properties), so that their credentials are
	 * answered too. Nothing is installed when none is set.
	 */
	public FixProxyService() {
		List<FixProxyData> proxies = new ArrayList<>();
		// The entries are added in the order HTTP, HTTPS, SOCKS, so the selector receives them in
		// that order. Protocol is always set, so an entry is kept only when its host and port are
		// both non-blank.
		addSystemProxy(proxies, Protocol.HTTP, ProxyContants.HTTP_PROXY_HOST, ProxyContants.HTTP_PROXY_PORT,
				ProxyContants.HTTP_PROXY_USER, ProxyContants.HTTP_PROXY_PASSWORD);
		addSystemProxy(proxies, Protocol.HTTPS, ProxyContants.HTTPS_PROXY_HOST, ProxyContants.HTTPS_PROXY_PORT,
				ProxyContants.HTTPS_PROXY_USER, ProxyContants.HTTPS_PROXY_PASSWORD);
		addSystemProxy(proxies, Protocol.SOCKS, ProxyContants.SOCKS_PROXY_HOST, ProxyContants.SOCKS_PROXY_PORT,
				ProxyContants.SOCKS_PROXY_USER, ProxyContants.SOCKS_PROXY_PASSWORD);
		install(proxies);
	}

	/**
	 * Installs the given proxy; nothing is installed when it is not initialized.
	 */
	public FixProxyService(FixProxyData proxyData) {
		List<FixProxyData> proxies = new ArrayList<>();
		// A null or partly filled proxy leaves the list empty, so install returns at once.
		if (proxyData != null && proxyData.isInitialized()) {
			proxies.add(proxyData);
		}
		install(proxies);
	}

	private static void addSystemProxy(List<FixProxyData> proxies, Protocol protocol, String hostKey, String portKey,
			String userKey, String passwordKey) {
		FixProxyData data = new FixProxyData();
		data.setProtocol(protocol.toString());
		data.setHost(System.getProperty(hostKey));
		data.setPort(System.getProperty(portKey));
		data.setUserId(System.getProperty(userKey));
		data.setPassword(System.getProperty(passwordKey));
		// SOCKS entries get no non-proxy hosts, while HTTP and HTTPS both take their exclusion
		// list from http.nonProxyHosts.
		if (protocol != Protocol.SOCKS) {
			data.setNonProxyHosts(System.getProperty("http.nonProxyHosts"));
		}
		if (data.isInitialized()) {
			proxies.add(data);
		}
	}

	private void install(List<FixProxyData> proxies) {
		if (proxies.isEmpty()) {
			return;
		}
		for (FixProxyData data : proxies) {
			Map<String, Object> props = toProperties(data);
			// The protocol string picks the class. An unknown value such as "FTP" falls through to
			// the HTTP proxy.
			FixProxy proxy = createProxy(data.getProtocol());
			try {
				proxy.activate(props);
				// The proxy is added only after activate succeeds, so one whose activation throws
				// never reaches the selector.
				selector.addProxy(proxy, props);
			} catch (IOException | IllegalArgumentException e) {
				logger.error("Cannot use the " + data.getProtocol() + " proxy " + data.getHost() + ":" + data.getPort(), e);
			}
		}
		// This runs even when every proxy failed, as long as the list was not empty.
		selector.activate();
	}

	private static FixProxy createProxy(String protocol) {
		// Matching ignores case, so "socks5" gives FixSocksProxy. Anything other than HTTPS, SOCKS
		// or SOCKS5 gives FixHttpProxy.
		switch (protocol.toUpperCase(Locale.ENGLISH)) {
			case "HTTPS":
				return new FixHttpsProxy();
			case "SOCKS":
			case "SOCKS5":
				return new FixSocksProxy();
			default:
				return new FixHttpProxy();
		}
	}

	/**
	 * The proxy configuration under the keys of FixProxyFactory.
	 */
	private static Map<String, Object> toProperties(FixProxyData data) {
		Map<String, Object> props = new HashMap<>();
		props.put(FixProxyFactory.PROP_TYPE, data.getProtocol());
		// Host and port are non-null here, because isInitialized held for every entry that reaches
		// install. Trimming drops padding such as " 8080".
		props.put(FixProxyFactory.PROP_HOST, data.getHost().trim());
		props.put(FixProxyFactory.PROP_PORT, data.getPort().trim());
		// Missing credentials are stored as empty strings, not null.
		props.put(FixProxyFactory.PROP_USER, data.getUserId() == null ? "" : data.getUserId());
		props.put(FixProxyFactory.PROP_PASSWORD, data.getPassword() == null ? "" : data.getPassword());
		// The non-proxy key is put only when the list has text, so a blank value leaves the key
		// absent.
		if (data.getNonProxyHosts() != null && !data.getNonProxyHosts().trim().isEmpty()) {
			props.put(FixProxyFactory.PROP_NON_PROXY_HOSTS, data.getNonProxyHosts().trim());
		}
		return props;
	}
}
