/*
 * Checked exception for repository failures that can carry a numeric error code, and optionally a
 * cause, alongside its message.
 */
package com.zallador.fixinstall.spm.api;

public class FixRepositoryException extends Exception {
	private static final long serialVersionUID = 1261203092737815408L;
	
	/**
	 * Has the same value as FixServiceException.ERR_REPOSITORY_CREATE.
	 */
	public final static int ERR_REPOSITORY_CREATE = 1000;

	/**
	 * Stays 0 when a constructor without a code argument is used.
	 */
	private int code;

	public FixRepositoryException() {
		super();
	}
	
	public FixRepositoryException(String msg) {
		super(msg);		
	}
	
	public FixRepositoryException(String msg, int code) {
		super(msg);
		this.code = code;
	}
	
	public FixRepositoryException(String msg, int code, Throwable th) {
		super(msg, th);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
}
