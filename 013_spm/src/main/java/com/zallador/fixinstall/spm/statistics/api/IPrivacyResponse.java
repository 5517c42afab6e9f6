package com.zallador.fixinstall.spm.statistics.api;

import java.util.Locale;

/**
 * This interface is used to find if the product is allowed to upload
 * statistics.
 * When we have no information about the privacy consent, we will prompt
 * the user.
 */
public interface IPrivacyResponse {
	 
	enum UserPrivacyChoice {
		YES, NO, PROMPT;
		/**
		 * Unlike the backup period parser, this never rejects input. Any text other than yes or
		 * no, in any case, maps to PROMPT. A null input still throws NullPointerException.
		 */
		public static UserPrivacyChoice getFromString (String input) {
			input = input.toUpperCase (Locale.US);
			switch (input) {
			case "YES":
				return YES;
			case "NO":
				return NO;
			// Unknown or unexpected answers fall back to asking the user again instead of assuming
			// consent or refusal.
			default:
				return PROMPT;
			}
		}
	};
	
	/**
	 * Return the option of the statistic data upload 
	 * 
	 * @return the option on showing the Privacy consent question
	 */
	UserPrivacyChoice getUserPrivacyAnswer ();
	
	/**
	 * Return the privacy message whether in plain or HTML message
	 * 
	 * @param addHTMLMarkers
	 *         	  States whether the return string will be in plain or as marked-up document
	 * @return the privacy message
	 */
	String getPrivacyMessage (boolean addHTMLMarkers);

	/** 
	 * This method will set the value of user privacy choice 
	 */
	void setUserPrivacyAnswer (UserPrivacyChoice choice);

}
