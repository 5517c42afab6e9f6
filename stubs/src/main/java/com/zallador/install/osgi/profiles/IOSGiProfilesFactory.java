/*
 * Stand-in for the install directory's OSGi profile service (outside code no registry serves; the
 * platform manager hands one to the spm library, OSGiProfilesFactory is the plain one).
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

public interface IOSGiProfilesFactory {

    /** @throws ToolException when no install directory is known */
    IOSGiUtils getOSGiUtils() throws ToolException;
}
