/*
 * Holds the basic display and state data of a fix: names, category, platforms, state, download
 * size and the pre/post install and uninstall step flags. The getters return "" instead of null
 * for the name fields, and getVersion derives the version from internalName. FixUnit extends it
 * and fills these fields from a p2 unit.
 */
package com.zallador.fixinstall.common.entities.impl;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.equinox.p2.metadata.Version;

public class FixUnitMinimal implements IFixUnitMinimal {

	static final String STRING_EMPTY = ""; // NOSONAR

	protected String name;
	protected String groupName;
	/**
	 * getVersion parses the text after the last '_', so the version part must not contain '_'.
	 */
	protected String internalName; // Should be always set the ID_Version of the IU
	protected String fixCategory;

	protected Collection<String> targetPlatforms = new ArrayList<>();

	protected FixUnitState state;
	protected long downloadSize;
	protected boolean hasPreInstallSteps; // NOSONAR
	protected boolean hasPostInstallSteps; // NOSONAR
	protected boolean hasPreUninstallSteps; // NOSONAR
	protected boolean hasPostUninstallSteps; // NOSONAR

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setHasPostInstallSteps(boolean hasPostInstallSteps) {
		this.hasPostInstallSteps = hasPostInstallSteps;
	}

	@Override
	public String getDisplayName() {
		return name != null ? name : STRING_EMPTY;
	}

	@Override
	public String getGroupName() {
		return groupName != null ? groupName : STRING_EMPTY;
	}

	@Override
	public String getInternalName() {
		return internalName != null ? internalName : STRING_EMPTY; // NOSONAR
	}

	@Override
	public Version getVersion() {
		// The version is the part of the internal name after the last '_'.
		String name = getInternalName();
		return Version.create(name.substring(name.lastIndexOf('_') + 1));
	}

	@Override
	public String getFixCategory() {
		// Unlike the other name getters, this may return null.
		return fixCategory;
	}

	@Override
	public Collection<String> getTargetPlatforms() {
		// Returns a copy, so callers cannot change the stored list.
		return targetPlatforms != null ? new ArrayList<>(targetPlatforms) : new ArrayList<>();
	}

	@Override
	public FixUnitState getState() {
		return state;
	}

	@Override
	public long getDownloadSize() {
		return downloadSize;
	}

	@Override
	public boolean isHasPreInstallSteps() {
		return hasPreInstallSteps;
	}

	@Override
	public boolean isHasPostInstallSteps() {
		return hasPostInstallSteps;
	}

	@Override
	public boolean isHasPreUninstallSteps() {
		return hasPreUninstallSteps;
	}

	@Override
	public boolean isHasPostUninstallSteps() {
		return hasPostUninstallSteps;
	}
}
