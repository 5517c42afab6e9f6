/*
 * Wraps a p2 installable unit as an installable fix. It reads display name, group, category, fix
 * number, target products, platforms, sub/super-fix links and the install date from the unit's
 * properties and the profile. There are two construction paths. The state-and-profile constructors
 * fill the display and product data. The ISharedContext constructors fill the installation
 * instructions and, when given a profile, the OSGi profile maps and the reinstall flag.
 * Requirements are built lazily on first request. Equality and hashing use only internalName,
 * which holds the unit id and version. Jackson serializes an instance through the IFixUnitMinimal
 * view.
 */
package com.zallador.fixinstall.common.entities.impl;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IExtendedFixData;
import com.zallador.fixinstall.common.entities.IFixOSGiData;
import com.zallador.fixinstall.common.entities.IFixRequirement;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.ITargetProduct;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.InstructionReader;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.BaseUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.framework.ISharedContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * The different fixes have different implementation, almost all of the
 * functionality is delegated to the fix p2Unit.
 */
@JsonSerialize(as = IFixUnitMinimal.class)
public class FixUnit extends FixUnitMinimal implements IFixUnit, IUsPropertiesConstants {

	private static final IFixLogger logger = LoggerFactory.getLogger(FixUnit.class);

	/**
	 * Profile property on the unit that holds the install time as text in milliseconds;
	 * parseLongSilently turns it into a Date.
	 */
	private static final String TIMESTAMP_PROPERTY = "installTimestamp"; // NOSONAR

	/**
	 * Profile property names that the profile-aware ISharedContext constructor reads; their values
	 * fill the three OSGi maps below.
	 */
	public static final String PROFILE_PROP_OSGI_TARGETPROFILES = "targetProfiles";
	public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES = "patchedProfiles";
	public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS = "matchExpressions";

	/**
	 * Declared again here rather than using the inherited field; this class's getFixCategory reads
	 * this one, for example "id_10.5.0" for version 10.5.0.12.
	 */
	private String fixCategory;
	private int fixNumber;
	private boolean isSubFix;

	/**
	 * Replaced as a whole by populateTargetProductIds in the state constructor; the ISharedContext
	 * constructors keep this empty list.
	 */
	private Collection<FixTargetProduct> targetProductIds = new ArrayList<>();// NOSONAR

	/**
	 * Source of id, version and properties; getVersion, getName, toString and getProperty all read
	 * it directly.
	 */
	protected IInstallableUnit p2Unit;

	// The fix is Custom diagnoser.
	private boolean isCustomDiagnoser;

	// Custom diagnoser mapping key between the Fix Id and the Content Provider key.
	private String customDiagnoserKey;

	/**
	 * Stays null until the first getFixRequirements call builds it.
	 */
	private List<IFixRequirement> fixRequirements;
	private IExtendedFixData extendedFixData;

	// The fix is super fix
	private boolean isSuperFix;

	/**
	 * Filled only by the state constructor; isShutdownRequired reads the "shutdownRequired" entry
	 * from it.
	 */
	private Map<String, String> additionalProperties;

	// empower fixId or the Resolved fixId
	private String empowerFixID;

	// If fix is installed, we need to persist installation date
	private Date installDate;// NOSONAR

	// Non-Uninstallable Fixes
	private boolean isNotUninstallable;

	// Keep the fixes that are required by the targeted products
	private List<FixTargetProduct> targetRequiredProducts = new ArrayList<>();

	private FixOSGiData osgiData;

	private boolean isExtendedMaintenance;

	// Used to look up the target installation on demand
	ISharedContext sharedContext;

	/**
	 * Maps a feature id to target profile entries. With feature patches, each value holds one
	 * comma-joined string of profile file names; otherwise the map is parsed from the
	 * targetProfiles property.
	 */
	Map<String, Collection<String>> osgiProfilesTargeted = new HashMap<>();

	/**
	 * Filled only from the patchedProfiles property, and only when the profile lists no
	 * featurePatches.
	 */
	Map<String, Collection<String>> osgiProfilesPatched = new HashMap<>();

	/**
	 * Maps a feature id to p2 match expressions, either built from feature patches or parsed from
	 * the matchExpressions property.
	 */
	Map<String, Collection<String>> osgiIUsMatchingExpressions = new HashMap<>();

	// used for OSGiFixUnits
	boolean reinstall;

	/**
	 * Set only by the ISharedContext constructors; otherwise null.
	 */
	Map<String, Collection<IInstruction>> instructions;

	/**
	 * Passes a null profile, so no install date is read and no missing-timestamp error is logged.
	 */
	public FixUnit(IInstallableUnit iu, FixUnitState state) {
		this(iu, state, null);
	}

	/**
	 * Creates a fix unit without reinstall support; the instructions are read from the
	 * installable unit.
	 * 
	 * @param iu
	 * @param sharedContext
	 */
	public FixUnit(IInstallableUnit iu, ISharedContext sharedContext) {
		this.p2Unit = iu;
		this.sharedContext = sharedContext;
		this.internalName = iu.getId() + '_' + iu.getVersion();
		// Only the unit, context, internal name and instructions are set here. Display name,
		// state, category and OSGi data stay unset.
		this.instructions = InstructionReader.readInstructions(iu);
	}

	public FixUnit(IInstallableUnit iu, FixUnitState state, IProfile profile) {
		// Must run before getName, because getName appends the Not Uninstallable suffix according
		// to isNotUninstallable().
		this.isNotUninstallable = FixUnitUtil.isNotUninstallable(iu);
		this.name = getName(iu);
		this.groupName = getGroupName(iu);
		this.internalName = iu.getId() + '_' + iu.getVersion();
		this.fixCategory = getFixCategory(iu);
		this.fixNumber = getFixNumber(iu);

		populateTargetProductIds(iu);

		populateTargetPlatforms(iu);

		// Assigned after the property readers, which take iu directly. setInstallDateIfAvailable
		// below reads p2Unit, so it must stay after this line.
		this.p2Unit = iu;
		this.state = state;

		this.downloadSize = 0;

		// Only the text "true", in any case, gives true; a missing property gives false.
		isCustomDiagnoser = Boolean.parseBoolean(iu.getProperty("com.zallador.wm.type.customdiagnoser")); // NOSONAR
		customDiagnoserKey = FixUnitUtil.getCustomDiagnoserKey(iu);

		// As a side effect this also sets isSubFix or isSuperFix.
		extendedFixData = getExtendedFixData(iu);

		additionalProperties = FixUnitUtil.getAdditionalFixProperties(iu);

		empowerFixID = FixUnitUtil.getEmpowerFixID(iu);

		this.osgiData = new FixOSGiData(iu, profile);

		setIsExtendedMaintenance(iu);
		setInstallDateIfAvailable(profile);
	}

	/**
	 * Reads the OSGi-profile related properties of the installable unit from the profile and
	 * stores each of them in a Map keyed by feature.
	 * 
	 * @param iu
	 * @param sharedContext
	 * @param profile
	 */
	public FixUnit(IInstallableUnit iu, ISharedContext sharedContext, IProfile profile) {
		// Runs first so that p2Unit, internalName and instructions are in place before the profile
		// properties are read.
		this(iu, sharedContext);

		if (profile != null) {
			logger.debug("FixUnit <ini> (" + iu.toString() + " profile:" + profile.getProfileId()); //$NON-NLS-1$//$NON-NLS-2$
			String featurePatches = profile.getInstallableUnitProperty(iu, "featurePatches"); // NOSONAR
			String targetProfilesProp = profile.getInstallableUnitProperty(iu, PROFILE_PROP_OSGI_TARGETPROFILES);
			String patchedProfilesProp = profile.getInstallableUnitProperty(iu, PROFILE_PROP_OSGI_PATCHEDPROFILES);
			String iusMatchExpressiongProp = profile.getInstallableUnitProperty(iu,
					PROFILE_PROP_OSGI_MATCHEXPRESSIONS);

			// The reinstall flag depends only on whether targetProfiles is present, and it is set
			// in the feature-patch branch as well.
			if (targetProfilesProp != null) {
				reinstall = true;
			}

			// A non-empty featurePatches property selects the build-from-patches branch; otherwise
			// the three stored properties are parsed.
			if (null != featurePatches && featurePatches.length() > 0) {
				// collect the file names of the target profiles
				Collection<String> osgiTargetProfileNamesList = new HashSet<>();

				// Entries are split on ',' and then on '|', and each path is reduced to its file
				// name; "dir/p1.profile|dir/p2.profile" gives p1.profile and p2.profile. The
				// HashSet drops duplicates and does not keep order.
				Collection<String> osgiTargetProfiles = CoreUtil.stringToCollection(targetProfilesProp, ","); // NOSONAR
				for (String cOsgiTargetProfileString : osgiTargetProfiles) {
					Collection<String> cOsgiTargetProfiles = CoreUtil.stringToCollection(cOsgiTargetProfileString,
							"\\|"); // NOSONAR
					for (final String cOsgiTargetProfile : cOsgiTargetProfiles) {
						final File cOsgiTargetProfileFile = new File(cOsgiTargetProfile);
						osgiTargetProfileNamesList.add(cOsgiTargetProfileFile.getName());
					}
				}

				// The same comma-joined string of file names is stored for every feature patch.
				String osgiTargetProfilesCSV = CoreUtil.collectionToString(osgiTargetProfileNamesList, ",");

				Collection<String> osgiFeaturePatches = CoreUtil.stringToCollection(featurePatches, ","); // NOSONAR
				for (String cOsgiFeaturePatch : osgiFeaturePatches) {
					// feature
					CoreUtil.put(cOsgiFeaturePatch, osgiTargetProfilesCSV, osgiProfilesTargeted);

					// featurePatch to matchExpressions
					StringBuilder cOsgiFeaturePatchExpression = new StringBuilder();
					// Builds "(!E1 && E2)", where E1 is the exists expression for the patch id and
					// E2 is the one for the patched feature id, for example "x.feature.group"
					// derived from "x.patch.feature.group".
					cOsgiFeaturePatchExpression.append('(').append('!')
							.append(CoreUtil.createExistsExpression(cOsgiFeaturePatch)).append(" && "); // NOSONAR
					String cOsgiPatchedFeatureId = cOsgiFeaturePatch.replaceFirst(".patch.feature.group",
							".feature.group"); // NOSONAR
					cOsgiFeaturePatchExpression.append(CoreUtil.createExistsExpression(cOsgiPatchedFeatureId)) // NOSONAR
							.append(')');
					CoreUtil.put(cOsgiFeaturePatch, cOsgiFeaturePatchExpression.toString(),
							osgiIUsMatchingExpressions);
				}
			} else {
				// no feature patches: read the stored OSGi profile properties
				if (targetProfilesProp != null) {
					// Expected form is "feature:value;feature:value", parsed by stringToMap.
					osgiProfilesTargeted = stringToMap(targetProfilesProp, ";", ":"); // NOSONAR
				}

				if (patchedProfilesProp != null) {
					osgiProfilesPatched = stringToMap(patchedProfilesProp, ";", ":"); // NOSONAR
				}

				if (iusMatchExpressiongProp != null) {
					osgiIUsMatchingExpressions = stringToMap(iusMatchExpressiongProp, ";", ":"); // NOSONAR
				}
			}

		} // without a profile the OSGi maps stay empty and reinstall stays false
	}

	@Override
	public boolean isCustomDiagnoser() {
		return this.isCustomDiagnoser;
	}

	@Override
	public String getCustomDiagnoserKey() {
		// Returns "" instead of null, so callers need no null check.
		return this.customDiagnoserKey != null ? this.customDiagnoserKey : ""; //$NON-NLS-1$
	}

	@Override
	public List<IFixRequirement> getFixRequirements() {
		// Built once; later calls return the same list.
		if (this.fixRequirements == null) {
			initRequirements();
		}
		return this.fixRequirements;
	}

	@Override
	public String getFixCategory() {
		return this.fixCategory != null ? this.fixCategory : ""; //$NON-NLS-1$
	}

	@Override
	public int getFixNumber() {
		return this.fixNumber;
	}

	@Override
	public boolean isSubFix() {
		return this.isSubFix;
	}

	@Override
	public boolean isSuperFix() {
		return this.isSuperFix;
	}

	@Override
	public IInstallableUnit getIU() {
		return this.p2Unit;
	}

	@Override
	public IExtendedFixData getExtendedFixData() {
		return this.extendedFixData;
	}

	@Override
	public String getFixID() {
		// The ISharedContext constructors never set empowerFixID, so units built that way return
		// "".
		return empowerFixID != null ? empowerFixID : ""; //$NON-NLS-1$
	}

	@Override
	public IFixOSGiData getOSGiData() {
		return osgiData;
	}

	@Override
	public Collection<ITargetProduct> getTargetProducts() {
		// Builds a new list on each call, with the declared products first and then the required
		// ones.
		return Stream.concat(this.targetProductIds.stream(), this.targetRequiredProducts.stream())
				.collect(Collectors.toList());
	}

	// Setters

	@Override
	public void setState(FixUnitState newState) {
		this.state = newState;
	}

	@Override
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setHasPreInstallSteps(boolean hasPreInstallSteps) {
		this.hasPreInstallSteps = hasPreInstallSteps;
	}

	@Override
	public void setHasPostInstallSteps(boolean hasPostInstallSteps) {
		this.hasPostInstallSteps = hasPostInstallSteps;
	}

	public void setHasPreUninstallSteps(boolean hasPreUninstallSteps) {
		this.hasPreUninstallSteps = hasPreUninstallSteps;
	}

	public void setHasPostUninstallSteps(boolean hasPostUninstallSteps) {
		this.hasPostUninstallSteps = hasPostUninstallSteps;
	}

	@Override
	public boolean isShutdownRequired() {
		// Only "true", in any case, gives true; a missing entry gives false.
		return Boolean.parseBoolean(additionalProperties.get("shutdownRequired"));
	}

	@Override
	public Date getInstallDate() {
		// Returns a copy, so callers cannot change the stored date; the setter copies its input
		// for the same reason.
		return this.installDate != null ? new Date(installDate.getTime()) : null;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate != null ? new Date(installDate.getTime()) : installDate;
	}

	@Override
	public boolean isExtendedMaintenance() {
		return isExtendedMaintenance;
	}

	@Override
	public boolean isNotUninstallable() {
		return isNotUninstallable;
	}

	@Override
	public Version getVersion() {
		return this.p2Unit.getVersion();
	}

	@Override
	public boolean isMatch(IFixRequirement requirement) {
		return this.p2Unit.getId().equals(requirement.getName())
				&& this.getVersion().compareTo(requirement.getMinVersion()) >= 0
				&& this.getVersion().compareTo(requirement.getMaxVersion()) <= 0;
	}

	@Override
	public String toString() {
		return this.p2Unit.toString();
	}

	public String printDisplayName() {
		StringBuilder buffer = new StringBuilder();
		// Each group token is followed by "->" and the name comes last; the tokens "A" and "B"
		// with name "X" give "A->B->X".
		String[] groupTokens = BaseUtil.getTokens(this.groupName, '.', '\\');
		for (String token : groupTokens) {
			buffer.append(token).append("->"); //$NON-NLS-1$
		}
		buffer.append(this.name);
		return buffer.toString();
	}

	// Using the internalName as it contains the p2Unit ID and the p2Unit version ...
	@Override
	public boolean equals(Object obj) {
		// Only internalName is compared, so two units with the same id and version are equal
		// whatever their state or date.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FixUnit other = (FixUnit) obj;
		if (internalName == null) {
			if (other.internalName != null) {
				return false;
			}
		} else if (!internalName.equals(other.internalName)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same single field as equals, so equal units hash alike.
		result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
		return result;
	}

	// =====================================
	//
	// private methods
	//
	// =====================================

	@SuppressWarnings("boxing")
	String getName(IInstallableUnit iu) {
		String displayName = iu.getProperty("com.zallador.wm.fix.displayName"); // NOSONAR
		displayName = (displayName != null) ? displayName.trim() : ""; //$NON-NLS-1$
		if (displayName.isEmpty()) {
			// fall back to installable-unit-id + installable-unit-version
			displayName = iu.getId() + ' ' + iu.getVersion().toString();
		}
		return String.format("%s%s", displayName, isNotUninstallable() ? " (Not Uninstallable)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getGroupName(IInstallableUnit iu) {
		String groupNameProperty = iu.getProperty("com.zallador.wm.fix.displayGroupName"); // NOSONAR
		if (groupNameProperty == null) {
			// Fixes that have no group property are gathered under this name.
			groupNameProperty = "UnAssociated";
		}
		return groupNameProperty;
	}

	private String getFixCategory(IInstallableUnit iu) {
		String version = iu.getVersion().toString();
		String releaseVersion = version.substring(0, version.lastIndexOf('.'));
		return iu.getId() + "_" + releaseVersion; //$NON-NLS-1$
	}

	private int getFixNumber(IInstallableUnit iu) {
		Version version = iu.getVersion();
		String fixNumStr = String.valueOf(version.getSegment(3)).split("-")[0]; // NOSONAR
		return Integer.parseInt(fixNumStr);
	}

	private void setIsExtendedMaintenance(IInstallableUnit iu) {
		// Exact, case-sensitive match on "true", unlike the parseBoolean used for the custom
		// diagnoser flag.
		isExtendedMaintenance = "true".equals(iu.getProperty("com.zallador.wm.fix.emPhase"));// NOSONAR
	}

	private void initRequirements() {
		this.fixRequirements = new ArrayList<>();
		Collection<IRequirement> unitRequirements = p2Unit.getRequirements();

		for (IRequirement iRequirement : unitRequirements) {
			// Keeps only requirements whose match expression has this string as its second
			// parameter; all others are ignored.
			if ("com.zallador.wm.fix".equals(iRequirement.getMatches().getParameters()[1])) { //$NON-NLS-1$
				this.fixRequirements.add(new FixRequirement(iRequirement));
			}
		}
	}

	private void populateTargetProductIds(IInstallableUnit iu) {
		// Both collections are replaced by the generator's output.
		FixTargetProductsGenerator targetProducts = FixTargetProductsGenerator.generateTargetProducts(iu);
		this.targetRequiredProducts = targetProducts.getTargetRequiredProducts();
		this.targetProductIds = targetProducts.getTargetProductIds();
	}

	private void populateTargetPlatforms(IInstallableUnit iu) {
		String targetPlatformStr = iu.getProperty("com.zallador.wm.fix.targetPlatform"); // NOSONAR
		if (targetPlatformStr != null) {
			// Splits on spaces and commas, skipping empty tokens; "a, b" adds two platforms to the
			// inherited list.
			StringTokenizer st = new StringTokenizer(targetPlatformStr, " ,");
			while (st.hasMoreTokens()) {
				this.targetPlatforms.add(st.nextToken());
			}
		}
	}

	private IExtendedFixData getExtendedFixData(IInstallableUnit iu) {
		IExtendedFixData result = null;

		// The sub fix is checked first. When subFixName is present, superFixName is never read, so
		// isSubFix stays false.
		result = getSubFix(iu);

		// If the subfix is null, then get the superfix.
		if (result == null) {
			result = getSuperFix(iu);
		}

		return result;
	}

	// A superFixName property means this fix is a sub fix of the named super fix,
	// so isSubFix is set to true.
	private IExtendedFixData getSuperFix(IInstallableUnit iu) {
		ExtendedFixData fixData = null;
		String superFixName = iu.getProperty("com.zallador.wm.fix.superFixName"); // NOSONAR
		if (superFixName != null) {
			// The linked fix is the super one, so its flag is true; the version may be null if
			// that property is absent.
			fixData = new ExtendedFixData(superFixName, iu.getProperty("com.zallador.wm.fix.superFixVersion"), //$NON-NLS-1$
					true);
			isSubFix = true;
		}
		return fixData;
	}

	// A subFixName property means this fix contains the named sub fix,
	// so isSuperFix is set to true.
	private IExtendedFixData getSubFix(IInstallableUnit iu) {
		ExtendedFixData fixData = null;
		String superFixName = iu.getProperty("com.zallador.wm.fix.subFixName");// NOSONAR
		if (superFixName != null) {
			fixData = new ExtendedFixData(superFixName, iu.getProperty("com.zallador.wm.fix.subFixVersion"), //$NON-NLS-1$
					false);
			isSuperFix = true;
		}
		return fixData;
	}

	private void setInstallDateIfAvailable(IProfile profile) {
		if (profile != null) {
			setInstallDateIfAvailable(profile.getInstallableUnitProperty(p2Unit, TIMESTAMP_PROPERTY)); // NOSONAR
		}
	}

	private void setInstallDateIfAvailable(String timestampProperty) {
		if (timestampProperty != null) {
			// A non-numeric value falls back to 0, giving the epoch as the install date.
			setInstallDate(new Date(parseLongSilently(timestampProperty)));
		} else {
			logger.error("The following fix doesn't have an install timestamp! " + p2Unit.getId()); //$NON-NLS-1$
		}
	}

	private Map<String, Collection<String>> stringToMap(String inputString, String entrySeparator,
			String entryKeyValueSeparator) {
		// If the entries come out as "f1:p1", "f1:p2" and "f2", the result is f1 mapped to [p1,
		// p2] and f2 mapped to an empty list. Only the part after the first ':' is kept.
		Map<String, Collection<String>> result = new HashMap<>();
		Collection<String> inputList = CoreUtil.stringToCollection(inputString, entrySeparator);
		for (String cInputEntry : inputList) {
			String[] cInputEntryKeyValue = cInputEntry.split(entryKeyValueSeparator);
			// The first occurrence of a key creates its list even without a value; a later
			// occurrence without a value adds nothing.
			if (!result.containsKey(cInputEntryKeyValue[0])) {
				Collection<String> cTargetProfilesList = new ArrayList<>();

				if (cInputEntryKeyValue.length > 1) {// NOSONAR
					cTargetProfilesList.add(cInputEntryKeyValue[1]); // NOSONAR - false positive
				}

				result.put(cInputEntryKeyValue[0], cTargetProfilesList);
			} else if (cInputEntryKeyValue.length > 1) {// NOSONAR
				result.get(cInputEntryKeyValue[0]).add(cInputEntryKeyValue[1]); // NOSONAR - false positive
			}
		}
		return result;
	}

	private long parseLongSilently(String number) {
		// Stays 0 when parsing fails.
		long result = 0;
		try {
			result = Long.parseLong(number);
		} catch (NumberFormatException e) {// NOSONAR
			// do nothing
		}
		return result;
	}

	// ==================
	// Inner Classes
	// ==================

	// Keeps data about the extended fix
	public static class ExtendedFixData implements IExtendedFixData {
		/**
		 * Name and version of the related fix; isSuperFix tells whether that related fix is the
		 * super fix.
		 */
		private String name;
		private String vesion;
		private boolean isSuperFix;

		public ExtendedFixData(String name, String version, boolean isSuperFix) {
			this.name = name;
			this.vesion = version;
			this.isSuperFix = isSuperFix;
		}

		@Override
		public String getFixName() {
			// Joins name and version with '_', so "fixA" and "2" give "fixA_2"; a null version
			// prints as "null".
			return String.format("%s_%s", this.name, this.vesion); //$NON-NLS-1$
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getVesion() {
			return vesion;
		}

		@Override
		public boolean isSuperFix() {
			return this.isSuperFix;
		}
	}

	@Override
	public String getName() {
		// Returns the unit id, not the display name that getDisplayName gives.
		return p2Unit.getId();
	}

	@Override
	public String getProperty(String propName) {
		return p2Unit.getProperty(propName);
	}

	@Override
	public String getVersionAsString() {
		return p2Unit.getVersion().toString();
	}

	// ------------------------------------------------------------------------
	// OSGi related delegate methods
	// ------------------------------------------------------------------------

	@Override
	public Map<String, Collection<String>> getOSGIIUsMatchingExpressions() {
		return osgiIUsMatchingExpressions;
	}

	/**
	 * Returns the OSGi target profiles of this fix, keyed by feature.
	 */
	@Override
	public Map<String, Collection<String>> getOSGIProfilesTargeted() {
		return osgiProfilesTargeted;
	}

	@Override
	public Map<String, Collection<String>> getOSGIProfilesPatched() {
		return osgiProfilesPatched;
	}

	@Override
	public boolean isOSGIFixReinstall() {
		return reinstall;
	}

	@Override
	public Map<String, Collection<IInstruction>> getInstructions() {
		return instructions;
	}

	@Override
	public Collection<IFixProduct> getMatchedRequireProducts() {
		// Needs sharedContext, which only the ISharedContext constructors set; the cast throws
		// ClassCastException if the target installation is not an InstallationImpl.
		InstallationImpl targetInstall = (InstallationImpl) sharedContext.getTargetInstallation();

		return targetInstall.getTargetFixProducts(p2Unit);
	}
}
