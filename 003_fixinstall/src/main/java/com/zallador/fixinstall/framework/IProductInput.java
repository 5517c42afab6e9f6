package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.framework.ui.IUIControl;

/**
 * Input from a product panel; the constants below are the input names used to look them up.
 */
public interface IProductInput extends IUserInput {

    //-- Integration Server Inputs
    String IS_SSL = "isSSL";
    String IS_HOST = "isHost";
    String IS_PORT = "isPort";
    String IS_USERNAME = "isUsername";
    /**
     * The PASSWORD spelling is only the constant name; the key value is still the password field.
     */
    String IS_PASSWORD = "isPassword";

    //-- My webMethods Server Inputs
    String MWS_HOST = "mwsHost";
    String MWS_PORT = "mwsPort";
    String MWS_USERNAME = "mwsUsername";
    String MWS_PASSWORD = "mwsPassword";
    String MWS_INSTANCE = "mwsInstance";
    String MWS_INSTANCES = "mwsInstances";

    // Broker
    String BROKER_PORT = "brokerPort";

    //-- Sudo Input parameters
    String SUDO_CONFIRM = "sudoConfirm";
    String SUDO_PASSWORD = "sudoPassword";


    String getName();

    String getValue();

    /**
     * Tracks whether this value has passed validation; setValue does not reset it.
     */
    boolean isValidated();

    void setValidated(boolean validated);

    void setValue(String value);

    boolean isPassword();

    IUIControl getUIControl();

    void setUIControl(IUIControl uiControl);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);
}
