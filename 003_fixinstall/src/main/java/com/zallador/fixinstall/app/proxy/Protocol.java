package com.zallador.fixinstall.app.proxy;

/**
 * Proxy protocols; toString gives the constant name, which FixProxyFactory compares, ignoring
 * case, with the configured proxy type.
 */
public enum Protocol {
	/**
	 * SOCKS and SOCKS5 are distinct names; a configured type must match one of them exactly, apart
	 * from case.
	 */
	HTTP, HTTPS, FTP, SOCKS, SOCKS5
}
