/*
 * FixServiceException subtype with only message and cause constructors. None of them sets a code
 * or a status, so getCode returns 0 and getStatus returns null.
 */
package com.zallador.fixinstall.spm.api;

public class NoManagerException extends FixServiceException {

	private static final long serialVersionUID = 6666814859131549797L;

	public NoManagerException() {
		super();
	}

	public NoManagerException(String msg) {
		super(msg);
	}

	public NoManagerException(String msg, Throwable t) {
		super(msg, t);
	}

	public NoManagerException(Throwable t) {
		super(t);
	}

}
