/*
 * Stand-in for the platform manager's download connection (outside code no registry serves): a
 * URL connection with the repository timeouts and, for https, the current default SSL settings.
 */
package com.zallador.plm.sd.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class DownloadConnection {

    private final URLConnection connection;

    /** Opens (but does not yet connect) a connection to the URL. */
    public DownloadConnection(URL url) throws IOException {
        connection = url.openConnection();
        connection.setConnectTimeout(ISettings.getRepositoryConnectTimeout());
        connection.setReadTimeout(ISettings.getRepositoryReadTimeout());
    }

    /**
     * For https, uses the socket factory and hostname verifier that are the defaults at this
     * moment (see SSLContextManager for the verifier the spm library swaps in and out).
     */
    public DownloadConnection setSSLSettings() {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        return this;
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public URLConnection getUrlConnection() {
        return connection;
    }

    /** @return the HTTP status code of the answer */
    public int getResponseCode() throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("No HTTP connection: " + connection.getURL());
        }
        return ((HttpURLConnection) connection).getResponseCode();
    }
}
