/*
 * Stand-in for the install tools' failure (outside code no registry serves).
 */
package com.zallador.install.tools;

public class ToolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ToolException(String message) {
        super(message);
    }

    public ToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
