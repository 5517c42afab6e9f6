/*
 * Stand-in for the platform manager's SSL settings (outside code no registry serves): the SSL
 * context for the headless Update Manager (the JVM's default context, configured by the
 * javax.net.ssl.* properties) and keeping/restoring the default https hostname verifier.
 */
package com.zallador.plm.sd.security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SSLContextManager {

    private static HostnameVerifier persistedHostnameVerifier;

    private SSLContextManager() {
    }

    public static SSLContext getHeadlessSSLContext() throws IOException {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("No SSL context available", e);
        }
    }

    /** Keeps the current default hostname verifier, so it can be restored later. */
    public static synchronized void persistDefaultHostnameVerifier() {
        persistedHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /** Makes the kept hostname verifier the default again (nothing happens when none was kept). */
    public static synchronized void setPersistedHostnameVerifierAsDefault() {
        if (persistedHostnameVerifier != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(persistedHostnameVerifier);
        }
    }
}
