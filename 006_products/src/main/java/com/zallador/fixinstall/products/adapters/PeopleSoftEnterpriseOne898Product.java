/*
 * Inherits everything from IntegrationServerProduct except the identifier, which is a fixed string
 * value.
 */
package com.zallador.fixinstall.products.adapters;

import com.zallador.fixinstall.products.is.IntegrationServerProduct;

public class PeopleSoftEnterpriseOne898Product extends IntegrationServerProduct
{

  public String getId()
  {
    return "WmPSFT_E1_898";
  }

}
