/*
 * Inherits everything from IntegrationServerProduct except the identifier, which is a fixed
 * string.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class JDBC90Product extends IntegrationServerProduct
{

  public String getId()
  {
    return "jdbcAdapter";
  }

}
