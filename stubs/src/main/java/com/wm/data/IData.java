/*
 * Stand-in for the integration server's pipeline document (outside code no registry serves): an
 * ordered list of key/value pairs, walked and changed through a cursor.
 */
package com.wm.data;

public interface IData {

    /** @return a new cursor positioned before the first pair */
    IDataCursor getCursor();
}
