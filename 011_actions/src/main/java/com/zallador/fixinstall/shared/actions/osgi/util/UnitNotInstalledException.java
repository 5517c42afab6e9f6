/*
 * Provisioning error carrying an ERROR status whose plug-in id is the literal "unknown" and whose
 * message is the caller's text.
 */
package com.zallador.fixinstall.shared.actions.osgi.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

public class UnitNotInstalledException extends ProvisionException {

	private static final long serialVersionUID = -354798735184503370L;

	public UnitNotInstalledException(String message) {
		super(new Status(IStatus.ERROR, "unknown", message));
	}
}
