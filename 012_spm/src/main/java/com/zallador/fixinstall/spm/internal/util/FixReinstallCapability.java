/*
 * Decides which previously installed fixes should be reinstalled. It pairs each remote fix
 * candidate with the installed fixes equal to it and checks each installed match in one of two
 * ways: against the OSGi profiles found under the install directory, or against product property
 * files changed after the fix's install date. Each eligible remote fix is marked
 * REINSTALL_AVAILABLE, and the three-argument entry point can further narrow the result to fixes
 * whose targeted profile patterns match profiles of the named products. Profile checks skip
 * profiles already patched and then open the p2 profile to test IU match expressions against its
 * installable units.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixOSGiData;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ToolException;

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

public class FixReinstallCapability {
	/**
	 * Profile names read from the install directory at construction; isOSGiReinstallable tests a
	 * fix against each of them, so an empty collection makes that check false.
	 */
	Collection<String> existingProfiles;
	private File installDir;
	Set<String> installedProductVersions;
	IOSGiUtils osgiUtils;
	FixServiceFacade fixService;
	/**
	 * Compared with equals, so only a target entry exactly equal to this string is dropped before
	 * pattern matching; other patterns containing "agent" are kept.
	 */
	private static final String AGENT_PROFILE_REPO_NAME = "*agent*";
	
	static final Logger logger = LoggerFactory.getLogger(FixReinstallCapability.class);

	/**
	 * Derives the install directory, installed product versions and OSGi utils from the facade and
	 * delegates; looking up product versions may throw ToolException.
	 */
	public FixReinstallCapability(FixServiceFacade fixService) throws ToolException {
		this(fixService.getInstallDir(), InstallationUtil.getInstalledProductVersions(fixService.getInstallDir()), fixService.getOSGiProfilesFactory().getOSGiUtils());
		this.fixService = fixService;
	}

	public FixReinstallCapability(File installDir, Set<String> installedProductVersions, IOSGiUtils osgiUtils) {
		super();
		existingProfiles = InstallationUtil.getAvailableProfileNames(installDir);
		this.installDir = installDir;
		this.installedProductVersions = installedProductVersions;
		this.existingProfiles = InstallationUtil.getAvailableProfileNames(installDir);
		this.osgiUtils  = osgiUtils;
	}
	

	/**
	 * Evaluates which previously applied fixes should be reinstalled
	 * 
	 * @param installedFixes
	 *            the list of installed fixes on the system
	 * @param remoteFixes
	 *            the list of fix candidates
	 * 
	 * @param products
	 * Set of products whose profiles restrict the fixes to reinstall
	 * 
	 * @return the set of fixes eligible for reinstall, limited to those targeting
	 *         the profiles of the given {@code products} if any are given
	 */
	public Set<IFixUnit> getReinstallableFixes(Collection<IFixUnit> installedFixes, Collection<IFixUnit> remoteFixes, Set<String>  products) {
		// The unfiltered set is computed first, so every eligible fix already has its state
		// changed even if the product filter later drops it.
		Set<IFixUnit> reinstallableFixes = getReinstallableFixes(installedFixes, remoteFixes);
		// A null or empty product set means no narrowing by profile.
		if (products!=null && !products.isEmpty()){
			Set < String > allTargetProfiles = new HashSet< String >();
			for ( String product : products){
				try {
					// A product whose instances cannot be retrieved is logged and skipped; if
					// every lookup fails, allTargetProfiles stays empty and the final filter
					// removes every fix.
					List<IProductInstance> productInstances = osgiUtils.getProductInstances(product);
					allTargetProfiles.addAll(productInstances.stream().map(IProductInstance:: getProfileName).collect(Collectors.toSet()));
				} catch (ToolException te){
					logger.error("Cannot retrieve product instance for product {}",product,te );
				}
			}
				
			logger.info("Target profiles that will be patched {}",   String.join(",", allTargetProfiles));
			
			// Copies the installed fix's targeted profile map into the equal remote unit, so the
			// profile filter also sees targets recorded at install time; on duplicate keys the
			// installed values replace the remote ones.
			for (IFixUnit toReinstall :reinstallableFixes)
				for (IFixUnit installedFix: installedFixes) {
					if (installedFix.equals(toReinstall)) {
						toReinstall.getOSGiData().getOsgiProfilesTargeted().putAll(installedFix.getOSGiData().getOsgiProfilesTargeted());
					}
				}
				
			
			// Keeps a fix only if one of its targeted patterns fully matches one of the collected
			// product profiles.
			return reinstallableFixes.stream().filter(isTargetProfiles(allTargetProfiles)).collect(Collectors.toSet());
		};
		return reinstallableFixes;
	}

	public Set<IFixUnit> getReinstallableFixes(Collection<IFixUnit> installedFixes, Collection<IFixUnit> remoteFixes) {
		// Reinstallability is judged on the installed instance equal to the remote fix, not on the
		// remote one; duplicates collapse because the result is a Set.
		return remoteFixes.stream()
				.filter(remoteFix -> installedFixes.stream().filter(remoteFix::equals).anyMatch(this::isReinstallable))
				.peek(fixForReinstall -> logger.info(String.format("Fix '%s' is eligible for reinstall", fixForReinstall)))
				.map(fixForReinstall -> {
					// Mutates the remote unit in place rather than copying it.
					fixForReinstall.setState(FixUnitState.REINSTALL_AVAILABLE);
					return fixForReinstall;
				}).collect(Collectors.toSet());
	}

	/**
	 * Accepts an IFixUnit and determines whether the provided unit is
	 * eligible for reinstall, either through its OSGi profiles or its products.
	 * @param unit the IFixUnit to be checked
	 * @return true if the fix can be reinstalled, otherwise false
	 */
	public boolean isReinstallable(IFixUnit unit) {
		// The product check, which reads the file system, runs only when the OSGi check fails.
		return isOSGiReinstallable(unit) || isProductReinstallable(unit) ;
	}
	
	public boolean isProductReinstallable (IFixUnit unit){
		
		Collection <String> targetProductIds = unit.getTargetProductIds();
	
		// A fix with exactly one target product is never product-reinstallable; with zero products
		// the set below is empty and the result is false.
		if (  targetProductIds.size() == 1   ) {
			return false;
		}
		// Drops the text from the last underscore, e.g. "wMProduct.ABC_10.1" becomes
		// "wMProduct.ABC"; an id with no underscore makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		Set<String> updateManagerTypeProducts = targetProductIds.stream().map(p -> p.substring(0, p. lastIndexOf('_'))).collect(Collectors.toSet());
		File installProducts = new File(installDir,"install/products");
		
		// A file "ABC.prop" maps to "wMProduct.ABC"; it makes the fix eligible only if its
		// modification time is strictly later than the fix install date.
		boolean isEligibleForReinstall = getPropFiles(installProducts).stream().filter(p -> updateManagerTypeProducts.contains("wMProduct."+p.getName().replace(".prop", "")))
		.anyMatch(p -> new Date(p.lastModified()).after(unit.getInstallDate()));
		if (isEligibleForReinstall){
			logger.trace(unit+" is eligible for reinstall according to isProductReinstallable method!") ;
		}
		return isEligibleForReinstall;
		
	}
	
	/** Accepts an IFixUnit and determines whether the provided unit is
	 * targeting installed profiles.
	 * @param unit the IFixUnit to be checked
	 * @return true if the fix targets existing profile, otherwise false
	 */
	public boolean isOSGiReinstallable(IFixUnit unit) {
		 return existingProfiles.stream().anyMatch(profileName -> isFixApplicableForProfile(unit, profileName));
	}

	/**
	 * Each targeted entry maps an IU-set key to profile patterns; for every pattern fully matching
	 * profileName whose key is not yet patched there, the key's IU match expressions are gathered,
	 * skipping null or empty lists.
	 */
	public boolean isFixApplicableForProfile(IFixUnit unit, String profileName) {
		IFixOSGiData osgiData = unit.getOSGiData();

		Map<String, Collection<String>> targetProfiles = osgiData.getOsgiProfilesTargeted();
		Map<String, Collection<String>> patchedProfiles = osgiData.getOsgiProfilesPatched();
		Map<String, Collection<String>> iusMatchExpression = osgiData.getOsgiIUsMatchingExpressions();

		List<String> matchExpressionsList = targetProfiles.entrySet().stream().flatMap(targetProfileEntry -> targetProfileEntry.getValue()
				.stream()
				.filter(targetProfile -> !AGENT_PROFILE_REPO_NAME.equals(targetProfile))
				.map(fixProfileRegexp())
				.peek(targetProfile -> logger.trace(String.format("Fixed regexp for profile search '%s' and profile '%s'", targetProfile, profileName)))
				.filter(targetProfilePattern -> Pattern.matches(targetProfilePattern, profileName))
				.map(targetProfilePattern -> profileName)
				.peek(targetProfile -> logger.debug(
						String.format("Profile '%s' is targeted by fix '%s' with IUs '%s'", targetProfile, unit.getInternalName(), targetProfileEntry.getKey())))
				.filter(isProfilePatched(patchedProfiles, targetProfileEntry.getKey()).negate())
				.peek(targetProfile -> logger.debug(
						String.format("Profile '%s' is not patched by fix '%s' with IUs '%s'", targetProfile, unit.getInternalName(), targetProfileEntry.getKey())))
				.map(targetProfile -> targetProfileEntry.getKey())
				.map(iusMatchExpression::get)
				.peek(matchExpressions -> logger.debug(
						String.format("Matchexpressions '%s' for '%s'", matchExpressions, unit.getInternalName())))
				.filter(BaseUtil::isNotNullAndEmpty)
				.flatMap(matchExpressions -> matchExpressions.stream())
		).collect(Collectors.toList());

		return isProfileSatisfyMatchExpressions(matchExpressionsList, profileName);
	}

	/**
	 * True only when the patched map lists the given IU-set key under this profile name; a profile
	 * missing from the map counts as unpatched.
	 */
	Predicate<String> isProfilePatched(Map<String, Collection<String>> patchedProfiles, String unitToPatch) {
		return profileName -> {
		    Collection<String> profileWithPatchedIus = patchedProfiles.get(profileName);
		    if (profileWithPatchedIus != null && profileWithPatchedIus.contains(unitToPatch)) {
	            logger.debug(String.format("Profile '%s' is patched with the following set of IUs '%s'.", profileName, unitToPatch));
	            return true;
		    }
		    return false;
		};
	}

	Function<String, String> fixProfileRegexp() {
		// Only a bare "*" is rewritten to ".*"; any other value is used as a Java regex unchanged,
		// so a "*" inside it acts as a quantifier.
		return profileName -> ("*".equals(profileName)) ? ".*" : profileName;
	}
	
	
	/**
	 * Returns every entry of the directory, subdirectories included, or an empty set when the
	 * directory does not exist.
	 */
	Set<File>  getPropFiles(File f){
		Set<File> propFiles = new HashSet<File>();

		if (f.exists())
			propFiles.addAll(Arrays.asList(f.listFiles() ));
		
		return propFiles;
		
	}
	
	private boolean isProfileSatisfyMatchExpressions(Collection<String> matchingExpressions, String profileName) { 	
		// No expressions means no reason to reinstall, and the profile is never opened.
		if (matchingExpressions.isEmpty()) {
			return false;
		}
		
		
		String p2ProfileName = BaseUtil.getP2ProfileName(installDir, profileName);
		BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		File profileDir = new File(this.installDir, "profiles" + File.separator + profileName);

		// BaseUtil.withProfile opens the p2 profile stored under profiles/<profileName> and
		// applies the matching function to it; its Boolean result is unboxed here.
		boolean isSatisfied = BaseUtil.withProfile(
				bundleContext, 
				profileDir, 
				p2ProfileName, 
				isProfileMatchExpression(matchingExpressions, p2ProfileName)).booleanValue();
		
		logger.info(String.format("Profile '%s' isSatisfy '%s' match dependencies", profileName, isSatisfied));
		
		return isSatisfied;

	}

	private Function<IProfile, Boolean> isProfileMatchExpression(Collection<String> matchingExpressions, String p2ProfileName) {
		return p2Profile -> {
			
			// All IUs are queried once and shared by every expression tested against this profile.
			IQueryResult<IInstallableUnit> profileIUs = p2Profile.query(QueryUtil.createIUAnyQuery(), null);
			
			return matchingExpressions
					.stream()
					.map(BaseUtil::parseIuMatchExpression)
					.anyMatch(isMatchExpression(p2ProfileName, profileIUs));
		};
	}

	private Predicate<IExpression> isMatchExpression(String profileName, IQueryResult<IInstallableUnit> profileIUs) {
		return matchIExpression -> {
			boolean result = false;
			
			try {
				// A ProvisionException is logged and counts as the expression not being satisfied.
				result = BaseUtil.matchProfileIUs(matchIExpression, profileName, profileIUs);
			} catch (ProvisionException e) {
				logger.error(String.format("Error occured during checking if IU match expression '%s' is satisfied for profile '%s'", matchIExpression.toString(), profileName), e);
			}
			
			if (result) {
				logger.debug(String.format("Profile '%s' satisfies IU matching expression '%s', selecting it for reinstall.", profileName, matchIExpression.toString()));
			} else {
				logger.debug(String.format("Profile '%s' does not satisfies IU matching expression '%s', skipping it for reinstall.", profileName, matchIExpression.toString()));
			}
			
			return result;
		};
	}
	
	Predicate <IFixUnit> isTargetProfiles ( Set <String >  profiles){
		return fixUnit -> { 
			// Flattens target patterns from all IU-set keys into one set, dropping the exact agent
			// entry.
			Collection <String > targetProfilesByFix  = fixUnit.getOSGiData().getOsgiProfilesTargeted().values().stream().flatMap(l -> l.stream()).filter(t -> !AGENT_PROFILE_REPO_NAME.equals(t)).collect(Collectors.toSet());
			boolean  isTargeted =false;
			// Returns on the first pattern that fully matches any given profile; with no patterns
			// or no profiles the result is false.
			for (String targetProfileRegex : targetProfilesByFix) {
				 targetProfileRegex = fixProfileRegexp().apply(targetProfileRegex);
				 for (String installedProfiles : profiles) {
					 isTargeted = Pattern.matches(targetProfileRegex, installedProfiles);
					 if (isTargeted) {
						 return true;
					 }
				 }
			}
			return isTargeted;
			
		};
			
	}
	

}
