/*
 * Builds the single shared TLS context for the application and registers its socket factory as an
 * OSGi service. The trust managers come from three sources gathered into one static set: the
 * platform default truststore, an optional truststore named in a properties file whose path is
 * read from the SUM_SSL_CONF environment variable, and a truststore bundled as a class resource.
 * All of them are wrapped in one composite trust manager. Separate methods save the default HTTPS
 * hostname verifier once and restore it later.
 */
package com.zallador.fixinstall.core.ssl;

import com.zallador.fixinstall.app.CipherSession;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.core.utils.StringUtility;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

public final class SSLContextManager {
    private static final IFixLogger logger = LoggerFactory.getLogger(SSLContextManager.class);

    private static final String CLIENT_TRUSTSTORE = "keystore";
    private static final String KEYSTORE_FILE_PROP = "keystoreFile";
    private static final String KEYSTORE_PASS = "manage";
    private static final String KEYSTORE_PASS_PROP = "keystorePass";
    private static final String JAVAX_NET_SSL_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

    private SSLContextManager() {
    }

    /**
     * Shared by every load step and never cleared, so each further call to initSslContext adds
     * trust managers to those already collected.
     */
    private static final Set<X509TrustManager> trustManagers = new HashSet<>();

    /**
     * Package-visible and set by initSslContext; getSSLContext treats a non-null value as already
     * initialized.
     */
    static SSLContext sc;

    static HostnameVerifier hv;

    /**
     * Returns the shared SSLContext, creating it on first use and registering its
     * socket factory as the highest ranked SSLSocketFactory service.
     */
    public static synchronized SSLContext getSSLContext() throws IOException, GeneralSecurityException {
        // If initSslContext was called directly first, this returns early and the socket-factory
        // service is never registered.
        if (sc != null) {
            return sc;
        }
        initSslContext();

        Hashtable<String, Object> serviceProperties = new Hashtable<>();
        // Integer.MAX_VALUE puts this factory above any other SSLSocketFactory service when
        // consumers pick the highest ranked one.
        serviceProperties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE); /* register a service that always has the highest ranking */

        FrameworkUtil.getBundle(SSLContextManager.class).getBundleContext().registerService(SSLSocketFactory.class.getName(), sc.getSocketFactory(), serviceProperties);
        return sc;
    }

    static synchronized SSLContext initSslContext() throws IOException, GeneralSecurityException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // The custom and default truststores load before the bundled one, but the order does not
        // matter once they are combined in the composite.
        loadTrustManager();
        loadSpecificTrustManager();

        final TrustManager[] trustManagersApp = new TrustManager[1];
        trustManagersApp[0] = new CompositeX509TrustManager(trustManagers);

        // A null key-manager array means the context presents no client certificate; only server
        // trust is customised.
        context.init(null, trustManagersApp, new SecureRandom());
        sc = context;
        return sc;
    }

    /**
     * Saves the default HostnameVerifier, only on the first call.
     */
    public static synchronized void persistDefaultHostnameVerifier() {
        // Only the first saved verifier is kept, so later changes to the default are not captured.
        if (hv != null) {
            return;
        }
        hv = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static synchronized void setPersistedHostnameVerifierAsDefault() {
        // Does nothing if persistDefaultHostnameVerifier was never called.
        if (hv != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        }
    }

    private static Set<X509TrustManager> loadTrustManager() throws IOException, GeneralSecurityException {

        /* Load the JDK's or platform's default TrustStore using the default algorithm **/
        trustManagers.addAll(getTrustManagers(null));

        /* now load the custom TrustStore configured through SUM_SSL_CONF **/
        final Properties sumSSLConfProperties = getSSLProperties();
        // With no SUM_SSL_CONF file, or an empty one, only the platform defaults come from this
        // method.
        if (sumSSLConfProperties.isEmpty()) {
            return trustManagers;
        }

        final String keystoreFileProp = sumSSLConfProperties.getProperty(KEYSTORE_FILE_PROP);

        /* check if a custom truststore is set */
        if (keystoreFileProp == null || keystoreFileProp.isEmpty()) {
            return trustManagers;
        }

        final String keystorePassProp = sumSSLConfProperties.getProperty(KEYSTORE_PASS_PROP);

        final File keystoreFile = new File(keystoreFileProp);
        // A configured path that does not exist is skipped without logging.
        if (keystoreFile.exists()) {
            // The store type comes from the javax.net.ssl.keyStoreType system property and falls
            // back to the JVM default type.
            final KeyStore ks = KeyStore.getInstance(System.getProperty(JAVAX_NET_SSL_KEY_STORE_TYPE, KeyStore.getDefaultType()));
            final char[] keystorePassArray = extractSecret(keystorePassProp);

            try (InputStream in = new FileInputStream(keystoreFile)) {
                ks.load(in, keystorePassArray);
            } catch (IOException e) {
                // A read failure is logged and not rethrown, and the code still goes on to build
                // trust managers from this store.
                logger.error("There is a problem with the keystore. \n", e);
            }
            // getTrustManagers has already put its results into the shared set, so this addAll
            // adds nothing new.
            trustManagers.addAll(getTrustManagers(ks));
        }

        return trustManagers;
    }

    public static char[] extractSecret(String keystorePassProp) {
        // The secret is converted to a char array here because KeyStore.load needs one.
        return extractSecretAsString(keystorePassProp).toCharArray();
    }

    public static String extractSecret(Properties properties) {
        return extractSecretAsString(properties.getProperty(KEYSTORE_PASS_PROP));
    }

    public static String extractStore(Properties properties) {
        return properties.getProperty(KEYSTORE_FILE_PROP);
    }

    private static String extractSecretAsString(String keystorePassProp) {
        final CipherSession cipher = new CipherSession();
        // A new cipher session is created and initialised on every call.
        cipher.initialize(null);
        // A configured password is decrypted; when none is set, the built-in default passphrase is
        // used.
        return keystorePassProp != null
                ? cipher.decrypt(keystorePassProp)
                : KEYSTORE_PASS;
    }

    public static Properties getSSLProperties() {
        final Properties props = new Properties();
        final String sumSSLConf = System.getenv("SUM_SSL_CONF");

        // A blank or unset variable yields an empty Properties object rather than null, and
        // callers test isEmpty.
        return StringUtility.isBlank(sumSSLConf)
                ? props
                : FileUtil.readPropertiesFromFile(new File(sumSSLConf));
    }

    private static Set<X509TrustManager> getTrustManagers(final KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing null makes the factory use the platform's default truststore.
        trustManagerFactory.init(ks);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            // Only X509 trust managers are kept, because the composite wraps that type.
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
        return trustManagers;
    }

    private static Set<X509TrustManager> loadSpecificTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        final char[] keystorePassArray = KEYSTORE_PASS.toCharArray();

        // The resource name has no leading slash, so it is looked up relative to this class's
        // package.
        try (InputStream in = SSLContextManager.class.getResourceAsStream(CLIENT_TRUSTSTORE)) {
            ks.load(in, keystorePassArray);
        }

        trustManagers.addAll(getTrustManagers(ks));
        return trustManagers;
    }
}
