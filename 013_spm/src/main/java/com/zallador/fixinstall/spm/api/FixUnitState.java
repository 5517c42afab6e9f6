/*
 * Lists the states a fix unit can be in. toString returns a readable display name instead of the
 * constant name.
 */
package com.zallador.fixinstall.spm.api;

public enum FixUnitState {
	AVAILABLE("Available"),
	RESOLVED("Resolved"),
	UNRESOLVED("Unresolved"),
	INSTALLED("Installed"),
	REPOENTRY("RepoEntry"),
	MISSING("Missing"),
	NOT_APPLICABLE("Not applicable"),
	DUPLICATE("Duplicate"),
	REINSTALL_AVAILABLE("Reinstall available");

	private String displayName;

	FixUnitState(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * For example, NOT_APPLICABLE prints as "Not applicable".
	 */
	@Override
	public String toString() {
		return this.displayName;
	}
}
