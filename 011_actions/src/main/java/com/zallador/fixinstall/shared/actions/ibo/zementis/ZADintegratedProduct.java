/*
 * Describes the product with id "ZADintegrated" to the fix framework; its only other non-null
 * value is the startup action name "startZADIntegratedServer", while version, input panel,
 * shutdown action and runtime server name are null.
 */
package com.zallador.fixinstall.shared.actions.ibo.zementis;

import com.zallador.fixinstall.framework.IFixProduct;

public class ZADintegratedProduct implements IFixProduct {

    @Override
    public String getId() {
        return "ZADintegrated";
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
        return "startZADIntegratedServer";
    }

    @Override
    public String getRuntimeServerName() {
        return null;
    }

}
