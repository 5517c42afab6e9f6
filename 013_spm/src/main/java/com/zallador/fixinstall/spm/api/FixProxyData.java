package com.zallador.fixinstall.spm.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Proxy settings handed to the update manager; serialised with the same properties as the update
 * manager's own proxy data (host, port, protocol, userId, password, nonProxyHosts).
 */
public class FixProxyData {

	private String host;
	private String port;
	private String protocol;
	private String userId;
	private String password;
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
	 * @return true when a proxy is given: host, port and protocol are set
	 */
	@JsonIgnore
	public boolean isInitialized() {
		// Host, port and protocol are all required. userId, password and nonProxyHosts are
		// optional, and whitespace counts as empty. JsonIgnore keeps this out of the serialised
		// properties, so they match the update manager's own set.
		return notEmpty(host) && notEmpty(port) && notEmpty(protocol);
	}

	private static boolean notEmpty(String value) {
		return value != null && !value.trim().isEmpty();
	}

	@Override
	public String toString() {
		// The password is left out, so it does not show wherever this string is printed.
		return "FixProxyData [host=" + host + ", port=" + port + ", protocol=" + protocol + ", userId=" + userId
				+ ", nonProxyHosts=" + nonProxyHosts + "]";
	}
}
