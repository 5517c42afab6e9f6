/*
 * Stand-in for the integration server client's service failure (outside code no registry serves):
 * a failed call, holding the exception that caused it (e.g. a refused connection).
 */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Exception originalException;

    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Exception originalException) {
        super(message, originalException);
        this.originalException = originalException;
    }

    /** @return the exception that made the call fail, null when the server reported the failure */
    public Exception getOriginalException() {
        return originalException;
    }
}
