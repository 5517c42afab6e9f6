/*
 * Identifies the ODE product through a package-visible id field and names odStopAction as its
 * shutdown action.
 */
package com.zallador.fixinstall.products.ode;

import com.zallador.fixinstall.products.SimpleProduct;

public class ODEProduct extends SimpleProduct {
    String id="ODE";

    public String getId() {
        return id;
    }
    
    public String getShutdownAction() {
        return "odStopAction";
    }    

}
