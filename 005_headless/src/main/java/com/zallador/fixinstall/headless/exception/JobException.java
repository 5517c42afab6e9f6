package com.zallador.fixinstall.headless.exception;

/**
 * A job that cannot be started, found or updated (null or unknown id, missing status or time), or
 * a job whose operation failed.
 */
public class JobException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept; no cause is chained.
     */
    public JobException(String message) {
        super(message);
    }
}
