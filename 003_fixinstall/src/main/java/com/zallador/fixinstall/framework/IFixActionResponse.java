/*
 * Mutable result of one action: a status, uninstall instructions, dialogs, OSGi profiles patched
 * or targeted with unit names, profiles to start, post-provisioning instructions and a fatal error
 * flag.
 */
package com.zallador.fixinstall.framework;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

public interface IFixActionResponse {
	public IStatus getStatus();

	public Collection<IInstruction> getUnInstallInstructions();

	public void setStatus(IStatus status);

	public void setUnInstallInstruction(Collection<IInstruction> inst);

	public void addUnInstallInstruction(IInstruction inst);

	public void addUnInstallInstruction(Collection<IInstruction> inst);

	public void addDialog(ActionDialog dialog);

	/**
	 * Unit names arrive as one comma-separated string for each profile tag rather than as a
	 * collection.
	 */
	public void addOSGIProfilePatchedWithIUs(String osgiProfileTag, String iUNamesCSV);

	public void addOSGIProfilesTargetedWithIUs(String osgiProfileTag, String iUNamesCSV);

	public void addOSGIIUsMatchExpression(String osgiProfileTag, String strExpresion);

	public boolean isFatalError();

	public void setFatalError(boolean fatalError);

	public void addOSGIProfilesToStart(Collection<String> props);

	public Collection<String> getOSGIProfilesToStart();

	public void addPostProvisioningInstruction(IInstruction inst);

	public void addPostProvisioningInstruction(Collection<IInstruction> inst);

	public Collection<IInstruction> getPostProvisioningInstructions();
}
