/*
 * Supplies proxy credentials to the JDK's Authenticator mechanism from property maps that are
 * registered under lower-cased protocol names. addAuthenticator and removeAuthenticator maintain
 * that map. getPasswordAuthentication is called by the JDK when a connection asks for credentials.
 * It first checks that the request is a proxy challenge or a SOCKS5 request, then looks up the map
 * for the request's protocol. It returns a user and password only when that map's host and port
 * equal the requesting host and port. The registry is a ConcurrentHashMap, so registration and
 * lookups may run on different threads.
 */
package com.zallador.fixinstall.app.proxy;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ProxyAuthenticator extends Authenticator {

    private static final IFixLogger logger = LoggerFactory.getLogger(ProxyAuthenticator.class);

    /**
     * Keys are lower-case protocol names; each value is a property map read for "host", "port",
     * "user" and "password".
     */
    private Map<String, Map<String, Object>> authenticators = new ConcurrentHashMap<>();

    /**
     * Any protocol string containing "http" is replaced by the protocol of the requesting URL, so
     * an https URL sent through an HTTP proxy is looked up under "https". Other protocols use the
     * requesting protocol as given.
     */
    private Function<String, String> getProxyProtocol = s -> {
        if (s.contains("http")) {
            return this.getRequestingURL().getProtocol().toLowerCase(Locale.ENGLISH);
        } else {
            return this.getRequestingProtocol().toLowerCase(Locale.ENGLISH);
        }
    };

    public void addAuthenticator(String type, Map<String, Object> props) {
        logger.debug("Adding proxy authenticator type={}, host={}, port={}", type, props.get("host"),
            props.get("port"));
        // Protocol names are stored in lower case, as getPasswordAuthentication looks them up.
        type = type.toLowerCase(Locale.ENGLISH);

        // The same map is stored under both "http" and "https", so one registration serves both
        // schemes. Removal works on a single key.
        if (type.equals("http") || type.equals("https")) {
            this.authenticators.put("http", props);
            this.authenticators.put("https", props);
        } else {
            this.authenticators.put(type, props);
        }
    }

    public void removeAuthenticator(String type, Map<String, Object> props) {
        logger.debug("Removing proxy authenticator type={}, host={}, port={}", type, props.get("host"),
            props.get("port"));
        type = type.toLowerCase(Locale.ENGLISH);

        // The two-argument remove deletes the entry only while it still maps to an equal props
        // map, so passing a different map leaves the entry in place.
        this.authenticators.remove(type, props);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Server (non-proxy) challenges that are not SOCKS5 get null, so the JDK proceeds without
        // credentials from here.
        if (!this.shouldAttemptProxyAuthentication()) {
            return null;
        }

        String protocol = this.getProxyProtocol.apply(this.getRequestingProtocol().toLowerCase(Locale.ENGLISH));

        Map<String, Object> authenticatorProps = this.authenticators.get(protocol);

        if (authenticatorProps == null) {
            ProxyAuthenticator.logger.warn("Failed to find proxy authenticator for protocol: {}", protocol);
            return null;
        }

        // The "host", "port" and "user" entries must be present; a missing one throws
        // NullPointerException from toString.
        String host = authenticatorProps.get("host").toString();
        String port = authenticatorProps.get("port").toString();
        String user = authenticatorProps.get("user").toString();

        // Passwords may be stored either as char[] or as String
        Function<Object, char[]> secureValuesTransformer = v -> {
            if (v instanceof char[]) {
                return (char[]) v;
            } else {
                return ((String) v).toCharArray();
            }
        };

        Object passwordValue = authenticatorProps.get("password");

        char[] password = secureValuesTransformer.apply(passwordValue);

        PasswordAuthentication passwordAuthentication = null;

        // The host compare ignores case, and the port is parsed, so a stored port "8080" matches a
        // request on port 8080. A non-numeric port throws NumberFormatException.
        if (this.getRequestingHost().equalsIgnoreCase(host) && Integer.parseInt(port) == this.getRequestingPort()) {
            ProxyAuthenticator.logger.debug(
                "Using proxy authenticator for host '{}' and port '{}' to authenticate request for url: {}",
                host, port, this.getRequestingURL());
            passwordAuthentication = new PasswordAuthentication(user, password);
        } else {
            ProxyAuthenticator.logger.debug(
                "Skipping proxy authenticator for host '{}' and port '{}' since it does not match requested host '{}'' and port '{}'",
                host, port, this.getRequestingHost(), this.getRequestingPort());
        }

        return passwordAuthentication;
    }

    /**
     * Returns true for PROXY requestor types, or for any request whose protocol equals
     * Protocol.SOCKS5's string form ignoring case, whatever its requestor type.
     */
    protected boolean shouldAttemptProxyAuthentication() {
        String protocol = this.getProxyProtocol.apply(this.getRequestingProtocol().toLowerCase(Locale.ENGLISH));

        boolean isSocks5Protocol = Protocol.SOCKS5.toString().equalsIgnoreCase(protocol);

        boolean shouldAttemptProxyAuthentication =
            (this.getRequestorType() == Authenticator.RequestorType.PROXY) || isSocks5Protocol;

        ProxyAuthenticator.logger.debug("Will try proxy authentication for requestor type {} and protocol {}: {}",
            this.getRequestorType(), protocol, shouldAttemptProxyAuthentication);

        return shouldAttemptProxyAuthentication;
    }
}
