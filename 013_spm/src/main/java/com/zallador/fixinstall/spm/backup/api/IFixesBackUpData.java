package com.zallador.fixinstall.spm.backup.api;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * This interface holds the fixes backup settings for the installation.
 */
public interface IFixesBackUpData {

	enum FixesBackUpPeriodType {
		DAYS, WEEKS, MONTHS;

		/**
		 * Matching ignores case, so "days" and "Weeks" are accepted. A null string throws
		 * NullPointerException, and any other text throws InvalidParameterException rather than
		 * falling back to a default.
		 */
		public static FixesBackUpPeriodType getFromString(String s) {
			// Locale.US keeps the upper-casing independent of the default locale, so letters such
			// as "i" still match the English constant names.
			s = s.toUpperCase(Locale.US);
			switch (s) {
			case "DAYS":
				return DAYS;
			case "WEEKS":
				return WEEKS;
			case "MONTHS":
				return MONTHS;
			default:
				throw new InvalidParameterException("No such enum type: " + s
						+ "! The only possible values are: DAYS, WEEKS and MONTHS!");
			}
		}
	};

	/**
	 * Indicates what is the period measure value
	 * 
	 * @return the time period measure value
	 */
	FixesBackUpPeriodType getPeriodType();

	/**
	 * Indicates whether the backup clean up option is on
	 * 
	 * @return true if the clean up is on, and false otherwise
	 */
	boolean isCleanup();

	/**
	 * Returns the total value of the period in the appropriate time measure format
	 * 
	 * @return the period total time value
	 */
	int getPeriod();

	/**
	 * Returns the installation directory
	 * 
	 * @return the installation dir
	 */
	File getInstallDir();
}
