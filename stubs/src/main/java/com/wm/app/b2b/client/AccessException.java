/*
 * Stand-in for the integration server client's access failure (outside code no registry serves):
 * the server refused the user or password.
 */
package com.wm.app.b2b.client;

public class AccessException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public AccessException(String message) {
        super(message);
    }
}
