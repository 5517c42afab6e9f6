/*
 * Named user input with a string value, password and singleton flags, and an error message. The
 * constants are the input names used as keys.
 */
package com.zallador.fixinstall.framework;

public interface IUserInput {

    /**
     * Each constant is a key string. The constant name and its value can differ, as with
     * SELFUPDATE_CONFIRM holding updateConfirm and TIME_MACHINE_SELECTED_SESSION holding
     * selectedSession. Always reference the constant rather than typing the literal.
     */
    public static final String COMBOOPTION = "combooption";
    public static final String ACTION = "action";
    public static final String INSTALLDIR = "installDir";
    public static final String IMAGEFILE = "imageFile";
    public static final String SCRIPTFILE = "scriptFile";
    public static final String SCRIPTCONFIRM = "scriptConfirm";
    public static final String INSTALL_SP_CONFIRM = "installSP";
    public static final String USE_SSL = "useSSL";
    public static final String EMPOWER_USERNAME = "empowerUser";
    /**
     * The PASSWORD spelling is only the constant name; the key value is the password field.
     */
    public static final String EMPOWER_PASSWORD = "empowerPwd";
    /**
     * Proxy connection settings: protocol, host, a non-proxy host entry, port, and user name and
     * password.
     */
    public static final String PROXY_PROTOCOL = "proxyProtocol";
    public static final String PROXY_HOST = "proxyHost";
    public static final String NON_PROXY_HOST = "nonProxyHost";
    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_USERNAME = "proxyUsername";
    public static final String PROXY_PASSWORD = "proxyPassword";
    public static final String CREATE_EMPOWER_IMAGE = "createEmpowerImage";
    /**
     * Key for the chosen fixes, held like every input as one string value.
     */
    public static final String SELECTEDFIXES = "selectedFixes";
    public static final String SELFUPDATE_CONFIRM = "updateConfirm";
    public static final String IMAGE = "image";
    public static final String DIAGNOSER_KEY = "diagnoserKey";
    public static final String TARGET_FILEPATH = "targetFilepath";
    public static final String TARGET_PRINTER = "targetPrinter";
    public static final String PERIOD_TYPE = "periodType";
    public static final String BACKUP_DELETE_PERIOD = "backupDeletePeriod";
    public static final String IMAGE_PLATFORM = "imagePlatform";
    public static final String TIME_MACHINE_SELECTED_SESSION = "selectedSession";


    /**
     * Returns the input's key name, which matches one of the constants above.
     */
    String getName();

    void setValue(String value);

    String getValue();

    /**
     * Marks inputs whose value is secret, such as those under the password keys.
     */
    boolean isPassword();

    /**
     * Tells whether only one input of this name may exist.
     */
    boolean isSingleton();

    String getErrorMessage();

    /**
     * Stores the message from validation; the parameter name shows it takes a validation response.
     */
    void setErrorMessage(String validateResponse);
}
