/*
 * Wraps a p2 requirement as a named product requirement with a version range. The values are read
 * by position from the parameters of the requirement's match expression when the object is built.
 */
package com.zallador.fixinstall.common.entities.impl;

import com.zallador.fixinstall.common.entities.IFixRequirement;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.metadata.IRequirement;

public class FixRequirement implements IFixRequirement
{

	private String name;
	private OSGiVersion minVersion;
	private OSGiVersion maxVersion;
	
	private static final int NAME_IDX = 0;
	private static final int MIN_VERSION_IDX = 2;
	/**
	 * Index 1 is not read; only the name, min and max positions are used.
	 */
	private static final int MAX_VERSION_IDX = 3;
	
	public FixRequirement(IRequirement requirement)
	{
		Object[] reqParams = requirement.getMatches().getParameters();
		
		name = (String)reqParams[NAME_IDX];
		minVersion = (OSGiVersion)reqParams[MIN_VERSION_IDX];
		// With no parameter at index 3 the range collapses to the min version, e.g. a min of 1.0
		// gives min and max both 1.0.
		maxVersion = reqParams.length > MAX_VERSION_IDX ? (OSGiVersion)reqParams[MAX_VERSION_IDX] : minVersion;
	}
	
	
	@Override
	public String getName()
	{
		return name;
	}

	
	@Override
	public OSGiVersion getMinVersion()
	{
		return minVersion;
	}

	
	@Override
	public OSGiVersion getMaxVersion()
	{
		return maxVersion;
	}
}
