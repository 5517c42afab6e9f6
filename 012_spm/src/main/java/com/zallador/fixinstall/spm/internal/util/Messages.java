/*
 * Fills the public static string fields from the messages resource bundle once, when the class
 * initializes.
 */
package com.zallador.fixinstall.spm.internal.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE = "com.zallador.fixinstall.resources.messages";

	public static String PrivacyPolicyLabel;
	public static String PrivacyPolicyLabelHtml;

	static {
		NLS.initializeMessages(BUNDLE, Messages.class);
	}
}
