/*
 * Stand-in for the platform manager's download tool (outside code no registry serves): sends one
 * GET or POST request (form parameters, optional basic authentication; cookies go through the
 * default CookieHandler) and copies the answer into a stream.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.security.SdSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTool {

    private final String url;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String userName;
    private String userPass;

    public DownloadTool(String url) {
        this.url = url;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    /**
     * Sends the request with the method ("GET" or "POST") and writes the answer's body to out.
     *
     * @throws SdSecurityException when the server refuses the credentials (401 or 403)
     * @throws IOException         on any other failure, including other error answers
     */
    public void download(OutputStream out, String method) throws IOException, SdSecurityException {
        String form = formEncode();
        boolean post = "POST".equalsIgnoreCase(method);
        String target = post || form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
        URLConnection connection = new DownloadConnection(new URL(target)).setSSLSettings().getUrlConnection();
        if (!(connection instanceof HttpURLConnection)) {
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(out);
            }
            return;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            http.setRequestMethod(post ? "POST" : "GET");
            if (userName != null) {
                Utils.addAuthorizationHeader(http, userName, userPass == null ? "" : userPass);
            }
            if (post) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream body = http.getOutputStream()) {
                    body.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new SdSecurityException("Access to " + url + " denied (HTTP " + code + ")");
            }
            if (code >= 400) {
                throw new IOException("Download of " + url + " failed (HTTP " + code + ")");
            }
            try (InputStream in = http.getInputStream()) {
                in.transferTo(out);
            }
        } finally {
            http.disconnect();
        }
    }

    private String formEncode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(),
                            StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
