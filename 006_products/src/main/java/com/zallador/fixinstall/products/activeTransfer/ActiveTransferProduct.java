/*
 * Inherits everything from IntegrationServerProduct except the identifier, which is a fixed
 * string.
 */
package com.zallador.fixinstall.products.activeTransfer;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class ActiveTransferProduct extends IntegrationServerProduct
{

  public String getId()
  {
    return "MFT";
  }

}
