/*
 * Static helpers that turn p2 installable units (IUs) into FixUnit objects, and filter, size and
 * compare them. Each Predicate factory accepts every IU when its argument is null, so callers can
 * chain the filters on a stream of IUs and then map them with mapIInstallableToFixUnit. That
 * mapper builds AVAILABLE units and, when given an artifact repository, fills in each unit's
 * download size. Other helpers read fix metadata from IU properties or from per-IU profile
 * properties, parse target-product strings, and decide whether a fix is visible to a user or
 * applies to the installed products. The class keeps no state.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.ITargetProduct;
import com.zallador.fixinstall.common.entities.impl.FixTargetProduct;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.common.entities.impl.UpdateManagerFixUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.Version;

/**
 * Implements the constants interface so that WM_PRODUCT_PREFIX and CD_KEY can be used without
 * qualification.
 */
public final class FixUnitUtil implements IUsPropertiesConstants {
	
	/**
	 * These three keys name per-IU properties stored in the profile, not on the IU itself, and are
	 * read through getIUsCustomMap.
	 */
	public static final String PROFILE_PROP_OSGI_TARGETPROFILES = "targetProfiles";
	public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES = "patchedProfiles";

	public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS = "matchExpressions";
	
	private FixUnitUtil() {
		
	}
	
	public static FixUnit createFixUnit(IInstallableUnit iu, FixUnitState state) {
		return createFixUnit(iu, state, false);
	}

	/**
	 * The four manual-step flags are set only when getManualPhases returns something. Otherwise
	 * they keep whatever defaults FixUnit gives them.
	 */
	public static FixUnit createFixUnit(IInstallableUnit iu, FixUnitState state, boolean isUpdateManager) {
		FixUnit fix = isUpdateManager ? new UpdateManagerFixUnit(iu, state) : new FixUnit(iu, state);

		Collection<String> manualSteps = ManualInstructionsUtil.getManualPhases(iu);
		if(!manualSteps.isEmpty()) {
			fix.setHasPreInstallSteps(ManualInstructionsUtil.hasPreInstallInstructions(iu));
			fix.setHasPostInstallSteps(ManualInstructionsUtil.hasPostInstallInstructions(iu));
			fix.setHasPreUninstallSteps(ManualInstructionsUtil.hasPreUninstallInstructions(iu));
			fix.setHasPostUninstallSteps(ManualInstructionsUtil.hasPostUninstallInstructions(iu));
		}

		return fix;
	}
	
	public static Predicate<IInstallableUnit> filterByVersion(Version version) {
		return iu -> version == null ? true : iu.getVersion().getOriginal().startsWith(version.toString());
	}
	
	public static Predicate<IInstallableUnit> filterByDiagnoserKey(Set<String> diagnosersSet) {
		// getCustomDiagnoserKey returns "" for an IU without the key, so such IUs pass only if the
		// set contains "".
		return iu -> diagnosersSet == null || diagnosersSet.contains(FixUnitUtil.getCustomDiagnoserKey(iu));
	}
	
	/**
	 * filter with FixID_Version or FixID
	 */
	public static Predicate<IInstallableUnit> filterByFixId_Version(Set<String> diagnosersSet) {
		// Accepts an IU listed either as "id_version" or as the bare id. For example, the set
		// {"fixA"} lets every version of fixA through.
		return iu -> diagnosersSet == null || (diagnosersSet.contains(String.format("%s_%s", iu.getId(), iu.getVersion())) || diagnosersSet.contains(iu.getId()));
	}
	
	public static Predicate<IInstallableUnit> filterByFixIDVersion(String fixIDVersion) {
		return iu -> fixIDVersion == null || fixIDVersion.equals(String.format("%s_%s", iu.getId(), iu.getVersion()));
	}
	
	public static Predicate<IInstallableUnit> filterByFixID(String fixID) {
		return iu -> fixID == null || fixID.equals(iu.getId());
	}
	
	public static Function<IInstallableUnit, FixUnit> mapIInstallableToFixUnit(IArtifactRepository artRepo) {
		return mapIInstallableToFixUnit(artRepo, false);
	}
	
	public static Function<IInstallableUnit, FixUnit> mapIInstallableToFixUnit(IArtifactRepository artRepo, boolean isUpdateManager) {
		return iu -> {
			// Every mapped unit starts as AVAILABLE. Without a repository, the download size is
			// left at the FixUnit default, and getFixesSize later sums that default.
			FixUnit unit = createFixUnit(iu, FixUnitState.AVAILABLE, isUpdateManager);
			if (artRepo != null) {
				unit.setDownloadSize(getFixDownloadSize(iu, artRepo));
			}
			return unit;
		};
	}
	
	/**
	 * Adds up the "download.size" property of the first descriptor of each artifact. Artifacts
	 * with no descriptor, or with no such property, add nothing. For example, artifacts sized 100
	 * and 250 give 350. A non-numeric size makes Integer.parseInt throw NumberFormatException.
	 */
	public static long getFixDownloadSize(IInstallableUnit iu, IArtifactRepository artRepo) {
		Collection<IArtifactKey> lstArtifacts = iu.getArtifacts();
		int downloadSize = 0;
		for (IArtifactKey artKey : lstArtifacts) {
			if(artRepo.getArtifactDescriptors(artKey).length == 0)
				continue;
			IArtifactDescriptor desc = artRepo.getArtifactDescriptors(artKey)[0];
			String strDownloadSize = desc.getProperty("download.size");
			if(strDownloadSize == null)
				continue;
			downloadSize += Integer.parseInt(strDownloadSize);
		}
		return downloadSize;
	}
	
	/**
	 * method to collect possible additional properties of the fix
	 * 
	 * @return a map of property name and value
	 */
	public static Map<String, String> getAdditionalFixProperties(IInstallableUnit iu) {
		Map<String, String> result = new HashMap<>();
		
		String prodsCntProp = iu.getProperty("com.zallador.wm.fix.additionalPropertyCnt");
		// There are two layouts. With no count, or a blank one, a single unsuffixed name/value
		// pair is read. With a count, pairs suffixed ".1" to ".n" are read. For example, a count
		// of "2" reads ".1" and ".2".
		if(prodsCntProp == null || prodsCntProp.trim().isEmpty()) {
			String key = iu.getProperty("com.zallador.wm.fix.additionalPropertyName");
			String value = iu.getProperty("com.zallador.wm.fix.additionalPropertyValue");
			if(key != null && value != null)
				result.put(key, value);
		} else {
			// A non-numeric count throws NumberFormatException. A count of 0 or less reads
			// nothing.
			int prodsCnt = Integer.parseInt(prodsCntProp);
			for (int i = 1; i <= prodsCnt; i++) {
				String key = iu.getProperty("com.zallador.wm.fix.additionalPropertyName." + i);
				String value = iu.getProperty("com.zallador.wm.fix.additionalPropertyValue." + i);
				// A pair is kept only when both name and value are present. A later pair with the
				// same name overwrites an earlier one.
				if(key != null && value != null)
					result.put(key, value);
			}
		}
			
		return result;
	}
	
	public static Optional<IInstallableUnit> getSubFixIU(IMetadataRepository metaRepo, IInstallableUnit iu ) {
		Optional<IInstallableUnit> subFix = Optional.ofNullable(null);
		final String subFixName = iu.getProperty("com.zallador.wm.fix.subFixName");
		final String subFixVersion = iu.getProperty("com.zallador.wm.fix.subFixVersion");
		// The lookup runs only when the sub-fix name is set. If the query returns several units,
		// the first one from the iterator is used.
		if(subFixName != null) {
			org.eclipse.equinox.p2.metadata.Version version = org.eclipse.equinox.p2.metadata.Version.create(subFixVersion);
			IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(subFixName, version);
			IQueryResult<IInstallableUnit> queryResult = metaRepo.query(query, null);
			if(queryResult != null && !queryResult.isEmpty())
				subFix = Optional.of(queryResult.iterator().next());
		}
		return subFix;
	}
	
	public static String getEmpowerFixID(IInstallableUnit iu) {
		// Returns "" when the property is absent, never null.
		return iu.getProperty("com.zallador.fix.empowerFixId", "");
	}
	
	public static Map<String, Collection<String>> getOSGiProfilesTarget(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_TARGETPROFILES);
	}
	
	public static Map<String, Collection<String>> getOSGiPatchedProfiles(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_PATCHEDPROFILES);

	}

	public static Map<String, Collection<String>> getIUsMatchingExpressions(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_MATCHEXPRESSIONS);

	}
	
	public static boolean isNotUninstallable(IInstallableUnit iu) {
		// Boolean.parseBoolean gives true only for "true" in any letter case. An absent property
		// gives false.
		return Boolean.parseBoolean(iu.getProperty("com.zallador.wm.fix.notUninstallable"));
	}
	
	private static Map<String, Collection<String>> getIUsCustomMap(IInstallableUnit iu, IProfile profile, String keyName) {
		Map<String, Collection<String>> result = new HashMap<>();
		
		// A missing profile property yields an empty map rather than null.
		String targetProfilesProp = profile.getInstallableUnitProperty(iu, keyName);
		if(targetProfilesProp != null) {
			result = convertStringToMap(targetProfilesProp, ";", ":");
		}
		
		return result;
	}
	
	private static Map<String, Collection<String>> convertStringToMap(String inputString, String entrySeparator, String entryKeyValueSeparator) {
		Map<String, Collection<String>> result = new HashMap<>();

		final int keyIdx = 0, valueIdx = 1;
		// entries separated by ";"
		Collection<String> entries = BaseUtil.stringToCollection(inputString, entrySeparator);
		for (String entry : entries) {
			// separating the entry into 2 parts --> products key and list of profiles value separated by ":"
			String[] entryKeyValue = entry.split(entryKeyValueSeparator);
			boolean hasEntryValue = entryKeyValue.length > 1;
			
			String entryKey = entryKeyValue[keyIdx];
			Collection<String> valueList;
			// Entries with the same key share one set, so their values merge. For example, "p:x"
			// and "p:y" give p -> {x, y}.
			if(!result.containsKey(entryKey)) {
				valueList = new HashSet<>();
			} else {
				valueList = result.get(entryKey);
			}
			
			// An entry with no separator, such as "p", still creates its key, mapped to an empty
			// set.
			if(hasEntryValue) {
				String entryValue = entryKeyValue[valueIdx];
				// entries with values (profile/pattern) block format is "products:profiles/pattern"
				valueList.addAll(BaseUtil.stringToCollection(entryValue, ","));
			}

			result.put(entryKey, valueList);
		}
		
		return result;
	}
	
	public static boolean isFixGreaterThan(IFixUnit fix1, IFixUnit fix2) {
		// Fixes with different IU ids are never greater than each other. Versions are compared
		// only for the same id.
		if (fix1.getIU().getId().equals(fix2.getIU().getId())) {
			return fix1.getVersion().compareTo(fix2.getVersion()) > 0;
		}
		return false;
	}
	
	public static boolean isFixGreaterOrEqualsThan(IFixUnit fix1, IFixUnit fix2) {
		// Equal fixes count as greater-or-equal even before their ids and versions are compared.
		if (fix1.equals(fix2)) {
			return true;
		}
		return isFixGreaterThan(fix1, fix2);
	}
	
	public static List<String> splitTargetProductsRequired(String productString) {
		List<String> result = new ArrayList<>();
		// Splits on "&" and adds the product prefix unless it is already there. For example,
		// "A&wMProduct.B" gives ["wMProduct.A", "wMProduct.B"].
		String[] requiredProducts = productString.split("&");
		for (String reqProd : requiredProducts) {
			reqProd = reqProd.startsWith(WM_PRODUCT_PREFIX) ? reqProd : WM_PRODUCT_PREFIX + reqProd;
			result.add(reqProd);
		}
		
		return result;
	}

	/**
	 * Mapping the required target products string to mandatory FixTargetProduct objects
	 * @return list of FixTargetProduct
	 */
	public static List<FixTargetProduct> getTargetProductsRequired(String productString) {
		List<FixTargetProduct> result = new ArrayList<>();
		// Unlike splitTargetProductsRequired, no prefix is added here. Each part becomes a product
		// marked mandatory.
		String[] requiredProducts = productString.split("&");
		for (String reqProd : requiredProducts) {
			FixTargetProduct targetProduct = new FixTargetProduct(reqProd);
			targetProduct.setMandatory(true);
			result.add(targetProduct);
		}

		return result;
	}


	/**
	 * Results the total download size of the fixes
	 * @return the sum of all download sizes
	 */
	  public static long getFixesSize(Collection<IFixUnit> fixUnits) {
		// Sums the sizes already stored on the units; nothing is read from a repository here.
		return fixUnits.stream().mapToLong(IFixUnitMinimal::getDownloadSize).sum();
    }

	public static String getCustomDiagnoserKey(IInstallableUnit iu) {
		return iu.getProperty(IUsPropertiesConstants.CD_KEY, "");
	}
	
	/**
	 * Methods used to retrieve the total download size of all iu and put these to create the final size
	 * @return total download size of fixes and self-updates
	 */
	public static long getTotalDownloadSize(Collection<IFixUnit> fixUnits, Collection<IInstallableUnit> availableSelfUpdatePatch, IArtifactRepository sourceArtifactRepository) {
		
        long totalFixesSize = FixUnitUtil.getFixesSize(fixUnits);
        long totalSelfUpdatesSize = 0;
        // Self-update IUs are measured against the repository. It must be non-null whenever this
        // collection is non-empty, because getFixDownloadSize uses it directly.
        for (IInstallableUnit iu : availableSelfUpdatePatch) {
			totalSelfUpdatesSize += getFixDownloadSize(iu, sourceArtifactRepository);
		}
        
		return totalFixesSize + totalSelfUpdatesSize;
    }	
	
	/**
	 * Check if the user has access to the fix. Fixes that are not extended maintenance are visible to any user,
	 * otherwise at least one target product and all mandatory target products must be accessible.
	 */
	public static boolean filterByUserAccess(IFixUnit fix, Set<String> accessibleProductsForFix) {
		return !fix.isExtendedMaintenance() || FixUnitUtil.isFilterFixByTargetProducts(fix.getTargetProducts(), accessibleProductsForFix);
	}	
	
	/**
	 * Checks if any of the fix's non-mandatory target products or all of its mandatory target products are installed.
	 * Returns true when no installed products are given.
	 * @return true if the fix's required products are installed 
	 */
	public static boolean isRequiredProductsInstalled(IFixUnit fixUnit, Set<String> installedProducts) {
		// An empty installed set means no constraint, so every fix passes.
		if (installedProducts.isEmpty()) {
			return true;
		}
		
		Collection<String> targetProductIds = new HashSet<>();
		Collection<String> multipleMandatoryRequiredProducts = new HashSet<>();
		
		for(ITargetProduct currentTargetProduct : fixUnit.getTargetProducts()) {
			if(currentTargetProduct.isMandatory()) {
				multipleMandatoryRequiredProducts.add(currentTargetProduct.toPlainForm());
			}
			else {
				targetProductIds.add(currentTargetProduct.toPlainForm());
			}
		}
		
		// Passes if any non-mandatory product is installed, or if every mandatory one is. For
		// example, with targets A (optional), M1 and M2 (mandatory): installed {A} passes, {M1}
		// fails and {M1, M2} passes. A fix with no target products fails.
		boolean isContainProducts = !Collections.disjoint(installedProducts, targetProductIds);
		if(!multipleMandatoryRequiredProducts.isEmpty()) {
			isContainProducts |= installedProducts.containsAll(multipleMandatoryRequiredProducts);
		}
		
		return isContainProducts;
	}
	
	/**
	 * method for mapping a general String type to the specific target product object
	 * @return the set of target products 
	 */
	public static Set<ITargetProduct> mapStringProductsToITargetProducts(Collection<String> productsWithVersion) {
		// The strings are collected into a Set, so products that FixTargetProduct treats as equal
		// appear once.
		final Set<ITargetProduct> targetProducts = productsWithVersion.stream().map(FixTargetProduct::new).collect(Collectors.toSet());
		return targetProducts;
	}	
	
	/**
	 * check by comparing all the list of target product against the user's access collection if any of the target products and all mandatory products are present.
	 */
	private static boolean isFilterFixByTargetProducts(Collection<ITargetProduct> targetProducts, Set<String> allSuitsProducts) {
		// Products are matched as "name_version". Mandatory products also count toward the
		// any-match, and a fix with no target products is never accessible.
		return targetProducts.stream().anyMatch(tp -> allSuitsProducts.contains(tp.getName() + "_" + tp.getVersion())) 
				&& targetProducts.stream().filter(ITargetProduct::isMandatory).allMatch(tp -> allSuitsProducts.contains(tp.getName() + "_" + tp.getVersion()));
	}

	public static String addFixPrefix(String fix) {
		// Null is returned as null. The prefix is added at most once, so "X" becomes "wMFix.X" and
		// "wMFix.X" stays unchanged.
		if (fix == null) return fix;

		final String fixPrefix = "wMFix.";
		if (!fix.startsWith(fixPrefix)) {
			fix = fixPrefix + fix;
		}

		return fix;
	}
	
	public static Predicate<? super IInstallableUnit> filterByEmpowerFixId(Set<String> fixSet) {
		// getEmpowerFixID returns "" when the property is absent, so such IUs pass only if the set
		// contains "".
		return iu -> fixSet == null || fixSet.contains(FixUnitUtil.getEmpowerFixID(iu));
	}
	
	public static boolean isFixInstalledBeforeTargetProduct(String iuRequiredProductName, long iuTimestamp, Map<String, Long> propFilesTimestamps) {
		// check if required product IS NOT installed
		if(!isProductInstalled(iuRequiredProductName, propFilesTimestamps)) {
			return true;
		}
		
		// else check if fix timestamp is lower than product timestamp --> so fix was installed BEFORE the product
		if (iuTimestamp < propFilesTimestamps.get(iuRequiredProductName)) {
			return true;
		}
		
		return false;
	}

	private static boolean isProductInstalled(String iuRequiredProductName, Map<String, Long> installedPropFilesTimestamps) {
		return installedPropFilesTimestamps.containsKey(iuRequiredProductName);
	}

}
