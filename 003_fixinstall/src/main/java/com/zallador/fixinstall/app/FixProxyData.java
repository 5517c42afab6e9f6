package com.zallador.fixinstall.app;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Proxy settings for the connections to fix repositories: protocol (HTTP, HTTPS or SOCKS), host,
 * port, the optional user and password, and the hosts reached directly ("a|*.b").
 */
public class FixProxyData {

	private String host;
	/**
	 * Kept as text; nothing here checks that it is a number.
	 */
	private String port;
	private String protocol;
	private String userId;
	private String password;
	/**
	 * Hosts are separated by '|' with '*' as wildcard, e.g. "a|*.b".
	 */
	private String nonProxyHosts;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}

	public void setNonProxyHosts(String nonProxyHosts) {
		this.nonProxyHosts = nonProxyHosts;
	}

	/**
	 * @return true when a proxy is given: protocol, host and port are set
	 */
	@JsonIgnore
	public boolean isInitialized() {
		// Whitespace-only values count as empty, and user and password are optional. @JsonIgnore
		// keeps Jackson from writing this as an "initialized" property.
		return notEmpty(protocol) && notEmpty(host) && notEmpty(port);
	}

	private static boolean notEmpty(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
