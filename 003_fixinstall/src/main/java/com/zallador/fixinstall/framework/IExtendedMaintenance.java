/*
 * Single predicate telling callers whether a given installable unit has a license.
 */
package com.zallador.fixinstall.framework;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface IExtendedMaintenance {
	public boolean hasLicense(IInstallableUnit iu);
}
