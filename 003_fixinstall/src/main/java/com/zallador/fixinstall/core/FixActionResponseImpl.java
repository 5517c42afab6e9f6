/*
 * Holds the result an action fills in: status, fatal flag, uninstall and post-provisioning
 * instructions, dialogs, OSGi profiles to start, and three multi-valued maps keyed by profile or
 * IU string. The no-arg constructor creates every collection empty, and the other constructors
 * chain to it. Getters return the live collections, so changes made by callers show up here.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class FixActionResponseImpl implements IFixActionResponse {
	IStatus status = null;
	Collection<IInstruction> uninstallInstructions;
	Collection<IFixDialog> dialogs;
	Map<String, Collection<String>> osgiProfilesPatchedWithIUsMap = new HashMap<String, Collection<String>>();
	Map<String, Collection<String>> osgiProfilesTargetedWithIUMap = new HashMap<String, Collection<String>>();
	Map<String, Collection<String>> osgiIUsMatchExpressionMap = new HashMap<String, Collection<String>>();
	Collection<IInstruction> postProvisionInstructions;
	/**
	 * A HashSet, so a profile added more than once is stored once.
	 */
	Collection<String> osgiProfilesToStart = null;

	private boolean fatalError;

	public FixActionResponseImpl() {
		uninstallInstructions = new ArrayList<IInstruction>();
		postProvisionInstructions = new ArrayList<IInstruction>();
		dialogs = new ArrayList<IFixDialog>();
		osgiProfilesToStart = new HashSet<String>();

	}

	public FixActionResponseImpl(IStatus status) {
		this();
		this.status = status;

	}

	/**
	 * Replaces the empty list with the caller's collection, so later add calls modify that
	 * collection directly; passing null makes those add calls throw NullPointerException.
	 */
	public FixActionResponseImpl(IStatus status,
			Collection<IInstruction> uninstallInstructions) {
		this(status);
		this.uninstallInstructions = uninstallInstructions;
	}

	@Override
	public IStatus getStatus() {
		return status;
	}

	@Override
	public Collection<IInstruction> getUnInstallInstructions() {
		return uninstallInstructions;
	}

	@Override
	public void setStatus(IStatus status) {
		this.status = status;

	}

	@Override
	public void setUnInstallInstruction(Collection<IInstruction> instructions) {
		// The same ownership rule as the two-argument constructor applies to the collection passed
		// here.
		uninstallInstructions = instructions;

	}

	@Override
	public void addUnInstallInstruction(Collection<IInstruction> instructions) {
		// Unlike addPostProvisioningInstruction(Collection), a null argument is not ignored;
		// addAll throws NullPointerException.
		uninstallInstructions.addAll(instructions);

	}

	@Override
	public void addUnInstallInstruction(IInstruction instruction) {
		uninstallInstructions.add(instruction);

	}

	@Override
	public void addDialog(ActionDialog dialog) {
		dialogs.add(dialog);

	}

	/**
	 * Not part of the interface; FixActionStatus casts the response to this class to reach it.
	 */
	public Collection<IFixDialog> getDialogs() {
		return dialogs;
	}

	@Override
	public boolean isFatalError() {
		return fatalError;
	}

	@Override
	public void setFatalError(boolean fatal) {
		fatalError = fatal;

	}

	@Override
	public void addPostProvisioningInstruction(IInstruction instruction) {
		postProvisionInstructions.add(instruction);
	}

	@Override
	public void addPostProvisioningInstruction(
			Collection<IInstruction> instructions) {
		// A null collection is ignored.
		if (instructions != null)
			postProvisionInstructions.addAll(instructions);

	}

	@Override
	public Collection<IInstruction> getPostProvisioningInstructions() {
		return postProvisionInstructions;
	}

	@Override
	public void addOSGIProfilesToStart(Collection<String> profiles) {
		// A null collection is ignored.
		if (profiles == null)
			return;
		osgiProfilesToStart.addAll(profiles);

	}

	@Override
	public Collection<String> getOSGIProfilesToStart() {
		return osgiProfilesToStart;
	}

	@Override
	public void addOSGIProfilePatchedWithIUs(String profile, String iUs) {
		// Key order differs among the three maps: here the profile is the key, while the next two
		// methods key by the IU string.
		CoreUtil.put(profile, iUs, osgiProfilesPatchedWithIUsMap);

	}

	@Override
	public void addOSGIProfilesTargetedWithIUs(String iUs, String profiles) {
		CoreUtil.put(iUs, profiles, osgiProfilesTargetedWithIUMap);

	}

	@Override
	public void addOSGIIUsMatchExpression(String iUs, String matchExpression) {
		CoreUtil.put(iUs, matchExpression, osgiIUsMatchExpressionMap);

	}

	public Map<String, Collection<String>> getOSGIProfilesPatchedWithIUs() {
		return osgiProfilesPatchedWithIUsMap;
	}

	public Map<String, Collection<String>> getOSGIProfilesTargetedWithIUs() {
		return osgiProfilesTargetedWithIUMap;
	}

	public Map<String, Collection<String>> getOSGIIUsMatchExpression() {
		return osgiIUsMatchExpressionMap;
	}

}
