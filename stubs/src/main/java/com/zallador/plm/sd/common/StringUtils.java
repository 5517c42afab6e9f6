/*
 * Stand-in for the platform manager's string helpers (outside code no registry serves).
 */
package com.zallador.plm.sd.common;

public final class StringUtils {

    private StringUtils() {
    }

    /** @return true when the string is neither null nor empty */
    public static boolean isNotNullAndEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
