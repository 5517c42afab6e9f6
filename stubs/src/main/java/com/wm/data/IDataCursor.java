/*
 * Stand-in for the integration server's pipeline cursor (outside code no registry serves): a
 * position in an IData's key/value list.
 */
package com.wm.data;

public interface IDataCursor {

    /** Moves to the first pair; false when there is none. */
    boolean first();

    /** Moves to the next pair; false when there is none. */
    boolean next();

    /** @return the key of the current pair */
    String getKey();

    /** @return the value of the current pair */
    Object getValue();

    /** Inserts a pair after the current position and moves onto it. */
    void insertAfter(String key, Object value);

    /** Releases the cursor; it must not be used afterwards. */
    void destroy();
}
