package com.zallador.fixinstall.publisher.fix.internal.tools.manifest;

/**
 * This exception is thrown when no manifest is found within a fix package.
 * 
 */
public class InvalidFixManifestException extends FixManifestParserException {

	/**
	 * Separate serial id from the parent, so the two classes serialize independently.
	 */
	private static final long serialVersionUID = -5726303892504226522L;

	/**
	 * @param manifestLocation
	 *            the location where the manifest was expected.
	 * @param message
	 *            the problem description.
	 */
	public InvalidFixManifestException(String manifestLocation, String message) {
		// The message format is inherited from the parent. Here the location is the absolute path
		// where the manifest was expected.
		super(manifestLocation, message);
	}
}
