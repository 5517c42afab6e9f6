package com.zallador.fixinstall.shared.actions.osgi.backup;

/** Exception which will be thrown if any problem occurs during the restore of the p2 profiles of the platform installation. */
public class OSGiPlatformBackupException extends Exception {

	private static final long serialVersionUID = 1L;

	public OSGiPlatformBackupException() {}

	public OSGiPlatformBackupException(String message, Throwable cause) {
		super(message, cause);
	}

	public OSGiPlatformBackupException(String message) {
		super(message);
	}

	public OSGiPlatformBackupException(Throwable cause) {
		super(cause);
	}
}
