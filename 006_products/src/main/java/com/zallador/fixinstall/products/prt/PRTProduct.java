/*
 * Product with identifier wmprt that inherits all other behaviour from ISBaseProduct.
 */
package com.zallador.fixinstall.products.prt;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class PRTProduct extends ISBaseProduct {

    /**
     * {@inheritDoc}
     */
    public String getId() {
        return "wmprt";
    }
}
