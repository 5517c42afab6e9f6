/*
 * Enumerates the states a fix can be in, each with a readable label that toString returns instead
 * of the constant name, e.g. NOT_APPLICABLE prints as "Not applicable".
 */
package com.zallador.fixinstall.common.entities;

/**
 * The states that a Fix can be in.
 */
public enum FixUnitState
{
	AVAILABLE("Available"), RESOLVED("Resolved"), UNRESOLVED("Unresolved"), INSTALLED("Installed"), IMAGED("Imaged"), REPOENTRY(
	"RepoEntry"), MISSING("Missing"), NOT_APPLICABLE("Not applicable"), DUPLICATE("Duplicate"), REINSTALL_AVAILABLE("Reinstall available");

	private String displayName;

	private FixUnitState(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
