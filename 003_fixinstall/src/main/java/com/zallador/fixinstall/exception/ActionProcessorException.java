/*
 * Unchecked exception with the four standard constructors; being a RuntimeException, it propagates
 * without any throws clause on the methods it passes through.
 */
package com.zallador.fixinstall.exception;

public class ActionProcessorException extends RuntimeException {

	private static final long serialVersionUID = -3977521136751912867L;

	public ActionProcessorException() {
	}

	public ActionProcessorException(String message) {
		super(message);
	}

	public ActionProcessorException(Throwable cause) {
		super(cause);
	}

	public ActionProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
