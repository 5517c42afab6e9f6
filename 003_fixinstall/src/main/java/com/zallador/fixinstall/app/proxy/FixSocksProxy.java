/*
 * Builds a SOCKS-type java.net.Proxy from the configuration map, sets no non-proxy host patterns,
 * and registers authentication under the SOCKS5 protocol name instead of SOCKS.
 */
package com.zallador.fixinstall.app.proxy;

import java.util.Map;

public class FixSocksProxy extends FixProxy {

	public static final String PID = "com.zallador.proxy.socks.pid"; //$NON-NLS-1$

	@Override
	public void activate(Map<String, Object> props) throws IllegalArgumentException {
		setProxy(FixProxyFactory.createSocksProxy(props));
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.SOCKS;
	}
	
	@Override
	public String getAuthenticationProtocol() {
		return Protocol.SOCKS5.toString();
	}

}
