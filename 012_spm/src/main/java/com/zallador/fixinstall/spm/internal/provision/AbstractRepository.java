/*
 * Base for p2-backed fix repositories. The constructor only stores the facade, the source
 * description and the options, so initRepo must run before any query, because it fills metaRepo
 * and artRepo. listFixes gathers fixes and diagnosers from metaRepo, maps them to IFixUnit and
 * appends update manager units. The filter methods then prune a fix collection in place. The full
 * metadata repository is loaded lazily, and the class also builds error text for unresolved
 * dependencies and checks image repositories for their Components part.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.Util;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.RepositoryUtil;
import com.zallador.fixinstall.spm.internal.util.EnvironmentUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.internal.util.FixReinstallCapability;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerProfileHelper;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class AbstractRepository {

	protected final static String INSTALL_ROOT = "com.zallador.install.root";
	/**
	 * Image repositories lacking the Components part get a more specific error when their
	 * SUM.version ranks below this minimum.
	 */
	private final static Version MINIMAL_VERSION_FOR_LAUNCHER = Version.createOSGi(10,0,0);

	// OSGI Repository references
	protected IProvisioningAgent agent;
	protected IMetadataRepositoryManager metadataManager;
	protected IArtifactRepositoryManager artifactManager;

	// SPM references
	protected FixRepoDesc srcRepo;
	/**
	 * Filled lazily by getFullMetadataRepository; on a production server it is the same object as
	 * metaRepo.
	 */
	private IMetadataRepository fullMetaRepo; // initialized from the srcRepo.getFullMetadataID()
	protected IMetadataRepository metaRepo;
	
	protected IMetadataRepository targetMetaRepo;
	protected IArtifactRepository artRepo;
	
	protected FixServiceFacade fixService;
	protected ProvisionOptions options;
	
	protected FixReinstallCapability fixReinstallCapability;

	// STATE CODES
	public static final int UNSATISFIED_DEPENDENCIES = 1;
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractRepository.class);

	/**
	 * Null options become a default ProvisionOptions, so later calls to
	 * options.isInstallationSpecific() and options.getVersion() need no null checks.
	 */
	protected AbstractRepository(FixServiceFacade fixService, FixRepoDesc srcRepo, ProvisionOptions options) {
		this.srcRepo = srcRepo;
		this.fixService = fixService;
		this.options = options;
		if(this.options==null) {
			this.options = new ProvisionOptions();
		}
	}

	/**
	 * The provisioning agent comes from the OSGi service registry through this bundle's context,
	 * and the two managers come from that agent. The repositories themselves are loaded through
	 * fixService, and a ProvisionException is rethrown as FixServiceException with its status
	 * kept.
	 */
	protected void initRepo() throws FixServiceException {

		// obtain P2 repository manager services
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ServiceReference reference = bundleContext.getServiceReference(IProvisioningAgent.class.getName());

		agent = (IProvisioningAgent) bundleContext.getService(reference);
		metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		artifactManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

		try {
			metaRepo = fixService.loadMetadataRepository(srcRepo, options);
			artRepo = fixService.loadArtifactRepository(srcRepo);
		} catch (ProvisionException e) {
			throw new FixServiceException("Unable to initialize fix repository!", e.getStatus(), e);
		}
	}

	/**
	 * Keeps one fix per category, the one with the highest version; on equal versions the first
	 * one seen stays. For example, A 1.0, A 2.0 and B 1.0 yield A 2.0 and B 1.0, in HashMap order
	 * rather than input order.
	 */
	protected List<IFixUnit> filterLatestFixes(Collection<IFixUnit> fixList) {
		HashMap<String, IFixUnit> latestFixes = new HashMap<>();
		for(IFixUnit fix : fixList) {
			String category = fix.getFixCategory();
			IFixUnit latest = latestFixes.get(category);
			if(latest == null || fix.getVersion().compareTo(latest.getVersion())>0) {
				latestFixes.put(category, fix);
			}
		}
		return new ArrayList<>(latestFixes.values());
	}
	
	protected void filterPlatformSpecificFixes(Collection<IFixUnit> fixList, Set<String> productIdVersion) {
		filterPlatformSpecificFixes(fixList, productIdVersion, null);
	}
	
	/**
	 * Removes entries from fixList through its iterator, so the caller's collection is changed in
	 * place and must support removal; the two-argument overload passes null platforms.
	 */
	protected void filterPlatformSpecificFixes(Collection<IFixUnit> fixList, Set<String> productIdVersion, Set<String> platforms) {
	//	fix is filtered if any of the followins is true:
	//		1. bundle platform doesn't match the installed platform
	//		2. fix targets a product (or version of the product) that is not installed
	//		3. fix is the Java32 fix, but the installed java is not 32bit
		
		boolean is32BitJavaInstalled = InstallationUtil.is32BitJavaInstalled(fixService.getInstallDir());
		
		// fixList - the candidate list devired from the whole repository.  Both {@code EnvironmentPlatform} and {@code Products} are filtered
		// platforms -  The installed platforms or the selected process platform (it is subset of the installed one) -  filter only
		// productIdVersion - convert all product names to the expected friendly fix product equivalent
		
		productIdVersion =(productIdVersion == null) ? new HashSet<>() : productIdVersion;
		
		//replace installer product id with its equivalent fix product id
		Set<String> installedProducts = productIdVersion.stream().map(InstallationUtil.mapInstallProductToFixFriendly()).collect(Collectors.toSet());
		
		// Names of super fixes that survive the filters, used afterwards to drop their sub-fixes.
		Set<String> superFixes = new HashSet<>();
		
		// Use the iterator to remove elements from fixList
		Iterator<IFixUnit> it = fixList.iterator();
		while(it.hasNext()) {
			IFixUnit fix = it.next();
			
			boolean shouldRemove = false;
						
			// A fix goes when its target platforms don't match or the products it requires are not
			// among the installed ones mapped to fix-friendly ids.
			if(!EnvironmentUtil.isPlatformMatch(fix.getTargetPlatforms(), platforms) ||
					!FixUnitUtil.isRequiredProductsInstalled(fix, installedProducts)) {
				shouldRemove = true;
			} else {
				
				//      fix is Java32, but the installed java is 64bit				
				if ((!is32BitJavaInstalled) && fix.getP2Unit().getId().equalsIgnoreCase("wMFix.SJP.Java32.W64")) {
					// This single unit id is dropped whenever the installed Java is not 32-bit.
					shouldRemove = true;
				} 
			}

			if(shouldRemove) {
				it.remove();
			} else if (fix.isSuperFix()) {
				// Only kept super fixes are recorded, so sub-fixes of a removed super fix stay in
				// the list.
				superFixes.add(fix.getInternalName());
			}
		}
		
		// filter superfixes' sub-fixes
		if(options.isInstallationSpecific()) {
			// Sub-fix pruning happens only for installation-specific runs; otherwise super fixes
			// and their sub-fixes both remain.
			filterSubFixes(fixList, superFixes);
		}

	}

	/**
	 * A sub-fix is removed when the fix name in its extended data equals the internal name of a
	 * kept super fix.
	 */
	protected void filterSubFixes(Collection<IFixUnit> fixList, Set<String> superFixes) {
		// installation specific only
		
		Iterator<IFixUnit> iter = fixList.iterator();
		while(iter.hasNext()) {
			IFixUnit fix = iter.next();
			if(fix.isSubFix() && superFixes.contains(fix.getExtendedFixData().getFixName())) {
				logger.info("Filtering sub-fix: "+fix.getInternalName());
				iter.remove();
			}
		}
	}

	/**
	 * List the fixes available in the fix repository that match the current
	 * platform and product version
	 * 
	 * @return A list of the available fixes
	 */
	public List<IFixUnit> listFixes() {
		// Accepts every unit, so only the version filter from the options applies.
		return listFixes( iu -> true);
	}
	
	/**
	 * Only the production-server flag of the given repository is read here. When EM filtering does
	 * not apply, the full list is returned; otherwise the facade's filtered result is copied into
	 * a new list.
	 */
	public List<IFixUnit> listFilteredEMFixes(FixRepoDesc srcRepo) {
		if (!RepositoryUtil.isAddExtendedMaintenanceFixesFiltration(fixService,
						srcRepo.isProductionServer())) {
			return listFixes();
	}		
		return new ArrayList<>(fixService.filterAccessibleFixes(listFixes()));
	}
	

	/**
	 * The predicate and the options version filter apply only to the queried fixes and diagnosers.
	 * Update manager units are added afterwards and bypass both: just the latest one for
	 * installation-specific runs, all of them otherwise.
	 */
	protected List<IFixUnit> listFixes(Predicate<IInstallableUnit> filterIUs) {
		IQuery<IInstallableUnit> fixQuery = Util.createFixQuery();
		IQueryResult<IInstallableUnit> results = metaRepo.query(fixQuery, new NullProgressMonitor());
		List<IInstallableUnit> ius = new LinkedList<>();
		// The query result is copied into a LinkedList so the diagnosers can be appended.
		ius.addAll(results.toUnmodifiableSet());

		// Diagnosers are also fixes. When InstallFixes are performing the selection
		// should be also taken in mind.
		List<IInstallableUnit> diagnosers = listRepoDiagnosers();
		ius.addAll(diagnosers);

		final List<IFixUnit> availableFixes = ius.stream()
					.filter(filterIUs
							.and(FixUnitUtil.filterByVersion(options.getVersion())))
					.map(FixUnitUtil.mapIInstallableToFixUnit(artRepo))
					.collect(Collectors.toList());
		// A set, so update manager units that are equal are added only once.
		final Set<IFixUnit> selfUpdatePatches = new HashSet<>();
		
		UpdateManagerProfileHelper updateManagerProfileHelper = new UpdateManagerProfileHelper(fixService, metaRepo,
				artRepo);
		if (options.isInstallationSpecific()) {
			Optional<IFixUnit> selfUpdatePatch = updateManagerProfileHelper.getLatestUpdateManagerFixUnit();
			selfUpdatePatch.ifPresent(selfUpdatePatches::add);
		} else {
			selfUpdatePatches.addAll(updateManagerProfileHelper.getUpdateManagerFixUnits());
		}
		availableFixes.addAll(selfUpdatePatches);
		
		return availableFixes;
	
	}
	
	/**
	 * Returns every diagnoser unit in metaRepo, unfiltered, as a new mutable list.
	 */
	public List<IInstallableUnit> listRepoDiagnosers() {
		IQuery<IInstallableUnit> allInstalledDiagnosersQuery = Util.createDiagnoserQuery();
		List<IInstallableUnit> installedDiagnosers = new LinkedList<>();
		IQueryResult<IInstallableUnit> queryResult = metaRepo.query(allInstalledDiagnosersQuery, null);
		installedDiagnosers.addAll(queryResult.toUnmodifiableSet());
		return installedDiagnosers;
	}
	
	/**
	 * Returns null when the unit has no sub-fix name property. Otherwise it queries metaRepo for
	 * that exact name and version and returns the first match, or null if none exists.
	 */
	protected IInstallableUnit getSubFixIU(IInstallableUnit iu) {
		// Query the metamodel for unit having the given name
		String subFixName = iu.getProperty("com.zallador.wm.fix.subFixName");
		String subFixVersion = iu.getProperty("com.zallador.wm.fix.subFixVersion");
		if (subFixName == null) {
			return null;
		} else {
			Version version = Version.create(subFixVersion);
			IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(subFixName, version);
			IQueryResult<IInstallableUnit> queryResult = metaRepo.query(query, null);
			if (queryResult != null && !queryResult.isEmpty()) {
				return queryResult.iterator().next();
			}
			return null;
		}
	}
	
	/**
	 * For each fix with unsatisfied dependencies, the text gets a header line and then one
	 * tab-indented line per missing fix with its state; every entry is also logged at error level.
	 */
	protected String constructResponseForFailedResolving(IFixDependencyResult dependencyResult) {
		Map<IFixUnit, Collection<IFixUnit>> unsatisfied = dependencyResult.getUnsatisifedDependenciesMap();
		Set<Map.Entry<IFixUnit, Collection<IFixUnit>>> entries = unsatisfied.entrySet();
		
		StringBuilder sb = new StringBuilder();
		
		for(Map.Entry<IFixUnit, Collection<IFixUnit>> entry : entries) {
			IFixUnit fix = entry.getKey();
			logger.error("Fix {} has unsatisfied dependencies",fix.getInternalName());
			sb.append(String.format("Fix '%s' (%s) has following unsatisfied dependencies: %n", fix.getName(), fix.getInternalName()));
			
			for(IFixUnit missingFix : entry.getValue()) {
				logger.error(missingFix.getInternalName() + " State: " + missingFix.getState());
				sb.append(String.format("\t%s (%s) State: %s %n", 
										missingFix.getName(), missingFix.getInternalName(), missingFix.getState()));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * A production server reuses metaRepo. Otherwise the repository is loaded from the full
	 * metadata URI. A missing URI or a load failure leaves the field null, so the next call tries
	 * again.
	 */
	protected IMetadataRepository getFullMetadataRepository() {
		if(fullMetaRepo == null) {
			try {
				fullMetaRepo = srcRepo.isProductionServer() ? metaRepo : loadFullMetaRepository();
			}catch(ProvisionException e) {
				logger.error("Cannot load full metadata repository at ",e);
			}
		}
		return fullMetaRepo;
	}
	
	/**
	 * Lets a caller supply the repository directly, which skips the lazy load.
	 */
	protected void setFullMetadataRepository(IMetadataRepository fullMetaRepo) {
		this.fullMetaRepo = fullMetaRepo;
	}
	
	private IMetadataRepository loadFullMetaRepository() throws ProvisionException {
		URI fullMetadataURI = srcRepo.getFullMetadataID();
		return fullMetadataURI != null ? fixService.loadMetadataRepository(fullMetadataURI) : null;
		
	}
	
	public boolean isComponentsPartExists() {
		// Looks for the Components part under the source repository's location on disk.
		return FileUtil.isComponentsExistsInImage(srcRepo.getLocation().toPath());
	}
	
	/**
	 * Only IMAGE repositories are checked, and a missing Components part always throws. The
	 * message names the pre-10.0 cause only when SUM.version is present and Utils.compareVersions
	 * ranks the minimum above it.
	 */
	public void checkForLauncherComponents() throws FixServiceException {
		if(srcRepo.getRepoType() == FixRepoDesc.FixRepoType.IMAGE) {
			if(!isComponentsPartExists()) {
				String sumVersion = metaRepo.getProperty("SUM.version");
				if(sumVersion!=null && !sumVersion.isEmpty() && Utils.compareVersions(MINIMAL_VERSION_FOR_LAUNCHER.toString(), sumVersion) > 0) {
					throw new FixServiceException("This image repository is created with earlier than 10.0 SUM's version and the Components part is missing.");
				} else {
					throw new FixServiceException("Components part is missing in this image.");
				}
			}
		}
	}
}
