package com.zallador.fixinstall.core.utils;

/**
 * Exit status collection
 */
public final class ExitStatusCode {
	/**
	 * Default status.
	 */
	public static final int DEFAULT = -1;

	/**
	 * There was no exception; program terminated OK.
	 */
	public static final int OK = 0;

	/**
	 * Script required more arguments to successfully run.
	 */
	public static final int SCRIPT_MISSING_VALUES = 5;

	/**
	 * Registered product did not match to given image.
	 */
	public static final int UNREGISTERED_PRODUCT = 10;

	/**
	 * Unable to create an image.
	 */
	public static final int IMAGE_CREATING = 15;

	/**
	 * Missing fix(es).
	 */
	public static final int MISSING_FIXES = 20;

	/**
	 * Unsuccessful Login.
	 */
	public static final int UNSUCCESSFUL_LOGIN = 25;

	/**
	 * Unsatisfied requirement.
	 */
	public static final int UNSATISFIED_REQUIREMENT = 30;

	/**
	 * Unsatisfied order of installation.
	 */
	public static final int UNSATISFIED_ORDER_INSTALLATION = 31;

	/**
	 * Issues with SUM profiles (identifying them, creating them or invalid states of).
	 */
	public static final int SUM_PROFILE_ISSUE = 35;

	/**
	 * Answers to actions dialog.
	 */
	public static final int ACTIONS_RESPONSE = 40;

	/**
	 * Canceled automatic action of the SUM.
	 */
	public static final int SUM_ACTION = 45;

	/**
	 * Invalid values of argument(s).
	 */
	public static final int INCORRECT_VALUES = 50;

	/**
	 * Process of updating the Fix Installer itself
	 */
	public static final int SELF_UPDATE = 55;

	/**
	 * If disk space is not enough
	 */
	public static final int NOT_ENOUGHT_DISK_SPACE = 60;

	/**
	 * When a SUM instance is already running
	 */
	public static final int RUNNING_SUM_INSTANCE = 110;

	/**
	 * Holds only constants; grouping the codes in multiples of five leaves room, as 31 shows, for
	 * related codes next to 30.
	 */
	private ExitStatusCode() {
		// Prevents instantiation.
	}
}
