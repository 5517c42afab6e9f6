/*
 * Integration Server product type that inherits everything except its id, which is fixed as a
 * literal.
 */
package com.zallador.fixinstall.products.tn;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class TNWebManagerProduct extends IntegrationServerProduct {  
    
    @Override
    public String getId() {
        return "TNWebManager";
    }

}
