/*
 * Holds localized user and log texts as public static String fields that Eclipse NLS fills in when
 * the class is first loaded. The static block passes the bundle name and this class to
 * NLS.initializeMessages. That call matches each field name to a key in the messages properties
 * file and assigns the key's value to the field. Callers then read the fields directly.
 */
package com.zallador.fixinstall.products.resources;

import org.eclipse.osgi.util.NLS;

/**
 * This is Common Fix product's resource class.
 * All the messages are referred from this class.
 * Messages are loaded from the BUNDLE resource bundle and saved in
 * the String fields declared below.
 */
public class Messages extends NLS {

    /**
     * Base name that NLS resolves on the classpath to messages.properties in this package, trying
     * locale-specific variants for the default locale first. The trailing NON-NLS marker tells the
     * Eclipse string-externalization check that this literal is not a user-facing text.
     */
    private static final String BUNDLE = "com.zallador.fixinstall.products.resources.messages";//$NON-NLS-1$

    /**
     * Each field name is its own lookup key. A field renamed without its key gets NLS's
     * missing-message text instead of the intended value. Fields must stay public, static and
     * non-final, because NLS assigns them reflectively.
     */
    public static String ISBasePanel_IS_PASS;
    public static String ISBasePanel_IS_USER;
    public static String ISBasePanel_IS_HOST;
    public static String ISBasePanel_IS_PORT;
    public static String ISBasePanel_ENTER_IS_PASS;
    public static String ISBasePanel_ENTER_IS_USER;
    public static String ISBasePanel_ENTER_IS_HOST;
    public static String ISBasePanel_IS_USER_LABEL;
    public static String ISBasePanel_IS_PASS_LABEL;
    public static String ISBasePanel_IS_HOST_LABEL;
    public static String ISBasePanel_IS_PING_FAILED;
    public static String ISBasePanel_IS_PORT_LABEL;
    public static String ISBasePanel_ENTER_SSL;
    public static String ISBasePanel_ENTER_IS_PORT;
    /**
     * Prefixes such as ISUtil_ and ISMultiInstanceUtil_ follow the ClassName_KEY naming style used
     * for externalized strings, but the loader only compares whole names and does not check them.
     */
    public static String ISUtil_IS_START_FAILED;
    public static String ISUtil_IS_PING_FAILED;
    public static String ISBasePanel_PORT_VALIDATION;
    public static String ISBasePanel_SSL_LABEL;
    public static String ISMultiInstanceUtil_PCG_NO_BCKUP;
    public static String ISMultiInstanceUtil_SOURCE_FILE_ARCH;
    public static String ISMultiInstanceUtil_TARGET_PCG_NOT_FOUND;
    public static String ISMultiInstanceUtil_IS_PCG_INSTALLED;
    public static String ISMultiInstanceUtil_FAILED_DIR_CREATE;
    public static String ISMultiInstanceUtil_MOVE_SOURCE;
    public static String ISMultiInstanceUtil_UNINSTALL_INST;
    public static String ISMultiInstanceUtil_ADDED_UNINSTALL_INST;
    public static String ISMultiInstanceUtil_PCG_MISSING;
    public static String ISMultiInstanceUtil_INSTALL_IS_PCG;
    public static String ISMultiInstanceUtil_TARGET_PCG;
    public static String ISMultiInstanceUtil_SET_EXEC_PERM;
    public static String IS_PCG_MISSING;

    /**
     * Fields are matched by name only, so their grouping, order and blank lines here have no
     * effect on loading and need not follow the properties file.
     */
    public static String MWSBaseProduct_NOTHING_TO_VALIDATE;
    public static String NothingToValidate;
    public static String CSP_CSPProduct_NothingToValidate;
    public static String CSP_CSPShutdownAction_ShutdownCSPLabel;
    
    public static String MWS_POSTINSTALL_MESSAGE;
    public static String MWS_WAIT_FOR_FIXES;
    public static String MWS_SERVER_COMPONENTS_FAIL;
    public static String MWS_SERVER_XML_FILES_IN_UPDATE_FOLDER;
    public static String MWS_SERVER_STATE_TIMEOUT;
    public static String MWS_SERVER_START_UNSUCCESSFUL;
    public static String MWS_SERVER_START_SUCCESSFUL;
    public static String MWS_SERVER_RESTART_SUCCESSFUL;
    public static String MWS_SERVER_ALREADY_STARTED;
    public static String MWS_SERVER_STATUS_STARTED;
    public static String MWS_SERVER_STATUS_STOPPED;
    public static String MWS_SERVER_BUNDLE_VERSION;
    public static String MWS_PROFILE_COMMAND_FAILED;
    public static String MWS_UPDATE_PROFILE_ERROR;
    public static String MWS_UPDATE_PROFILE;
    public static String MWS_UPDATE_ERROR;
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

    static {
        // Because this runs once in the static initializer, every field is set by the time code
        // outside this class first reads it.
        NLS.initializeMessages(BUNDLE, Messages.class);
    }

}
