package com.zallador.fixinstall.common;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixOSGiData;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.BaseUtil;
import com.zallador.fixinstall.core.utils.InstallationUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * This class provides method to filter a collection of installed and remote fixes
 * and return a collection of fixes which are eligible to be reinstalled. Filtering
 * process is based on target profiles specified by the fix and matching the profiles
 * which are already in the installation
 */
public class FixReinstallCapability {
	
	/**
	 * Instance of the logger
	 */
	private static final IFixLogger logger = LoggerFactory.getLogger(FixReinstallCapability.class);
	
	/**
	 * List of profiles already present in the installation
	 */
	Collection<String> existingProfiles;

	/**
	 * Root directory where webMethods is installed
	 */
	private File installDir;
	
	/**
	 * Installed product versions before applying the update being checked.
	 */
	Set<String> installedProductVersions;
	
	/**
	 * Constructor of the class
	 * 
	 * @param installDir
	 *            webMethods installation directory
	 * @param installedProductVersions
	 *            collection containing the products and versions before applying
	 *            the update.
	 */
	public FixReinstallCapability(File installDir, Set<String> installedProductVersions) {
		this.installDir = installDir;
		this.installedProductVersions = installedProductVersions;
		// Profile names are read once here, so profiles added to the installation later are not
		// seen by this instance.
		this.existingProfiles = InstallationUtil.getAvailableProfileNames(installDir);
	}

	/**
	 * Check if given fix is applicable for at least one of the existing profiles
	 * 
	 * @param unit
	 *            fix unit to check if it is reinstallable
	 * 
	 * @return <code>true</code> if fix is reinstallable on the installation files
	 */
	public boolean isOSGiReinstallable(IFixUnit unit) {
		// An installation with no profiles yields false, leaving the product check in
		// isReinstallable as the only way to qualify.
		return existingProfiles.stream()
			   					.anyMatch(profileName -> isFixApplicableForProfile(unit, profileName));
	}
	

	/**
	 * Check if fix is applicable for the profile. In order for a fix to be
	 * applicable, following conditions should be met:
	 * <ol>
	 * <li>The profile should be targeted by the fix</li>
	 * <li>The profile should not be patched with the targeted installable units</li>
	 * <li>The profile should satisfied matching expression specified for the fix</li>
	 * </ol>
	 * 
	 * @param unit
	 *            fix unit
	 * @param profileName
	 *            profile name
	 * @return true if fix is applicable for the profile
	 */
	public boolean isFixApplicableForProfile(IFixUnit unit, String profileName) {
		
		IFixOSGiData osgiData = unit.getOSGiData();
		Map<String, Collection<String>> targetProfiles = osgiData.getOsgiProfilesTargeted();
		Map<String, Collection<String>> patchedProfiles = osgiData.getOsgiProfilesPatched();
		Map<String, Collection<String>> iusMatchExpression = osgiData.getOsgiIUsMatchingExpressions();
		
		// Each entry maps a set of targeted IUs to profile patterns; the match expressions of
		// every entry whose pattern matches this profile and whose IUs are not yet patched in it
		// are gathered into one list.
		List<String> matchExpressionsList = targetProfiles.entrySet()
					.stream()
					.flatMap(targetProfileEntry -> targetProfileEntry.getValue()
								.stream()
								.filter(targetProfile -> !AGENT_PROFILE_REPO_NAME.equals(targetProfile))
								.map(fixProfileRegexp())
								.peek(targetProfile -> logger.trace(String.format("Fixed regexp for profile search '%s' and profile '%s'", targetProfile, profileName)))
								.filter(targetProfilePattern -> Pattern.matches(targetProfilePattern, profileName))
								.map(targetProfilePattern -> profileName)
								.peek(targetProfile -> logger.debug(String.format("Profile '%s' is targeted by fix '%s' with IUs '%s'", targetProfile, unit.getInternalName(), targetProfileEntry.getKey())))
								.filter(isProfilePatched(patchedProfiles, targetProfileEntry.getKey()).negate())
								.peek(targetProfile -> logger.debug(String.format("Profile '%s' is not patched by fix '%s' with IUs '%s'", targetProfile, unit.getInternalName(), targetProfileEntry.getKey())))
								.map(targetProfile -> targetProfileEntry.getKey())
								.map(iusMatchExpression::get)
								.peek(matchExpressions -> logger.debug(String.format("Matchexpressions '%s' for '%s'", matchExpressions, unit.getInternalName())))
								.filter(BaseUtil::isNotNullAndEmpty)
								.flatMap(matchExpressions -> matchExpressions.stream()))
					.collect(Collectors.toList());
		
		// An empty list means no entry survived the filters, and the fix is then not applicable to
		// this profile.
		return isProfileSatisfyMatchExpressions(matchExpressionsList, profileName);
	}

	/**
	 * Check if currently processed profile is patched. The profile is considered
	 * patched if its list of patched installable units contains the given one.
	 * 
	 * @param patchedProfiles map of profile names to their patched installable units
	 * @param unitToPatch installable units targeted by the fix
	 * @return predicate which is true for profiles already patched
	 */
	Predicate<String> isProfilePatched(Map<String, Collection<String>> patchedProfiles, String unitToPatch) {

		// The key is the profile name as passed, not a pattern, so a profile missing from the
		// patched map counts as not patched.
		return profileName -> {
			Collection<String> profileWithPatchedIus = patchedProfiles.get(profileName);
			if (profileWithPatchedIus != null && profileWithPatchedIus.contains(unitToPatch)) {
				logger.debug(String.format("Profile '%s' is patched with the following set of IUs '%s'.", profileName, unitToPatch));
				return true;
			}
			return false;
		};
	}

	/**
	 * Fix a regular expression coming from the fix definition so that it support
	 * asterisk sign
	 * 
	 * @return function converting a profile name into a regular expression
	 */
	Function<String, String> fixProfileRegexp() {
		// A lone "*" is not a valid regular expression, so it becomes ".*"; any other value is
		// used as a regex unchanged, so "*agent*" would fail to compile, which is why that name is
		// filtered out before this runs.
		return profileName -> "*".equals(profileName)? ".*" : profileName;
	}
	

	/**
	 * Get all '.prop' property files
	 * 
	 * @param f
	 *            directory which contains prop files
	 * @return set containing all the files in the given directory
	 */
	Set<File> getPropFiles(File f) {
		// A missing directory yields an empty set. Every entry is returned whatever its extension,
		// and listFiles returns null when the path is a plain file.
		Set<File> propFiles = new HashSet<File>();
		if(f.exists()) {
			propFiles.addAll(Arrays.asList(f.listFiles()));
		}
		return propFiles;
	}
	
	/**
	 * Profile pattern for the agent repository; it is always left out of the target profiles
	 * checked for reinstall.
	 */
	private static final String AGENT_PROFILE_REPO_NAME = "*agent*";
	
	/**
	 * Check if given profile satisfied a list of matching expression and will return <code>true</code> if profile is matching.
	 * 
	 * @param matchingExpressions list of IU expressions which need to be satisfied by the profile
	 * @param profileName name of the profile being checked
	 * @return <code>true</code> if a list of IU expressions are satisfied by the installation profile
	 */
	private boolean isProfileSatisfyMatchExpressions(Collection<String> matchingExpressions, String profileName) {
		// Skips opening the p2 profile when nothing has to be checked.
		if(matchingExpressions.isEmpty()) {
			return false;
		}

		String p2ProfileName = BaseUtil.getP2ProfileName(installDir, profileName);
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass())
				  					   .getBundleContext();
		// The profile directory is built from the plain profile name, while the p2 query uses the
		// name returned by getP2ProfileName.
		File profileDir = new File(installDir, "profiles" + File.separator + profileName);
		boolean isSatisfied = BaseUtil.withProfile(bundleContext, profileDir, p2ProfileName, isProfileMatchExpression(matchingExpressions, p2ProfileName)).booleanValue();
		logger.info(String.format("Profile '%s' isSatisfy '%s' match dependencies", profileName, isSatisfied));
		return isSatisfied;
	}
	
	/**
	 * Returns a function which returns true if there is IU which is satisfying
	 * a list IU expressions from the list of matching expressions
	 * 
	 * @param matchingExpressions list of IU match expressions to check
	 * @param p2ProfileName P2 profile name
	 * @return true if the profile is satisfying at least one IU match expression
	 */
	private Function<IProfile, Boolean> isProfileMatchExpression(Collection<String> matchingExpressions, String p2ProfileName) {
		
		return p2Profile -> {
			// All IUs are queried once per profile and shared by every expression, rather than
			// queried again for each one.
			IQueryResult<IInstallableUnit> profileIUs = p2Profile.query(QueryUtil.createIUAnyQuery(), null);
			return matchingExpressions.stream()
						.map(BaseUtil::parseIuMatchExpression)
						.anyMatch(isMatchExpression(p2ProfileName, profileIUs));
		};
	}
	
	/**
	 * Check if <code>IExpression</code> is matched by content of the
	 * installation profile
	 * 
	 * @param profileName profile name where match expression is being searched
	 * @param profileIUs installable units extracted from the profile
	 * @return <code>true</code> if expression is matched by content of the
	 *         installation profile
	 */
	private Predicate<IExpression> isMatchExpression(String profileName, IQueryResult<IInstallableUnit> profileIUs) {
		
		// A ProvisionException is logged and counted as no match, so one failing expression does
		// not stop the others from being tried.
		return matchIExpression -> {
			boolean result = false;
			try {
				result = BaseUtil.matchProfileIUs(matchIExpression, profileName, profileIUs);
			} catch (ProvisionException e) {
				logger.error(String.format("Error occured during checking if IU match expression '%s' is satisfied for profile '%s'", matchIExpression.toString(), profileName), e);
			}
			
			if(result) {
				logger.debug(String.format("Profile '%s' satisfies IU matching expression '%s', selecting it for reinstall.", profileName, matchIExpression.toString()));
			} else {
				logger.debug(String.format("Profile '%s' does not satisfies IU matching expression '%s', skipping it for reinstall.", profileName, matchIExpression.toString()));
			}
			return result;
		};
	}
	
	/**
	 * Check if profiles are targeted by the fix
	 * 
	 * @param profiles
	 *            collection containing the profile names
	 * @return true if profile is targetted by the fix
	 */
	Predicate<IFixUnit> isTargetProfiles(Set<String> profiles) {
		
		return fixUnit -> {
			// Patterns from all IU groups are merged into one set, so a fix is targeted if any one
			// pattern matches any installed profile.
			Collection<String> targetProfilesByFix = fixUnit.getOSGiData().getOsgiProfilesTargeted()
					.values().stream()
					.flatMap(Collection::stream)
					.filter(targetProfile -> !AGENT_PROFILE_REPO_NAME.equals(targetProfile))
					.collect(Collectors.toSet());
			
			boolean isTargeted = false;
			for(String targetProfileRegex : targetProfilesByFix) {
				targetProfileRegex = fixProfileRegexp().apply(targetProfileRegex);
				for(String installedProfiles : profiles) {
					isTargeted = Pattern.matches(targetProfileRegex, installedProfiles);
					if(isTargeted) {
						return true;
					}
				}
			}
			return isTargeted;
		};
	}
	
	/**
	 * Filter fixes that are eligible to be reinstalled
	 * 
	 * @param installedFixes
	 *            all the fixes that are currently installed
	 * @param remoteFixes
	 *            all the remote fixes that are available for installation
	 * @param products
	 *            collection containing the products that will be patched
	 * @return set containing fixes that can be reinstalled
	 */
	public Set<IFixUnit> getReinstallableFixes(Collection<IFixUnit> installedFixes, Collection<IFixUnit> remoteFixes, 
			Collection<String> products) {
		
		Set<IFixUnit> reinstallableFixes = getReinstallableFixes(installedFixes, remoteFixes);
		
		if (products != null && !products.isEmpty()) {
			// Profiles are read from install dir plus "profiles", while the constructor passes the
			// install dir itself to the same call.
			File profilesDir = new File(Settings.getInstallDir(), "profiles");
			Set<String> allTargetProfiles = new HashSet<String>(InstallationUtil.getAvailableProfileNames(profilesDir));
			logger.info("Target profiles that will be patched {}", String.join(",", allTargetProfiles));
			// Add installed profiles
			for (IFixUnit toReinstall : reinstallableFixes) {
				for (IFixUnit installedFix : installedFixes) {
					if (installedFix.equals(toReinstall)) {
						toReinstall.getOSGiData().getOsgiProfilesTargeted().putAll(installedFix.getOSGiData().getOsgiProfilesTargeted());
					}
				}
			}
			// The products collection only switches this filtering on; its contents are never
			// compared.
			return reinstallableFixes.stream().filter(isTargetProfiles(allTargetProfiles)).collect(Collectors.toSet());
		}
		return reinstallableFixes;
	}
	
	/**
	 * Filter fixes that are eligible to be reinstalled
	 * 
	 * @param installedFixes
	 *            all the fixes that are currently installed
	 * @param remoteFixes
	 *            all the remote fixes that are available for installation
	 * 
	 * @return set containing fixes that can be reinstalled
	 */
	public Set<IFixUnit> getReinstallableFixes(Collection<IFixUnit> installedFixes, Collection<IFixUnit> remoteFixes) {
		return remoteFixes.stream()
				.filter(remoteFix -> {
					// A remote fix qualifies only when an equal installed fix is found and that
					// installed copy is reinstallable.
					return installedFixes.stream()
							.filter(remoteFix::equals)
							.anyMatch(this::isReinstallable);
				})
				.peek(fixForReinstall -> logger.info(String.format("Fix '%s' is eligible for reinstall", fixForReinstall)))
				.map(fixForReinstall -> {
					// This changes the state of the remote fix objects passed in, not of copies.
					fixForReinstall.setState(FixUnitState.REINSTALL_AVAILABLE);
					return fixForReinstall;
				})
				.collect(Collectors.toSet());
	}
	
	/**
	 * Check if given fix is eligible for reinstall by checking its target
	 * profiles or its target products
	 * 
	 * @param unit
	 *            fix unit
	 * @return <code>true</code> if the fix is eligible for reinstall
	 */
	public boolean isReinstallable(IFixUnit unit) {
		return isOSGiReinstallable(unit) ||
			   isProductReinstallable(unit);
	}
	
	
	/**
	 * Handle product types for fixes that don't have target OSGi profiles.
	 * 
	 * @param unit
	 *            the update being checked
	 * @return true if the product files have changed
	 */
	public boolean isProductReinstallable(IFixUnit unit) {
		// Collect the plain forms of the target products
		Collection<String> targetProductIds = unit.getTargetProducts().stream()
				.map(tp -> tp.toPlainForm())
				.collect(Collectors.toSet());

		// Fixes with a single target product are not handled here
		if (targetProductIds.size() == 1) {
			// A fix with no target products still goes on, and then finds nothing to match.
			return false;
		}
		
		// Remove the versions from the product name
		Set<String> updateManagerTypeProducts = targetProductIds.stream()
				.map(p -> p.substring(0, p.lastIndexOf('_')))
				.collect(Collectors.toSet());
		
		// Every target product id must contain '_', or lastIndexOf returns -1 and substring
		// throws. Example: "wMProduct.ABC_10.5" becomes "wMProduct.ABC", which matches the file
		// "ABC.prop".
		File installProducts = new File(installDir, "install/products");
		
		// A product file changed after the fix was installed makes the fix eligible;
		// getInstallDate must not be null.
		boolean isEligibleForReinstall = getPropFiles(installProducts).stream()
				.filter(p -> updateManagerTypeProducts.contains("wMProduct." + p.getName().replace(".prop","")))
				.anyMatch(p -> new Date(p.lastModified()).after(unit.getInstallDate()));
		
		if(isEligibleForReinstall){
			logger.trace(unit + " is eligible for reinstall according to isProductReinstallable method!");
		}
		return isEligibleForReinstall;
	}

}
