/*
 * Inherits everything from IntegrationServerProduct, only replacing the identifier with a fixed
 * string; its constructor is empty.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class DocumentumAdapterProduct extends IntegrationServerProduct
{

  public DocumentumAdapterProduct()
  {
  }

  public String getId()
  {
    return "WmDocumentum";
  }

}
