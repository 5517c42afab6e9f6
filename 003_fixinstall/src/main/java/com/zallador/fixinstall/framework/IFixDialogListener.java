/*
 * Callback that answers an IFixDialog with a Response; SERVICE_NAME holds its service name string.
 */
package com.zallador.fixinstall.framework;

public interface IFixDialogListener {

    public static final String SERVICE_NAME = "com.zallador.fixinstall.app.IFixDialogListener";

    IFixDialog.Response onDialog(IFixDialog dialog);
}
