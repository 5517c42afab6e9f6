/*
 * Activates exactly like the HTTP proxy but reports the HTTPS protocol.
 */
package com.zallador.fixinstall.app.proxy;

public class FixHttpsProxy extends FixHttpProxy {
	
	@Override
	public Protocol getProtocol() {
		return Protocol.HTTPS;
	}
}
