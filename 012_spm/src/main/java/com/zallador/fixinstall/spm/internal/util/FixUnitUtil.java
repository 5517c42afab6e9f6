package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.internal.FixTargetProduct;
import com.zallador.fixinstall.spm.internal.FixUnit;
import com.zallador.fixinstall.spm.internal.UpdateManagerFixUnit;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
 * Static helpers that build FixUnit objects from p2 installable units, filter and compare fixes,
 * and read fix metadata stored as IU and profile properties.
 */
public final class FixUnitUtil {
	public static final String PROFILE_PROP_OSGI_TARGETPROFILES = "targetProfiles";
	public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES = "patchedProfiles";
	public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS = "matchExpressions";

	static final Logger logger = LoggerFactory.getLogger(FixUnitUtil.class);

	private FixUnitUtil() {
	}

	public static FixUnit createFixUnit(IInstallableUnit iu, FixUnitState state) {
		return createFixUnit(iu, state, false);
	}

	/**
	 * Works out the manual-step flags from the IU once, so every FixUnit created through here
	 * carries them whether or not it is the Update Manager subclass.
	 */
	public static FixUnit createFixUnit(IInstallableUnit iu, FixUnitState state, boolean isUpdateManager) {
		FixUnit fix = isUpdateManager ? new UpdateManagerFixUnit(iu, state) : new FixUnit(iu, state);
		fix.setHasPreInstallSteps(ManualPhaseUtil.hasPreInstallSteps(iu));
		fix.setHasPostInstallSteps(ManualPhaseUtil.hasPostInstallSteps(iu));
		fix.setHasPreUninstallSteps(ManualPhaseUtil.hasPreUninstallSteps(iu));
		fix.setHasPostUninstallSteps(ManualPhaseUtil.hasPostUninstallSteps(iu));
		return fix;
	}

	public static Predicate<IInstallableUnit> filterByVersion(Version version) {
		return iu -> version == null ? true : iu.getVersion().getOriginal().startsWith(version.toString());
	}

	public static Predicate<IInstallableUnit> filterByDiagnoserKey(Set<String> diagnosersSet) {
		// A null set matches every IU. An IU without a diagnoser key is tested as the empty
		// string.
		return iu -> diagnosersSet == null || diagnosersSet.contains(getCustomDiagnoserKey(iu));
	}

	public static Predicate<IInstallableUnit> filterByFixId_Version(Set<String> diagnosersSet) {
		// An entry may be either "id_version" or a bare id. Either form matches, so {"fixA"}
		// matches every version of fixA. A null set matches every IU.
		return iu -> diagnosersSet == null ? true : diagnosersSet.contains(String.format("%s_%s", iu.getId(), iu.getVersion()))
				|| diagnosersSet.contains(iu.getId());
	}

	public static Predicate<? super IInstallableUnit> filterByEmpowerFixId(Set<String> fixSet) {
		return iu -> fixSet == null ? true : fixSet.contains(getEmpowerFixID(iu));
	}

	public static Predicate<IInstallableUnit> filterByFixIDVersion(String fixIDVersion) {
		// The expected form is "id_version", with the version as its toString gives it. A null
		// argument matches every IU.
		return iu -> fixIDVersion == null ? true : fixIDVersion.equals(String.format("%s_%s", iu.getId(), iu.getVersion()));
	}

	public static Predicate<IInstallableUnit> filterByFixID(String fixID) {
		return iu -> fixID == null ? true : fixID.equals(iu.getId());
	}

	public static Predicate<IInstallableUnit> filterByEmpowerID(String fixID) {
		return iu -> fixID == null ? true : fixID.equals(getEmpowerFixID(iu));
	}

	public static Function<IInstallableUnit, FixUnit> mapIInstallableToFixUnit(final IArtifactRepository artRepo) {
		return mapIInstallableToFixUnit(artRepo, false);
	}

	/**
	 * Every mapped unit starts as AVAILABLE. Its download size is only set when a repository is
	 * given, so it stays at its default otherwise.
	 */
	public static Function<IInstallableUnit, FixUnit> mapIInstallableToFixUnit(final IArtifactRepository artRepo, boolean isUpdateManager) {
		return iu -> {
			FixUnit unit = createFixUnit(iu, FixUnitState.AVAILABLE, isUpdateManager);
			if (artRepo != null) {
				unit.setDownloadSize(getFixDownloadSize(iu, artRepo));
			}
			return unit;
		};
	}

	/**
	 * Sums the "download.size" property of the first descriptor of each artifact. Artifacts with
	 * no descriptor or no size are logged and skipped rather than failing the whole sum.
	 */
	public static long getFixDownloadSize(IInstallableUnit iu, IArtifactRepository artRepo) {
		Collection<IArtifactKey> lstArtifacts = iu.getArtifacts();
		// The sum is kept in an int and widened on return, so a total above Integer.MAX_VALUE
		// wraps before it reaches the long. A size that is not numeric throws
		// NumberFormatException.
		int downloadSize = 0;

		for (IArtifactKey artKey : lstArtifacts) {
			if (artRepo.getArtifactDescriptors(artKey).length == 0) {
				logger.error("Missing descriptor for artifact: " + artKey);
				continue;
			}
			IArtifactDescriptor desc = artRepo.getArtifactDescriptors(artKey)[0];
			String strDownloadSize = desc.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
			if (strDownloadSize == null) {
				logger.error("No such property \"download.size\"");
				continue;
			}

			downloadSize += Integer.parseInt(strDownloadSize);
		}

		return downloadSize;
	}

	public static Map<String, String> getAdditionalFixProperties(IInstallableUnit iu) {
		Map<String, String> result = new HashMap<String, String>();
		String prodsCntProp = iu.getProperty("com.zallador.wm.fix.additionalPropertyCnt");

		// without a count, a single unnumbered name/value pair is read
		if (prodsCntProp == null || prodsCntProp.trim().isEmpty()) {
			String key = iu.getProperty("com.zallador.wm.fix.additionalPropertyName");
			String value = iu.getProperty("com.zallador.wm.fix.additionalPropertyValue");

			if (key != null && value != null) {
				result.put(key, value);
			}

			return result;
		}

		// A count that is present but not numeric throws NumberFormatException. A count of 0 or
		// less yields an empty map.
		int prodsCnt = Integer.parseInt(prodsCntProp);

		// Numbered pairs start at 1. With a count of 3, names ".1" to ".3" are read, and a pair
		// missing either half is skipped. A later duplicate name overwrites an earlier one.
		for (int i = 1; i <= prodsCnt; i++) {
			String key = iu.getProperty("com.zallador.wm.fix.additionalPropertyName." + i);
			String value = iu.getProperty("com.zallador.wm.fix.additionalPropertyValue." + i);

			if (key != null && value != null) {
				result.put(key, value);
			}
		}

		return result;
	}

	public static Optional<IInstallableUnit> getSubFixIU(IMetadataRepository metaRepo, IInstallableUnit iu) {
		Optional<IInstallableUnit> subFix = Optional.ofNullable(null);
		String subFixName = iu.getProperty("com.zallador.wm.fix.subFixName");
		String subFixVersion = iu.getProperty("com.zallador.wm.fix.subFixVersion");

		if (subFixName != null) {
			// Only the name is checked for null. A name with no version property passes null to
			// Version.create.
			org.eclipse.equinox.p2.metadata.Version version = org.eclipse.equinox.p2.metadata.Version.create(subFixVersion);
			IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(subFixName, version);
			IQueryResult<IInstallableUnit> queryResult = metaRepo.query(query, null);
			if (queryResult != null && !queryResult.isEmpty()) {
				// If several IUs match, the first one from the iterator is taken.
				subFix = Optional.of(queryResult.iterator().next());
			}
		}

		return subFix;
	}

	public static String getEmpowerFixID(IInstallableUnit iu) {
		// Returns "" when the property is absent, never null.
		return iu.getProperty("com.zallador.fix.empowerFixId", "");
	}

	/**
	 * Returns the map of metadata describing the profiles that this IU targets.
	 * This metadata is structured on a map where the keys represent the OSGi
	 * bundles IDs and the values represent a collection of IDs for the profiles
	 * that contain the same bundle.
	 *
	 */
	public static Map<String, Collection<String>> getOSGiProfilesTarget(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_TARGETPROFILES);
	}

	/**
	 * Returns the map of metadata describing the patched profiles. This
	 * metadata is structured on a map where the keys represent the OSGi bundles
	 * IDs and the values represent a collection of IDs for the profiles that
	 * contain the same bundle.
	 *
	 */
	public static Map<String, Collection<String>> getOSGiPatchedProfiles(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_PATCHEDPROFILES);
	}

	/**
	 * Returns a map that contains the matching expression for a certain bundle.
	 * In this case the bundle is represented by the key, while the expression
	 * is mapped to the value.
	 *
	 */
	public static Map<String, Collection<String>> getIUsMatchingExpressions(IInstallableUnit iu, IProfile profile) {
		return getIUsCustomMap(iu, profile, PROFILE_PROP_OSGI_MATCHEXPRESSIONS);
	}

	/**
	 * Returns true if IU has attribute with value <i>com.zallador.wm.fix.notUninstallable</i>, and that is set to true. False otherwise.
	 *
	 */
	public static boolean isNotUninstallable(IInstallableUnit iu) {
		return Boolean.parseBoolean(iu.getProperty("com.zallador.wm.fix.notUninstallable"));
	}

	private static Map<String, Collection<String>> getIUsCustomMap(IInstallableUnit iu, IProfile profile, String keyName) {

		Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();
		// The value is read from the profile's per-IU properties, not from the IU itself. If it is
		// absent, an empty mutable map is returned.
		String targetProfilesProp = profile.getInstallableUnitProperty(iu, keyName);
		if (targetProfilesProp != null) {
			result = convertStringToMap(targetProfilesProp, ";", ":");
		}
		return result;
	}

	/**
	 * Parses strings such as "a:x,y;b:z;a:w" into {a=[x,y,w], b=[z]}. A repeated key merges into
	 * one set, and a key with no ":" part maps to an empty set.
	 */
	private static Map<String, Collection<String>> convertStringToMap(String inputString, String entrySeparator, String entryKeyValueSeparator) {
		Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();
		final int keyIdx = 0;
		final int valueIdx = 1;

		Collection<String> entries = BaseUtil.stringToCollection(inputString, entrySeparator);
		for (String entry : entries) {
			// Both separators are used as split regexes. Only the first two pieces of an entry are
			// used, so the text after a second ":" is dropped.
			String[] entryKeyValue = entry.split(entryKeyValueSeparator);
			boolean hasEntryValue = entryKeyValue.length > 1;
			String entryKey = entryKeyValue[keyIdx];
			Collection<String> valueList;

			if (!result.containsKey(entryKey)) {
				valueList = new HashSet<String>();
			} else {
				valueList = result.get(entryKey);
			}

			if (hasEntryValue) {
				String entryValue = entryKeyValue[valueIdx];
				valueList.addAll(BaseUtil.stringToCollection(entryValue, ","));
			}

			result.put(entryKey, valueList);
		}

		return result;
	}

	/**
	 * Compares the versions of two fixes with the same ID.
	 *
	 * @param fix1
	 * @param fix2
	 * @return true if fix1 version greater than fix2 version otherwise false
	 */
	public static boolean isFixGreaterThan(IFixUnit fix1, IFixUnit fix2) {
		// Fixes with different IDs are never ordered, so this returns false even if fix1 has the
		// higher version.
		if (fix1.getP2Unit().getId().equals(fix2.getP2Unit().getId())) {
			return fix1.getVersion().compareTo(fix2.getVersion()) > 0;
		}
		return false;
	}

	/**
	 * Checks whether two fixes are equal or the first one has a greater version.
	 *
	 * @param fix1
	 * @param fix2
	 * @return true if fix1 version greater or equal than fix2 version otherwise
	 *         false
	 */
	public static boolean isFixGreaterOrEqualsThan(IFixUnit fix1, IFixUnit fix2) {
		// Equality here comes from IFixUnit.equals, which may differ from "same id and same
		// version".
		if (fix1.equals(fix2)) {
			return true;
		}
		return isFixGreaterThan(fix1, fix2);
	}

	/**
	 * Checks whether the products required by a fix are installed.
	 *
	 * @param fixUnit           The fix to be checked
	 * @param installedProducts The installed products
	 * @return true if the required products are installed or no products are given, otherwise false
	 */
	public static boolean isRequiredProductsInstalled(IFixUnit fixUnit, Set<String> installedProducts) {
		// An empty installed set passes every fix. A null set throws NullPointerException.
		if (installedProducts.isEmpty()) {
			return true;
		}
		Collection<String> targetProductIds = new HashSet<>();
		Collection<String> multipleMandatoryRequiredProducts = new HashSet<>();
		for (ITargetProduct currentTargetProduct : fixUnit.getTargetProducts()) {
			if (currentTargetProduct.isMandatory()) {
				//multiple mandatory products
				multipleMandatoryRequiredProducts.add(currentTargetProduct.toPlainForm());
			} else {
				targetProductIds.add(currentTargetProduct.toPlainForm());
			}
		}
		// One optional product being installed is enough.
		boolean isContainProducts = !Collections.disjoint(installedProducts, targetProductIds);

		if (!multipleMandatoryRequiredProducts.isEmpty()) {
			//it will be true only if all required products are installed.
			isContainProducts |= installedProducts.containsAll(multipleMandatoryRequiredProducts);
		}
		return isContainProducts;
	}

	/**
	 * Splits the products separated by the & sign.
	 *
	 * @param productString The string containing the products separated by the & sign.
	 * @return The list with the split required products <code>List</code> of <code>String</code>.
	 */
	public static List<String> splitTargetProductsRequired(String productString) {
		List<String> result = new ArrayList<>();
		String[] requiredProducts = productString.split("&");
		for (String reqProd : requiredProducts) {
			// Prefixes "wMProduct." where it is missing, so "IS_10.5&UM_10.5" becomes
			// ["wMProduct.IS_10.5", "wMProduct.UM_10.5"].
			reqProd = reqProd.startsWith("wMProduct.") ? reqProd : "wMProduct." + reqProd;
			result.add(reqProd);
		}
		return result;
	}

	/**
	 * Parses the target products string separated by the & sign
	 *
	 * @param productString - The string containing the products separated by the & sign.
	 * @return The list with the required products <code>List</code> of <code>FixTargetProduct</code>.
	 */
	public static List<FixTargetProduct> getTargetProductsRequired(String productString) {
		List<FixTargetProduct> result = new ArrayList<>();
		String[] requiredProducts = productString.split("&");
		for (String reqProd : requiredProducts) {
			// Every product listed with & is marked mandatory, which isRequiredProductsInstalled
			// then checks with containsAll.
			FixTargetProduct targetProduct = new FixTargetProduct(reqProd);
			targetProduct.setMandatory(true);
			result.add(targetProduct);
		}
		return result;
	}

	/**
	 * Checks whether a fix is applicable for the current installation. The
	 * check is made by verifying if at least one of the product IDs is
	 * installed and if the fix specifies as target platform the current
	 * platform
	 *
	 * @param fix               The fix to be checked
	 * @param installedProducts The set containing the IDs of the installed products
	 * @return The fix's applicability
	 */
	public static boolean isFixApplicable(IFixUnit fix, Set<String> installedProducts) {
		return !Collections.disjoint(fix.getTargetProductIds(), installedProducts) && EnvironmentUtil.isPlatformMatch(fix.getTargetPlatforms());
	}

	/**
	 * Computes the total size of a collection of selected fixes
	 *
	 * @param fixUnits The fixes whose download size will be computed
	 * @return The combined size of the selected fixes
	 */
	public static long getFixesSize(Collection<IFixUnit> fixUnits) {
		return fixUnits.stream().mapToLong(IFixUnit::getDownloadSize).sum();
	}

	/**
	 * Returns the Custom Diagnoser key for an IInstallableUnit.
	 *
	 */
	public static String getCustomDiagnoserKey(IInstallableUnit iu) {
		return iu.getProperty("com.zallador.wm.customdiagnoser.key", "");
	}

	/**
	 * The total download size as the sum of the download size for the provided fixes and the for the available self update patch.
	 *
	 * @param fixUnits                     for which the total download size will be computed.
	 * @param availableSelfUpdatePatch     which will be applied, if the source contains Update Manager fix.
	 * @param sourceArtifactRepository     that contains the fixes packages.
	 * @return total download size.
	 */
	public static long getTotalDownloadSize(Collection<IFixUnit> fixUnits, Collection<IInstallableUnit> availableSelfUpdatePatch, IArtifactRepository sourceArtifactRepository) {
		long totalFixesSize = FixUnitUtil.getFixesSize(fixUnits);
		long totalSelfUpdatesSize = 0;
		for (IInstallableUnit iu : availableSelfUpdatePatch) {
			totalSelfUpdatesSize += FixUnitUtil.getFixDownloadSize(iu, sourceArtifactRepository);
		}
		return (totalFixesSize + totalSelfUpdatesSize);
	}

	/**
	 * Determines if a fix should be processed base on user access.
	 *
	 * @param fix                    The fix unit.
	 * @param accessibleProductsForFix A collection of accessible product names with their version
	 * @return true if the fix should be processed otherwise false.
	 */
	public static boolean filterByUserAccess(IFixUnit fix, Set<String> accessibleProductsForFix) {
		// Fixes that are not extended-maintenance always pass. The others need at least one
		// accessible target product and all mandatory ones, each matched as "name_version".
		return !fix.isExtendedMaintenance() || isFilterFixByTargetProducts(fix.getTargetProducts(), accessibleProductsForFix);
	}

	/**
	 * Determines if a fix should be processed base on target product access.
	 *
	 * @param targetProducts        The targetProducts of a fix unit.
	 * @param allSuitsProducts      A collection of accessible product names with their version
	 * @return true if the fix should be processed otherwise false.
	 */
	private static boolean isFilterFixByTargetProducts(Collection<ITargetProduct> targetProducts, Set<String> allSuitsProducts) {
		return targetProducts.stream().anyMatch(tp -> allSuitsProducts.contains(tp.getName() + "_" + tp.getVersion()))
				&& targetProducts.stream().filter(tp -> tp.isMandatory()).allMatch(tp -> allSuitsProducts.contains(tp.getName() + "_" + tp.getVersion()));
	}

	/**
	 * Determines if a fix is installed after specific product
	 * 
	 * @param f           The fix unit.
	 * @param productsTimeStamp There are the product installation timestamp.
	 * @return true if the fix is installed after the product otherwise false.
	 */
	public static boolean isFixInstalledAfterProduct(IFixUnit f, Map<String, Date> productsTimeStamp) {
		Set<String> fixTargetProducts = f.getTargetProducts().stream().map(tp -> tp.getName()).map(InstallationUtil.removeWMProductPrefix())
				.collect(Collectors.toSet());
		
		// True if the fix install date is strictly later than the timestamp of any target product.
		// Products with no timestamp entry are ignored, so a fix with none of its products in the
		// map returns false.
		return productsTimeStamp.entrySet().stream().filter(kvp -> fixTargetProducts.contains(kvp.getKey())).anyMatch(kvp -> f.getInstallDate().compareTo(kvp.getValue()) > 0);
	}

	/**
	 * Gets collection of fixes that should be removed
	 * 
	 * @param fixesForFiltration             from which fixes will be determined if it should be removed
	 * @param installedProductsVersions      set of installed products with versions
	 * @param productsTimeStamp              there are the product installation timestamp
	 * @return collection of fixes that should be removed
	 */
	public static Set<IFixUnit> getFixesForRemove(Collection<IFixUnit> fixesForFiltration, Set<String> installedProductsVersions, Map<String, Date> productsTimeStamp) {
		// Patch feature groups are never put in the removal set. Every other fix is removed if its
		// required products are missing or it is not newer than one of them.
		Set<IFixUnit> fixesToRemove = fixesForFiltration.stream().filter(f -> !f.getInternalName().startsWith("com.zallador.fixinstall.feature.patch.feature.group"))
				.filter(
						f ->
				// fix will be removed if it does not have any required product installed
				!isRequiredProductsInstalled(f, installedProductsVersions)
						// or the fix was installed before the product
						|| !isFixInstalledAfterProduct(f, productsTimeStamp)).collect(Collectors.toSet());

		return fixesToRemove;
	}
	
}
