package com.zallador.fixinstall.publisher.fix.internal.tools.manifest;

/**
 * Thrown when a fix manifest cannot be parsed or lacks a required header.
 * 
 * 
 */
public class FixManifestParserException extends RuntimeException {

	/**
	 * Fixed serial id, so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = -5036094321853248886L;

	/**
	 * Constructor
	 * 
	 * @param location
	 *            the location of the fix or manifest.
	 * @param message
	 *            the problem description.
	 */
	public FixManifestParserException(String location, String message) {
		// For example, location f and message "No Fix-Name found in manifest" give "Exception
		// parsing Fix MANIFEST f: No Fix-Name found in manifest".
		super("Exception parsing Fix MANIFEST " + location + ": " + message);
	}
}
