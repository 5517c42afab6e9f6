/*
 * Inherits everything from IntegrationServerProduct, overriding only the identifier to return a
 * fixed string.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class HBaseAdapterProduct extends IntegrationServerProduct
{

  @Override
  public String getId()
  {
    return "hbase";
  }
}
