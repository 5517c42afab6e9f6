/*
 * Holds log messages as public static String fields that Eclipse NLS fills from a properties
 * bundle when the class loads. Callers read the fields directly; the static initializer maps each
 * field name to the property key of the same name, so adding a message means adding both a field
 * here and a matching key in the properties file. Fields are grouped by name prefix.
 */
package com.zallador.fixinstall.shared.actions.resources;

import org.eclipse.osgi.util.NLS;

/**
 * Class intended to contain every string message to be printed in some log file
 * through a {@link com.zallador.fixinstall.framework.IFixLogger}.
 * <p>
 * This class allows for externalisation of string messages via the {@code messages.properties} file that shall be in 
 * this same package. 
 */
public class Messages extends NLS {
	/**
	 * Base name in dotted form; NLS turns it into a resource path inside this package and, for the
	 * default locale, prefers a locale-suffixed variant of the properties file when one exists.
	 */
	private static final String BUNDLE = "com.zallador.fixinstall.shared.actions.resources.messages"; //$NON-NLS-1$

	/**
	 * Field names are the lookup keys, so renaming a field without renaming its key leaves that
	 * message unresolved; NLS then assigns a placeholder text naming the missing key instead of
	 * leaving the field null.
	 */
	public static String ODEMessages_ODE_SERVER_START_WL;
	public static String ODEMessages_ODE_START_FAIL_WL;
	public static String ODEMessages_ODE_START_OK_WL;
	public static String ODEMessages_ODE_STOP_TRIGGERED_WL;
	public static String ODEMessages_ODE_STOPPED_FAIL_WL;
	public static String ODEMessages_ODE_STOPPED_OK_WL;

	/**
	 * Unprefixed keys are ordinary property names too; case and underscores must match the file
	 * exactly.
	 */
	public static String EXTRACTING_TO_DIR;

	public static String BrokerExecutor_ERROR_MESSAGE;

	/**
	 * The part before the underscore is part of the key, not a namespace; NLS sees only the full
	 * field name.
	 */
	public static String BrokerRestartAction_INSTALL_DIR;
	public static String BrokerRestartAction_INVOKING;
	public static String BrokerRestartAction_RESTART_BROKER;
	
	public static String BrokerShutdownAction_SHUTDOWN_BROKER;
	public static String BrokerShutdownAction_POST_SHUTDOWN_DELAY;
	public static String BrokerShutdownAction_SHUTDOWN_INTERRUPTED;
	
	public static String CopyDirectoryAction_COULD_NOT_COPY;
	public static String CopyDirectoryAction_NO_SOURCE_DIR;
	public static String CopyDirectoryAction_NO_TARGET_DIR;
	
	public static String DeleteDirectoryAction_ACTION_FAILED_DELETE;
	public static String DeleteDirectoryAction_FAIL_TO_DELETE_DIR;
	public static String DeleteDirectoryAction_NO_TARGET_DIR;
	public static String DeleteDirectoryAction_NO_TARGET_DIR_EXIST;
	public static String DeleteDirectoryAction_TARGET_DIR_DELETED;
	
	public static String IC_Test_Msg1;
	public static String IC_Test_Msg2;
	
	public static String IC_BrokerShutdownAction_Shutdownerror;
	public static String IC_BrokerRestartAction_Restarterror;
	public static String IC_BrokerUtils_ZipEntryMissing;
	public static String IC_BrokerShutdownAction_FileNotFound;
	public static String IC_BrokerRestartAction_FileNotFound;
	public static String IC_BrokerRestart;
	public static String IC_BrokerShutdown;	

	public static String IS_POSTINSTALL_MESSAGE;
	
	public static String ISPackageInstallAction_INSTALLING_PCG;
	
	public static String ISShutdownAction_SHUTTING_DOWN_IS;
	
	public static String ExtractMultiInstanceAction_INSTANCE_DIR;
	
	public static String ACDLActionCreateBakFile_ACDL_BAK_FILE;
	public static String ACDLActionRegenrateBatchFile_GENERATE_BAK_FILE;
	
	
	public static String CSP_CSPUtils_ZipEntryMissing;
	
	public static String CSP_CSPShutdownAction_ShutdownClientError;
	public static String CSP_CSPShutdownAction_Shutdownerror;
	public static String CSP_CSPShutdownAction_ShuttingDownCSP;
	public static String CSP_CSPShutdownAction_URL_Connect_ExceptionMsgContents;
	
	public static String CSP_CSPCustomBackupAction_ZipAccessWarning; 
	public static String CSP_CSPCustomBackupAction_ZipAccessWarning_ExceptionMsgContents; 
	public static String CSP_CSPCustomBackupAction_DeleteInstallDir_Error; 
	public static String CSP_CSPCustomBackupAction_ZipCreationError; 
	public static String CSP_CSPCustomBackupAction_InstallDirWOCSPDirWarning;
	
	public static String CSP_CSPCustomRestoreAction_UninstallOfFixFailed;
	
	public static String CSP_CSPShutdownAction_ActionMessage;
	public static String CSP_CSPBackupAction_ActionMessage;
	public static String CSP_CSPInstallAction_ActionMessage;
	public static String CSP_CSPRestoreAction_ActionMessage;
	
	public static String IS_CLASSPATH_JAR_NOT_FOUND;
	public static String IS_CLASSPATH_CANNOT_UPDATE;
	public static String IS_CLASSPATH_JAR_ALREADY_EXISTS;
	public static String IS_CLASSPATH_IS_PATH_MISSING;
	
	/**
	 * Declaration order has no effect on loading, since NLS assigns fields by name, so new keys
	 * can go into any group.
	 */
	public static String MWS_PRODUCT_INSTALLCHECK;
	public static String MWS_SERVER_INSTANCES;
	public static String MWS_SERVER_INSTANCES_NONE;
	public static String MWS_SERVER_PING;
	public static String MWS_SERVER_PING_SUCCESSFUL;
	public static String MWS_SERVER_PING_UNSUCCESSFUL;
	public static String MWS_SERVER_STATUS;
	public static String MWS_SERVER_START;
	public static String MWS_SERVER_STOP;
	public static String MWS_SERVER_STOP_SUCCESSFUL;
	public static String MWS_SERVER_STOP_UNSUCCESSFUL;
	public static String MWS_SERVER_STOP_UNSUCCESSFUL_PID;
	public static String MWS_SERVER_STOP_SKIPPED;
	public static String MWS_SERVER_INSTANCE_SHUTDOWN;
	public static String MWS_EXTRACT_MSG;
	public static String MWS_EXTRACT_MSG_INSTANCE;
	public static String MWS_EXTRACT_NO_INSTANCES;
	public static String MWS_EXTRACT_ERROR;
	public static String MWS_EXTRACT_INSTANCE_ERROR;
	public static String MWS_UPGRADE_CHECK_ERROR;
	public static String MWS_UPGRADE_RUN;
	public static String MWS_UPGRADE_RUN_ERROR;
	public static String MWS_SERVER_START_SKIP;
	public static String MWS_SERVER_START_OBSOLETE;
	public static String MWS_VERSION_LOG;
	public static String MWS_UPGRADE_SKIP_71;
	public static String MWS_NOT_UPGRADE;
	public static String MWS_SERVER_START_UNSUCCESSFUL;
	public static String MWS_UPDATE_ERROR;
	public static String MWS_UPDATE_PROFILE_ERROR;
	public static String MWS_UPDATE_CLASSPATH_ERROR;
	public static String MWS_CREATE_PROFILE_ERROR;
	public static String MWS_DEPRECATE_PROFILE;
	public static String MWS_CREATE_PROFILE;
	public static String MWS_ITEM_EXISTENCE_CHECK;
	public static String MWS_BACKUP_EXISTENCE_CHECK;
	public static String MWS_ITEM_EXISTENCE_MSG;
	public static String MWS_ITEM_BACKUP_MSG;
	public static String MWS_ITEM_REVERT_MSG;
	public static String MWS_CLEAN_BACKUP_MSG;
	public static String MWS_STATUS_CHECK_FAILED;
	public static String MWS_SHUTDOWN_WARNING;
	public static String MWS_STARTUP;
	public static String MWS_SHUTDOWN;
	public static String MWS_SHUTDOWN_FAILED;

	/**
	 * A key present in the properties file with no field here does not stop loading; only fields
	 * declared in this class receive values.
	 */
	public static String APPMONDC_MISSING_PARAM;
	public static String APPMONDC_MISSING_FILE;
	public static String APPMONDC_REPLACE_TEXT;
	public static String APPMONDC_RUNNING_OS;
	
	public static String AE_SHUTDOWN;

	
	static {
		// Runs once, when the class is first loaded, so every field is set before any code reads a
		// message. The fields have no initializers, so nothing later in the class overwrites the
		// values this block assigns.
		NLS.initializeMessages(BUNDLE, Messages.class);
	}

}
