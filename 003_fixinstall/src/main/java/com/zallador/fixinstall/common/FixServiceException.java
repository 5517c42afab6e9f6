package com.zallador.fixinstall.common;

import org.eclipse.core.runtime.IStatus;

/**
 * Exception class used for errors occurring during installation of fixes
 */
public class FixServiceException extends Exception {

	/**
	 * The status is transient, so it is lost on serialization and getMessage then shows only the
	 * base message.
	 */
	private static final long serialVersionUID = -8461832278104415930L;

	private transient IStatus status;

	/**
	 * Stays 0 unless a constructor taking a code is used; 0 is not one of the ERR_ codes.
	 */
	private int code;

	/** Repository already exists in the destination folder */
	public static final int ERR_REPOSITORY_CREATE = 1_000;

	/** Destination location is not an empty directory */
	public static final int ERR_REPOSITORY_CREATE_NON_EMPTY = 1_001;

	/** Repository source is a file and is not a directory */
	public static final int ERR_REPOSITORY_PUBLISH_NOT_DIR = 2_001;

	/** Repository source doesn't exists */
	public static final int ERR_REPOSITORY_PUBLISH_NOT_EXISTS = 2_002;

	/** Repository source doesn't represent an existing repository */
	public static final int ERR_REPOSITORY_NOT_IMAGE = 2_003;

	/** Repository destination already exists */
	public static final int ERR_REPOSITORY_DEST_EXISTS = 2_004;

	/** Error while importing a repository image */
	public static final int ERR_REPOSITORY_ERROR_IMPORT_IMAGE = 2_005;

	/** Cannot remove the repository */
	public static final int ERR_REPOSITORY_CANNOT_REMOVE = 2_006;

	/** Failed to store credentials for repository */
	public static final int ERR_REPOSITORY_LOGIN_STORE_CREDENTIALS = 3_001;

	/** No installed fixes found */
	public static final int ERR_NO_INSTALLED_FIXES = 3_001;

	/** Failed to initialize update manager bootstrapper */
	public static final int ERR_CANNOT_INITIALIZE_BOOTSTRAPPER = 4_001;

	/** Failed to install update manager */
	public static final int ERR_CANNOT_INSTALL_UPDATEMANAGER = 4_002;




	/**
	 * Default constructor.
	 */
	public FixServiceException() {
		super();
	}

	public FixServiceException(final String msg) {
		super(msg);
	}

	public FixServiceException(final String msg, final int code) {
		super(msg);
		this.code = code;
	}

	public FixServiceException(final String msg, final Throwable t) {
		super(msg, t);
	}

	public FixServiceException(final String msg, final int code, final Throwable t) {
		this(msg, t);
		this.code = code;
	}

	public FixServiceException(final String msg, final IStatus status, final Throwable t) {
		super(msg, t);
		this.status = status;
	}

	public FixServiceException(final Throwable t) {
		super(t);
	}
	
	public IStatus getStatus() {
		return status;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		final StringBuilder sb = new StringBuilder();
		// When the exception has no message of its own, this appends the text "null".
		sb.append(super.getMessage());
		if (status != null) {
			sb.append(System.lineSeparator()).append(status.getMessage());
		}
		return sb.toString();
	}

}
