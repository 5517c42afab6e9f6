/*
 * Stand-in for the integration server's pipeline helpers (outside code no registry serves).
 */
package com.wm.data;

public final class IDataUtil {

    private IDataUtil() {
    }

    /**
     * @return the value of the first pair named key as a string, null when there is none or it is
     *         no string
     */
    public static String getString(IDataCursor cursor, String key) {
        for (boolean more = cursor.first(); more; more = cursor.next()) {
            if (key.equals(cursor.getKey())) {
                Object value = cursor.getValue();
                return value instanceof String ? (String) value : null;
            }
        }
        return null;
    }
}
