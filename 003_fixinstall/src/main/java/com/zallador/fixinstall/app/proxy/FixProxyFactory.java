/*
 * Static helpers that turn a configuration map with type, host and port entries into
 * java.net.Proxy instances. Each creation method first runs validateConfiguration, which throws
 * IllegalArgumentException for missing, empty or out-of-range values. It then compares the type
 * with Protocol names, ignoring case. The private constructor throws, so the class is never
 * instantiated.
 */
package com.zallador.fixinstall.app.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

@SuppressWarnings("restriction")
public class FixProxyFactory {

	public static final String PROP_TYPE = 				"type"; //$NON-NLS-1$
	public static final String PROP_HOST = 				"host"; //$NON-NLS-1$
	public static final String PROP_PORT = 				"port"; //$NON-NLS-1$
	public static final String PROP_USER = 				"user"; //$NON-NLS-1$
	public static final String PROP_PASSWORD = 				"password"; //$NON-NLS-1$
	public static final String PROP_NON_PROXY_HOSTS = 	"nonProxyHosts"; //$NON-NLS-1$
	
	private FixProxyFactory() {
		// prevent instantiation
		throw new IllegalStateException("Utility class"); //$NON-NLS-1$
	}
	
	/**
	 * The type must equal the string form of HTTP, HTTPS or FTP, ignoring case. All three produce
	 * a Proxy.Type.HTTP proxy, so an HTTPS-typed map with port "8080" yields an HTTP proxy on port
	 * 8080. Any other type throws.
	 */
	public static Proxy createHttpProxy(Map<String, Object> props) {
		validateConfiguration(props);
		String type = props.get(PROP_TYPE).toString();
		String host = props.get(PROP_HOST).toString();
		int port = Integer.valueOf(props.get(PROP_PORT).toString());

		if ((type.equalsIgnoreCase(Protocol.HTTP.toString())
				|| type.equalsIgnoreCase(Protocol.HTTPS.toString())
				|| type.equalsIgnoreCase(Protocol.FTP.toString()))) {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}

		throw new IllegalArgumentException(String.format("Illegal type '%s' for configuration", type)); //$NON-NLS-1$
	}
	
	/**
	 * Only a type equal to Protocol.SOCKS's string form, ignoring case, is accepted; every other
	 * type, including one accepted by createHttpProxy, throws.
	 */
	public static Proxy createSocksProxy(Map<String, Object> props) {
		validateConfiguration(props);
		String type = props.get(PROP_TYPE).toString();
		String host = props.get(PROP_HOST).toString();
		int port = Integer.valueOf(props.get(PROP_PORT).toString());

		if (type.equalsIgnoreCase(Protocol.SOCKS.toString())) {
			return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
		}

		throw new IllegalArgumentException(String.format("Illegal proxy type '%s' for configuration", type)); //$NON-NLS-1$
	}
	
	/**
	 * Values may be any object because each one is checked through toString, so an Integer 8080
	 * and a String "8080" both pass.
	 */
	protected static void validateConfiguration(Map<String, Object> props) {
		Object typeProp = props.get(PROP_TYPE);
		if (typeProp == null) {
			throw new IllegalArgumentException("Illegal configuration, type cannot be null");			 //$NON-NLS-1$
		}
		
		String type = typeProp.toString();
		
		if (isNullOrEmpty(type)) {
			throw new IllegalArgumentException("Illegal configuration, type cannot be null or empty");			 //$NON-NLS-1$
		}
		
		Object hostProp = props.get(PROP_HOST);
		
		if (hostProp == null) {
			throw new IllegalArgumentException("Illegal configuration, host cannot be null");			 //$NON-NLS-1$
		}
		
		String host = hostProp.toString();

		if (isNullOrEmpty(host)) {
			throw new IllegalArgumentException("Illegal configuration, host cannot be null or empty");			 //$NON-NLS-1$
		}
		
		Object portProp = props.get(PROP_PORT);
		
		if (portProp == null) {
			throw new IllegalArgumentException("Illegal configuration, port cannot be null");			 //$NON-NLS-1$
		}
		
		String portString = portProp.toString();
		
		if (isNullOrEmpty(portString)) {
			throw new IllegalArgumentException("Illegal configuration, port cannot be null or empty");			 //$NON-NLS-1$
		}
		
		// A non-numeric port such as "80a" throws NumberFormatException here, which is itself an
		// IllegalArgumentException.
		int port = Integer.valueOf(portString);
		
		// Both ends are inclusive: 0 and 65535 pass, while -1 and 70000 are rejected.
		if (port < 0 || port > 65535) { // $NON-NLS-1$
			throw new IllegalArgumentException("Illegal configuration, port cannot exceed min-max range"); // $NON-NLS-1$
		}
		
	}
	
	private static boolean isNullOrEmpty(String property) {
		return property == null || property.isEmpty();
	}

}
