/*
 * Declares the string keys used for proxy configuration, in three groups: command-line option
 * names with a leading dash, JDK networking system property names, and configuration-file keys. As
 * interface fields they are implicitly public, static and final.
 */
package com.zallador.fixinstall.app;

public interface ProxyContants {
	
	String PROXY_HOST = "-proxyHost";
	String PROXY_PORT = "-proxyPort";
	String PROXY_PROTOCOL = "-proxyProtocol";
	String PROXY_USERNAME = "-proxyUsername";
	String PROXY_PASSWORD = "-proxyPassword";
	String NON_PROXY_HOSTS = "-nonProxyHosts";
		
	/**
	 * These are the standard Java networking system property names for HTTP, HTTPS and SOCKS
	 * proxies.
	 */
	String HTTP_PROXY_HOST = "http.proxyHost";
	String HTTPS_PROXY_HOST = "https.proxyHost";
	String SOCKS_PROXY_HOST = "socksProxyHost";
	String HTTP_PROXY_PORT = "http.proxyPort";
	String HTTPS_PROXY_PORT = "https.proxyPort";
	String SOCKS_PROXY_PORT = "socksProxyPort";
	String HTTP_PROXY_USER = "http.proxyUser";
	String HTTPS_PROXY_USER = "https.proxyUser";
	String HTTP_PROXY_PASSWORD = "http.proxyPassword";
	String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
	String SOCKS_PROXY_USER = "java.net.socks.username";
	String SOCKS_PROXY_PASSWORD = "java.net.socks.password";
	
	/**
	 * Configuration-file keys. The last one, the empower user, sits in this group even though it
	 * is not a proxy setting.
	 */
	String CNF_PROXY_PROTOCOL = "proxy.protocol";
	String CNF_PROXY_HOST = "proxy.host";
	String CNF_PROXY_USER = "proxy.userid";
	String CNF_PROXY_PORT = "proxy.port";
	String CNF_PROXY_PASSWORD = "proxy.password";
	String CNF_NON_PROXY_HOSTS = "proxy.nonproxyhosts";
	String CNF_EMPOWER_USER = "empower.user";


}
