/*
 * Reuses all behaviour of MWSBaseProduct and replaces only the identifier with a fixed string.
 */
package com.zallador.fixinstall.products.activeTransfer;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class ActiveTransferUIPortalProduct extends MWSBaseProduct
{

  public ActiveTransferUIPortalProduct()
  {
  }

  public String getId()
  {
    return "MFTTransfer";
  }
}
