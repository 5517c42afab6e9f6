package com.zallador.fixinstall.shared.actions.designer.actions;

/**
 * Failure of a Designer fix step; the message of a wrapped exception becomes this one's message.
 */
public class DesignerPlatformException extends Exception {

	private static final long serialVersionUID = 1L;

	public DesignerPlatformException(String message) {
		super(message);
	}

	public DesignerPlatformException(Exception cause) {
		// The cause must not be null, since its message is read; a cause without a message leaves
		// this one null.
		super(cause.getMessage(), cause);
	}
}
