/*
 * Value object for an installed product identified by id and version, with a settable display name
 * that only toString uses.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

public class InstalledProductImpl implements IInstalledProduct {

  private static final IFixLogger logger = LoggerFactory.getLogger(InstalledProductImpl.class);
  
  public InstalledProductImpl(String id, String version) {
    super();
    this.id = id;
    this.version = version;
  }

  String id;
  String version;
  private String displayName;
  
  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Equality uses only id and version; the display name is ignored.
   */
  public boolean equals(Object o) {
    if (!(o instanceof InstalledProductImpl))
      return false;
    InstalledProductImpl otherCasted = (InstalledProductImpl) o;
    return (this.id.equals(otherCasted.id) && this.version.equals(otherCasted.version));
  }
    
  public int hashCode() {
    // Mixing in only the version length stays consistent with equals, because equal versions have
    // equal lengths; e.g. version "1.0" adds 3.
    return this.id.hashCode()*17 + this.version.length();
  }

  public void setDisplayName(String strDisplayName)
  {
    displayName = strDisplayName;
  }
  public String getDisplayName()
  {
    
    return displayName;
  }

  public String toString()
  {
    // 18 is only the starting capacity; the builder grows as the three fields are appended.
    StringBuilder sb = new StringBuilder(18);
    try
    {
      sb.append(" name: ").append(getDisplayName());
      sb.append(" ver: ").append(getVersion());
      sb.append(" id: ").append(getId());
    }
    catch (Exception e)
    {
      logger.error("Exception in toString method - " + e.getMessage());
    }
    return sb.toString();
  }

  
}
