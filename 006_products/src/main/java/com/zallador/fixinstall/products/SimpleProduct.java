package com.zallador.fixinstall.products;

import com.zallador.fixinstall.framework.IFixProduct;

/**
 * Implements IFixProduct with every getter returning null, so subclasses override only the values
 * they need and inherit null for the rest.
 */
public class SimpleProduct implements IFixProduct
{
  public SimpleProduct()
  {
  }

  public String getId()
  {
    return null;
  }

  public String getVersion()
  {
    return null;
  }

  public String getInputPanel()
  {
    return null;
  }

  public String getShutdownAction()
  {
    return null;
  }

  public String getStartupAction()
  {
    return null;
  }

  public String getRuntimeServerName()
  {
    return null;
  }

}
