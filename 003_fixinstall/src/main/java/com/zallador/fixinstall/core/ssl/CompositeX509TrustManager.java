/*
 * Combines several X.509 trust managers into one. A client or server chain passes as soon as any
 * member accepts it, with members tried in the order given. The accepted issuers are all members'
 * issuers, joined in that same order.
 */
package com.zallador.fixinstall.core.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any one of its trust managers does; the accepted issuers are
 * those of all of them.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(Collection<X509TrustManager> trustManagers) {
        // The list is a copy, so later changes to the caller's collection do not change which
        // managers are consulted.
        this.trustManagers = new ArrayList<>(trustManagers);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the last rejection is kept and rethrown. With no managers nothing is caught, so a
        // new exception is thrown and an empty composite rejects every chain.
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                // The first acceptance ends the check, and the remaining managers are not asked.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager trusts the client certificate chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager trusts the server certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            // Duplicates are kept, so an issuer accepted by two managers appears twice in the
            // result.
            for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
