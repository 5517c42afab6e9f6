package com.zallador.fixinstall.common.entities;

import java.util.Collection;
import java.util.Map;

/**
 * Each map is keyed by profile name and holds the installation paths that apply to it.
 */
public interface IFixOSGiData
{
	
	/**
	 * 
	 * @return key = profile name, value: List of installation paths where the fix 
	 * was applied.
	 */
	public Map<String, Collection<String>> getOsgiProfilesTargeted();

	
	/**
	 * 
	 * @return key = profile name, value: List of installation paths for Fixes affecting OSGi profiles
	 */
	public Map<String, Collection<String>> getOsgiProfilesPatched();

	
	/**
	 * 
	 * @return key = profile name, value: List of installation paths for "Fixes containing IUs matching filter expressions" 
	 */
	public Map<String, Collection<String>> getOsgiIUsMatchingExpressions();
}
