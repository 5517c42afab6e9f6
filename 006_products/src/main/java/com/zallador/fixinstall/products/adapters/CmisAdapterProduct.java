/*
 * Inherits everything from IntegrationServerProduct, only replacing the identifier with a fixed
 * string; its constructor is empty.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class CmisAdapterProduct extends IntegrationServerProduct
{

  public CmisAdapterProduct()
  {
  }

  public String getId()
  {
    return "WmCmis";
  }

}
