/*
 * Inherits everything from IntegrationServerProduct except the identifier, which is a fixed
 * string.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class LotusNotesProduct extends IntegrationServerProduct
{

  public String getId()
  {
    return "LotusNotes60";
  }

}
