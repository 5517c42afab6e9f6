/*
 * Builds the base URL of the headless Update Manager from the sum.cnf properties file under the
 * install directory, falling back to default host, scheme and ports. It also supplies the headless
 * SSL context and a hostname verifier that accepts a host only when it equals the configured host.
 * State lives in static fields: the loaded properties, the last applied OSGi dynamic configuration
 * and a REST client, all set up by initialize(), which both URL methods call first. getUrl also
 * reads the OSGi configuration and, when it differs from the last copy, merges it into the
 * properties and rewrites sum.cnf.
 */
package com.zallador.fixinstall.rest.util;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.client.RestClientImpl;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.OSGiUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.SSLContextManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class ConfigurationUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationUtil.class);
    /**
     * Resolved once when the class loads, from the install directory; both
     * readSumCnfPropertiesFile and reWritePropertiesAndSumCnfFile use this path.
     */
    private static final String SUM_CNF_PROPERTIES_FILE_PATH =
            Settings.getInstallDir() + File.separator + "SAGUpdateManager" + File.separator
                    + "UpdateManager" + File.separator + "conf" + File.separator
                    + "sum.cnf";
    private static RestClient restClient;
    private static Properties properties;
    /**
     * Holds the last dynamic configuration that was applied, so a fresh read triggers a rewrite of
     * sum.cnf only when its content has changed.
     */
    private static Map<String, String> dynamicConfigurations;
    private static final String HTTP_CONF_ID_PREFIX =
            "com.zallador.sum.connector.http.pid";
    private static final String HTTPS_CONF_ID_PREFIX =
            "com.zallador.sum.connector.https.pid";
    private static final String CONFIGURATION_ALIAS = "sumConfiguration";
    private static final String HOST_PROP = "host";
    private static final String SCHEME_PROP = "scheme";
    /**
     * The same key is read for HTTP and HTTPS, so only the default differs by scheme: with no port
     * entry and isSSl true, getPort returns 37778.
     */
    private static final String HTTP_PORT_PROP =
            "port";
    public static final String DEFAULT_HOST = "localhost";
    public static final String DEFAULT_SCHEME = "http";
    public static final String DEFAULT_HTTP_PORT = "37777";
    public static final String DEFAULT_HTTPS_PORT = "37778";

    /**
     * Construct URL for headless Update Manager based on the dynamic configurations and
     * configuration file (sum.cnf).
     * <p>
     * The method also checks if dynamic configurations had been modified. If there is modification
     * this new configurations will be applied to the configurations files.
     * 
     * @param isSSl - true when SSL will be used otherwise return false
     * 
     * @return - URL
     */
    public static String getUrl(boolean isSSl) {
        // Must come first, because readDynamicConfigurations uses restClient and the getters below
        // use properties.
        initialize();

        if (isSSl) {
            readDynamicConfigurations(HTTPS_CONF_ID_PREFIX, CONFIGURATION_ALIAS);
        } else {
            readDynamicConfigurations(HTTP_CONF_ID_PREFIX, CONFIGURATION_ALIAS);
        }
        return getScheme() + "://" + getHost() + ":" + getPort(isSSl) + "/";
    }

    /**
     * Return the URL of headless Update Manager based on configuration files (sum.cnf).
     * <p>
     * The method does not check OSGi dynamic configurations.
     * 
     * @param isSSl - true when SSl is used otherwise return false
     * 
     * @return - URL
     */
    public static String getLastUrl(boolean isSSl) {
        initialize();
        return getScheme() + "://" + getHost() + ":" + getPort(isSSl) + "/";
    }

    /**
     * Load the SSL Context for headless Update Manager.
     * 
     * @return Headless SSLContext or null
     */
    public static SSLContext getHeadlessSSLContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContextManager.getHeadlessSSLContext();
        } catch (IOException e) {
            logger.error("There was an error during headless SSLContext load.", e);
        }
        return sslContext;
    }

    /**
     * Get the hostname verifier for headless Update Manager.
     * 
     * @return Hostname verifier
     */
    public static HostnameVerifier getHeadlessHostnameVerifier() {
        // getHost is evaluated on each verification, so a host changed later in the properties
        // applies to connections made after that change.
        return (hostname, session) -> hostname.equals(getHost());
    }

    private static void readDynamicConfigurations(String confIdPreffix,
            String configurationFileSuffix) {
        // Dynamic configuration is read and applied only while the headless instance is not
        // reported as started; otherwise the current properties are used unchanged.
        if (confIdPreffix == null || restClient.isUpdateManagerHeadlessAlreadyStarted()) {
            return;
        }

        try {
            Dictionary<String, Object> conf = OSGiUtil.getOsgiConfigurationProps(
                    OSGiUtil.getOsgiDynamicConfigurations(confIdPreffix), configurationFileSuffix);
            // Converting to a String map lets it be compared by content with the previous copy; a
            // null dictionary becomes an empty map.
            Map<String, String> deepCopyConf = copyDictionaryToMap(conf);

            // The conf != null check means a missing OSGi configuration never replaces the stored
            // copy or triggers a rewrite.
            if (!BaseUtil.areEqualMaps(dynamicConfigurations, deepCopyConf) && conf != null) {
                dynamicConfigurations = deepCopyConf;
                reWritePropertiesAndSumCnfFile();
            }
        } catch (IOException e) {
            logger.error("Cannot read Update Manager dynamic configurations.", e);
        }
    }

    private static Map<String, String> copyDictionaryToMap(Dictionary<String, Object> dict) {
        Map<String, String> map = new HashMap<>();

        if (dict == null) {
            return map;
        }

        Enumeration<String> keys = dict.keys();
        while (keys.hasMoreElements()) {
            String currentKey = keys.nextElement();
            Object currentValue = dict.get(currentKey);

            // Entries with a null key or value are skipped. Non-String values fail the cast, are
            // logged and left out, so they never reach the properties file.
            if (currentKey != null && currentValue != null) {

                try {
                    String value = (String) dict.get(currentKey);
                    map.put(currentKey, value);
                } catch (ClassCastException e) {
                    logger.warn("Cannot cast configuration with key: " + currentKey + " and value: "
                            + currentValue);
                }
            }
        }

        return map;
    }

    private static String getHost() {
        return properties.getProperty(HOST_PROP, DEFAULT_HOST);
    }

    private static String getScheme() {
        return properties.getProperty(SCHEME_PROP, DEFAULT_SCHEME);
    }

    private static String getPort(boolean isSSL) {
        return properties.getProperty(HTTP_PORT_PROP, isSSL ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT);
    }

    private static void reWritePropertiesAndSumCnfFile() {
        // Reloads the file first so its current entries are kept, and then the dynamic values are
        // laid over them, with dynamic values winning on equal keys.
        readSumCnfPropertiesFile();

        boolean isReWriteSumCnf = false;
        if (dynamicConfigurations != null && !dynamicConfigurations.isEmpty()) {
            // new configurations are available
            isReWriteSumCnf = true;
            for (Map.Entry<String, String> kvp : dynamicConfigurations.entrySet()) {
                addProperty(kvp.getKey(), kvp.getValue());
            }
        }

        //write new properties to the sum.cnf file
        File sumConfigurationFile = new File(SUM_CNF_PROPERTIES_FILE_PATH);
        // The file is written only if it already exists and at least one dynamic entry was
        // applied. A missing sum.cnf is never created here.
        if (sumConfigurationFile.exists() && isReWriteSumCnf) {
            try (FileOutputStream outputStream = new FileOutputStream(sumConfigurationFile)) {
                properties.store(outputStream, null);
            } catch (Exception e) {
                String errorMsg = "Cannot re write Update Manager configuration file: "
                        + SUM_CNF_PROPERTIES_FILE_PATH;
                logger.error(errorMsg, e);
            }
        }
    }

    private static void addProperty(String key, String value) {
        if (key == null || value == null) {
            return;
        }

        properties.put(key, value);
    }

    private static void readSumCnfPropertiesFile() {
        File sumConfigurationFile = new File(SUM_CNF_PROPERTIES_FILE_PATH);
        if (sumConfigurationFile.exists()) {
            try (InputStream inputStream = new FileInputStream(sumConfigurationFile)) {
                Properties prop = new Properties();
                prop.load(inputStream);
                // Merged into the current properties rather than replacing them, so in-memory
                // entries absent from the file survive. On a load failure the properties are reset
                // to empty, and the getters fall back to defaults.
                properties.putAll(prop);
            } catch (Exception e) {
                String errorMsg =
                        "Cannot load configuration file: " + SUM_CNF_PROPERTIES_FILE_PATH;
                logger.error(errorMsg, e);
                properties = new Properties();
            }
        } else {
            properties = new Properties();
        }
    }

    private static void initialize() {
        // Empty properties count as not loaded, so the file is read again on every call until it
        // yields at least one entry.
        if (properties == null || properties.isEmpty()) {
            properties = new Properties();
            // read the properties first time
            readSumCnfPropertiesFile();
        }
        if (dynamicConfigurations == null) {
            dynamicConfigurations = new HashMap<String, String>();
        }
        // The client is also recreated whenever properties are still empty, not only on the first
        // call.
        if (restClient == null || properties.isEmpty()) {
            restClient = new RestClientImpl();
        }
    }

}
