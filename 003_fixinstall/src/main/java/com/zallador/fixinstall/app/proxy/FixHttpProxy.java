/*
 * Builds an HTTP-type java.net.Proxy from the configuration map and stores its pipe-separated
 * non-proxy host patterns.
 */
package com.zallador.fixinstall.app.proxy;

import java.util.Map;

public class FixHttpProxy extends FixProxy {

	@Override
	public void activate(Map<String, Object> props) throws IllegalArgumentException {
		setProxy(FixProxyFactory.createHttpProxy(props));
		setNonProxyHosts(parseNonProxyHostsProperty(props));
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.HTTP;
	}

}
