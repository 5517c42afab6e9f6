/*
 * Stand-in for the platform manager's general helpers (outside code no registry serves):
 * argument checks, basic authentication headers and version comparison.
 */
package com.zallador.plm.sd.common;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Utils {

    private Utils() {
    }

    /** @throws IllegalArgumentException when value is null */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /** Adds an HTTP basic authentication header for the user and password. */
    public static void addAuthorizationHeader(URLConnection connection, String user, String password) {
        String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + token);
    }

    /**
     * Compares two versions part by part (parts split at '.', '-' and '_'); numeric parts compare
     * as numbers, other parts as text, and a missing part counts as 0.
     *
     * @return a negative number, zero or a positive number as a is lower than, equal to or
     *         higher than b
     */
    public static int compareVersions(String a, String b) {
        String[] aParts = a.trim().split("[.\\-_]");
        String[] bParts = b.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            String aPart = i < aParts.length ? aParts[i] : "0";
            String bPart = i < bParts.length ? bParts[i] : "0";
            int result;
            if (aPart.matches("\\d+") && bPart.matches("\\d+")) {
                result = new java.math.BigInteger(aPart).compareTo(new java.math.BigInteger(bPart));
            } else {
                result = aPart.compareTo(bPart);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
