/*
 * Describes a fix by the least data a caller needs to show or plan it: naming, version, state,
 * size, category and flags for pre and post install and uninstall steps. Several accessors have
 * defaults that report no data.
 */
package com.zallador.fixinstall.common.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.eclipse.equinox.p2.metadata.Version;

public interface IFixUnitMinimal
{
	public String getDisplayName();

	public String getGroupName();

	public String getInternalName();

	public Version getVersion();

	public Collection<String> getTargetPlatforms();

	public FixUnitState getState();

	public long getDownloadSize();

	public String getFixCategory();

	public boolean isHasPreInstallSteps();
	
	public boolean isHasPostInstallSteps();
	
	public boolean isHasPreUninstallSteps();
	
	public boolean isHasPostUninstallSteps();

	/**
	 * Default reports no install date by returning null, so callers must handle null.
	 */
	public default Date getInstallDate()
	{
		return null;
	}

	public default boolean isNotUninstallable()
	{
		return false;
	}

	
	/**
	 * Default builds a new empty list on each call, so adding to it affects no later call.
	 */
	public default Collection<ITargetProduct> getTargetProducts()
	{
		return new ArrayList<>();
	}
	
	public default boolean isShutdownRequired()
	{
		return false;
	}

	/**
	 * Returns the product Fix identifier.
	 */
	public default String getFixID()
	{
		// Default is an empty identifier, not null.
		return "";
	}
}
