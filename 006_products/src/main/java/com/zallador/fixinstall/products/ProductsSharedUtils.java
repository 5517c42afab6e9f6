package com.zallador.fixinstall.products;

import com.zallador.fixinstall.installer.utils.DistManUtils;

/**
 * Helpers shared by the product classes and the actions that use them.
 */
public class ProductsSharedUtils
{
  /**
   * True when the program runs on Windows; the core's DistManUtils makes the check.
   */
  public static boolean isWindows()
  {
    // MWSUtil.MWS_CMD picks mws.bat or mws.sh from this.
    return DistManUtils.isWindows();
  }
}
