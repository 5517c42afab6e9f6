package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;

import java.net.URI;
import java.util.Set;

/**
 * Queries of the Designer p2 profile shared by the Designer fix actions.
 */
public class DesignerPlatformInstall {

	/**
	 * Returns the first installed version of the unit in the profile at source; a unit that is
	 * not installed gives a DesignerPlatformException.
	 */
	public static String getCurrentVersion(URI source, String installIU) throws DesignerPlatformException {
		try {
			Set<String> versions = FixFrameworkUtil.getUnitVersions(source, installIU);
			// Only element 0 is used, so which version counts as first depends on the set's
			// iteration order. An empty set fails the index, and the catch turns that into a
			// DesignerPlatformException.
			return versions.toArray(new String[versions.size()])[0];
		} catch (Exception e) {
			throw new DesignerPlatformException(e);
		}
	}
}
