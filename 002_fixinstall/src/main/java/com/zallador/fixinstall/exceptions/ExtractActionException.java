/*
 * Unchecked exception that carries an integer code beside an optional message and cause; each
 * constructor sets the final code once, and getCode returns it.
 */
package com.zallador.fixinstall.exceptions;

public class ExtractActionException extends RuntimeException {
    private static final long serialVersionUID = 8460356990632230194L;
    private final int         code;


    public ExtractActionException(int code) {
        super();
        this.code = code;
    }

    public ExtractActionException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The actionsResponse argument becomes the code, just as the code parameter does in the other
     * constructors.
     */
    public ExtractActionException(String message, int actionsResponse) {
        super(message);
        this.code = actionsResponse;
    }

    public ExtractActionException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
