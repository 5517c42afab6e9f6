/*
 * Inherits from IntegrationServerProduct and returns the same identifier string as JDBC90Product.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class JDBC910Product extends IntegrationServerProduct
{

  public String getId()
  {
    return "jdbcAdapter";
  }

}
