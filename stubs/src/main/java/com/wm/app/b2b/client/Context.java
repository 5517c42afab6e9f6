/*
 * Stand-in for the integration server's client connection (outside code no registry serves).
 * It talks plain HTTP(S) to the server the caller names ("host:port" or a full URL):
 * connect sends GET / with basic authentication (401/403 means a wrong user or password), and
 * invoke(ns, svc, input) POSTs the input's string pairs form-encoded to /invoke/<ns>/<svc> and
 * reads the answer, a JSON object, into the output document (objects become IData, arrays
 * Object[], everything else strings).
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Context {

    private boolean secure;
    private String baseUrl;
    private String authorization;

    /** Use https for the server named without a scheme. */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void connect(String server, String user, String password) throws ServiceException {
        String base = server.contains("://") ? server : (secure ? "https://" : "http://") + server;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String auth = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/").openConnection();
            connection.setRequestProperty("Authorization", auth);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessException("Access denied for user " + user + " on " + base);
            }
        } catch (IOException e) {
            throw new ServiceException("Cannot connect to " + base + ": " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        this.baseUrl = base;
        this.authorization = auth;
    }

    public IData invoke(String ns, String svc, IData input) throws ServiceException {
        if (baseUrl == null) {
            throw new ServiceException("Not connected");
        }
        String body = formEncode(input);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + "/invoke/" + ns + "/" + svc).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessException("Access denied to " + ns + ":" + svc);
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String answer = in == null ? "" : read(in);
            if (code >= 400) {
                throw new ServiceException(ns + ":" + svc + " failed (HTTP " + code + "): " + answer);
            }
            return answer.trim().isEmpty() ? IDataFactory.create() : toIData(new JSONObject(answer));
        } catch (IOException e) {
            throw new ServiceException("Cannot invoke " + ns + ":" + svc + ": " + e, e);
        } catch (JSONException e) {
            throw new ServiceException("Unreadable answer of " + ns + ":" + svc + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Nothing is sent to the server here. The stub only forgets the address and credentials, so a
     * later invoke fails with "Not connected" until connect is called again.
     */
    public void disconnect() {
        baseUrl = null;
        authorization = null;
    }

    /**
     * Null values are left out. Nested documents and arrays are sent as their String.valueOf text,
     * whereas the integration server's client passes the input pipeline to the service with its
     * structure.
     */
    private static String formEncode(IData input) {
        StringBuilder sb = new StringBuilder();
        if (input == null) {
            return "";
        }
        IDataCursor cursor = input.getCursor();
        for (boolean more = cursor.first(); more; more = cursor.next()) {
            Object value = cursor.getValue();
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(cursor.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        }
        cursor.destroy();
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static IData toIData(JSONObject json) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            cursor.insertAfter(key, toValue(json.get(key)));
        }
        cursor.destroy();
        return data;
    }

    private static Object toValue(Object json) {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toIData((JSONObject) json);
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(toValue(array.get(i)));
            }
            return values.toArray();
        }
        // Numbers and booleans in the answer come back as strings, whereas the integration
        // server's client returns the Java objects the service put into the output pipeline.
        return String.valueOf(json);
    }
}
