/*
 * Extends SimpleProduct, supplying an identifier from ACSProductConstants and a fixed shutdown
 * action name, while the other getters still return null.
 */
package com.zallador.fixinstall.products.acs.products;

import com.zallador.fixinstall.products.SimpleProduct;

public class MashzoneProduct extends SimpleProduct
{

  public MashzoneProduct()
  {
  }

  @Override
  public String getId()
  {
    return ACSProductConstants.PRODUCTNAME_MASHZONE;
  }

  @Override
  public String getShutdownAction()
  {
    return "shutdownMashZone";
  }

}
