package com.zallador.fixinstall.app.proxy;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public abstract class FixProxy {

	public static final String TYPE = "type";
	private static final String WILDCARD = "*";
	private static final String REGEX_INGORECASE_PATTERN = "(?i)";
	private static final IFixLogger logger = LoggerFactory.getLogger(FixProxy.class); // $NON-NLS-1$
	private Proxy proxy;
	/**
	 * Patterns match whole host names and ignore case; the list is copied on every set and get.
	 */
	private List<Pattern> nonProxyHosts = new ArrayList<>();
	
	/**
	 * Return a normal Java.net.Proxy instance that's used to connect to other resources.
	 * @return Proxy
	 */
	public Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * Activates the proxy with the given configuration.
	 * @param props the configuration properties
	 */
	public abstract void activate(Map<String, Object> props);
	
	/**
	 * Deactivates the proxy.
	 */
	public void deactivate() {
		setProxy(null);
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Gets the nonProxyHosts.
	 *
	 * @return List<Pattern>
	 */
	public List<Pattern> getNonProxyHosts() {
		return new ArrayList<>(nonProxyHosts);
	}
	
	/**
	 * Sets the nonProxyHosts.
	 *
	 * @param nonProxyHosts the non proxy host patterns
	 */
	protected void setNonProxyHosts(List<Pattern> nonProxyHosts) {
		this.nonProxyHosts = new ArrayList<>(nonProxyHosts);
	}
	
	/**
	 * Get the associated {@link Protocol}.
	 * @return Protocol
	 */
	public abstract Protocol getProtocol();
	
	/**
	 * Used to determine which registered Authenticator to use for authentication when connection to the proxy server.
	 * @return String
	 */
	protected String getAuthenticationProtocol() {
		return getProtocol().toString();
	}
	
	/**
	 * Parses the non proxy hosts property of the specified HTTP(S) proxy configuration.
	 */
	protected static List<Pattern> parseNonProxyHostsProperty(Map<String, Object> props) {
		Object nonProxyHostsProperty = props.get(FixProxyFactory.PROP_NON_PROXY_HOSTS);
		
		if (nonProxyHostsProperty == null) {
			return Collections.emptyList();
		}

		List<Pattern> nonProxyHosts = new ArrayList<>();
		logger.debug("The nonProxyHostsProperty is {}", nonProxyHostsProperty);
		StringTokenizer stringTokenizer = new StringTokenizer(nonProxyHostsProperty.toString(), "|");
		
		while (stringTokenizer.hasMoreTokens()) {
			final String nonProxyHost = stringTokenizer.nextToken();
			Pattern nonProxyHostPattern = replaceWildcardsAndCompilePattern(nonProxyHost);
			logger.debug("The nonProxyHostPattern is {}", nonProxyHostPattern);
			nonProxyHosts.add(nonProxyHostPattern);
		}
		return nonProxyHosts;
	}
	
	/**
	 * Only one wildcard is handled, and a leading one wins over a trailing one. ".+" needs at
	 * least one character, so "*.example.org" does not match "example.org".
	 */
	private static Pattern replaceWildcardsAndCompilePattern(String stringWithWildcards) {
		boolean leadingWildcards = false;
		boolean trailingWildcards = false;
		String domain = stringWithWildcards.toLowerCase(Locale.ENGLISH);

		if (domain.startsWith(WILDCARD)) {
			domain = domain.substring(1, domain.length());
			leadingWildcards = true;
		} else if (domain.endsWith(WILDCARD)) {
			domain = domain.substring(0, domain.lastIndexOf(WILDCARD));
			trailingWildcards = true;
		}
		
		String quotedDomain = Pattern.quote(domain);
	    String pattern = REGEX_INGORECASE_PATTERN + quotedDomain;
	    
	    if (leadingWildcards) {
	    	pattern = ".+" + pattern;
	    } else if (trailingWildcards) {
	    	pattern = pattern + ".+";
	    }
	    
	    return Pattern.compile(pattern);
	}
	
}
