/*
 * Holds string constants naming product identifiers; MashzoneProduct returns PRODUCTNAME_MASHZONE
 * as its identifier, so changing a value changes what that product reports.
 */
package com.zallador.fixinstall.products.acs.products;

public class ACSProductConstants
{

  public static final String PRODUCTNAME_PPM = "InstallPPM";
  public static final String PRODUCTNAME_PPM_CC_PLUGIN = "ACSspm";
  public static final String PRODUCTNAME_MASHZONE = "InstallMashZone";
  public static final String PRODUCTNAME_INFRASTRUCTURE = "InstallInfrastructure";
  public static final String PRODUCTNAME_PPMGUI = "InstallPPMGUI";

  public ACSProductConstants()
  {
  }

}
