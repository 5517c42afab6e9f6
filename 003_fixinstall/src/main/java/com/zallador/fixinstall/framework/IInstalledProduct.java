/*
 * Product found in an installation, with an id, a version and a settable display name.
 */
package com.zallador.fixinstall.framework;

public interface IInstalledProduct {

    String getId();

    String getVersion();

    void setDisplayName(String displayName);

    String getDisplayName();
}
