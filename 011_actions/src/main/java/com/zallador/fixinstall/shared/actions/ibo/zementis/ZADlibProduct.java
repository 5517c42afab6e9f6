/*
 * Describes the product with id "ZADlib" to the fix framework, answering null for version, input
 * panel, startup and shutdown actions and runtime server name, so only the id identifies it.
 */
package com.zallador.fixinstall.shared.actions.ibo.zementis;

import com.zallador.fixinstall.framework.IFixProduct;

public class ZADlibProduct implements IFixProduct {

    @Override
    public String getId() {
        return "ZADlib";
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getInputPanel() {
        return null;
    }

    @Override
    public String getShutdownAction() {
        return null;
    }

    @Override
    public String getStartupAction() {
        return null;
    }

    @Override
    public String getRuntimeServerName() {
        return null;
    }

}
