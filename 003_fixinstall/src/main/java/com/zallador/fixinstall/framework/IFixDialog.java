/*
 * Describes a dialog by its plain and HTML message, its button set and its silent-mode handling; a
 * listener answers it with one Response value.
 */
package com.zallador.fixinstall.framework;

public interface IFixDialog {

    String getMessage();

    String getHtmlMessage();

    Type getType();

    boolean isHideInSilentMode();

    Response getSilentModeResponse();

    enum Type {
        OK, OK_CANCEL, YES_NO, YES_NO_CANCEL, CUSTOM
    }

    enum Response {
        OK, CANCEL, YES, NO, CUSTOM
    }

}
