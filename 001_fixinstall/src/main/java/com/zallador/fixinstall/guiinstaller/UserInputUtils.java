/*
 * Exposes localized labels from the Messages bundle under shorter names for the input pages. Each
 * constant is read once, when this class is initialized, so all pages share the same values.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.guiinstaller.resources.Messages;

public class UserInputUtils {
	
	public static final String N = Messages.UserInputPage_0;
	public static final String Y = Messages.UserInputPage_1;
	public static final String OK = Messages.UserInputPage_2;
	public static final String ABOUT_TITLE = Messages.UserInputPage_3_wl;
	public static final String SELECT_SCRIPT_FILE = Messages.UserInputPage_4;
	public static final String SELECT_IMAGE_FILE  =  Messages.UserInputPage_5;
	public static final String SELECT = Messages.UserInputPage_6;
	public static final String SELECT_INSTALLATION_DIRECTORY = Messages.UserInputPage_7;
	public static final String NEXT = Messages.UserInputPage_8;
	/**
	 * Declared last among the constants, this one is the label used by the backup deletion page.
	 */
	public static final String BACKUP_DELETE = Messages.UserInputPage_11;

}
