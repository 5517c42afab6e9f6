/*
 * Holds three maps about a p2 unit and a profile, each filled once by FixUnitUtil when the object
 * is built. The getters return those same maps, not copies, so a change made by one caller is seen
 * by every other holder.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.IFixOSGiData;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class FixOSGiData implements IFixOSGiData
{
	private Map<String, Collection<String>> osgiProfilesTargeted = new HashMap<>();
	private Map<String, Collection<String>> osgiProfilesPatched = new HashMap<>();
	private Map<String, Collection<String>> osgiIUsMatchingExpressions = new HashMap<>();
	
	public FixOSGiData(IInstallableUnit iu, IProfile profile)
	{
		// Without a profile nothing is computed, and all three getters return the empty maps the
		// fields start with.
		if (profile != null)
		{
			osgiIUsMatchingExpressions = FixUnitUtil.getIUsMatchingExpressions(iu, profile);
			osgiProfilesPatched = FixUnitUtil.getOSGiPatchedProfiles(iu, profile);
			osgiProfilesTargeted = FixUnitUtil.getOSGiProfilesTarget(iu, profile);
		}
	}
	
	@Override
	public Map<String, Collection<String>> getOsgiProfilesTargeted()
	{
		return osgiProfilesTargeted;
	}
	
	@Override
	public Map<String, Collection<String>> getOsgiProfilesPatched()
	{
		return osgiProfilesPatched;
	}
	
	
	@Override
	public Map<String, Collection<String>> getOsgiIUsMatchingExpressions()
	{
		return osgiIUsMatchingExpressions;
	}

	@Override
	public String toString()
	{
		return "FixOSGiData [osgiProfilesTargeted=" + osgiProfilesTargeted + ", osgiProfilesPatched=" + osgiProfilesPatched
				+ ", osgiIUsMatchingExpressions=" + osgiIUsMatchingExpressions + "]";
	}

	
}
