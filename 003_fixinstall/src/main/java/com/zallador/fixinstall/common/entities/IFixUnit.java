package com.zallador.fixinstall.common.entities;

import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A wrapper around the corresponding IU.
 */
public interface IFixUnit extends IFixUnitMinimal
{
	public String getName();

	@Override
	public String getFixCategory();

	public String getVersionAsString();

	public int getFixNumber();

	public boolean isSubFix();

	public IInstallableUnit getIU();

	public String getProperty(String propertyName);

	/**
	 * Overrides the state calculated when the chain was created
	 * 
	 * @param state
	 *            The new state to use
	 */
	public void setState(FixUnitState state);

	public List<IFixRequirement> getFixRequirements();

	public boolean isCustomDiagnoser();

	public String getCustomDiagnoserKey();

	public IExtendedFixData getExtendedFixData();

	public boolean isSuperFix();

	/**
	 * By default nothing matches; implementations that evaluate requirements must override this.
	 */
	public default boolean isMatch(IFixRequirement requirement)
	{
		return false;
	}

	public IFixOSGiData getOSGiData();

	/**
	 * Falls back to an empty string, not null, when no IU is attached.
	 */
	public default String getInternalId()
	{
		return getIU() != null ? getIU().getId() : "";
	}

	public default boolean isExtendedMaintenance()
	{
		return false;
	}

	public Collection<IFixProduct> getMatchedRequireProducts();

	
	public Map<String, Collection<String>> getOSGIProfilesTargeted();

	
	public Map<String, Collection<String>> getOSGIProfilesPatched();

	
	public Map<String, Collection<String>> getOSGIIUsMatchingExpressions();


	/**
	 * Reports whether this is an OSGi fix being reinstalled.
	 */
	public boolean isOSGIFixReinstall();
	
	/**
	 * @return Map where key: Property name, value: Collection of instructions to be executed on fix installation.
	 */
	public Map<String, Collection<IInstruction>> getInstructions();
}
