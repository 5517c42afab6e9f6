package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.RepositoryUtil;
import com.zallador.fixinstall.spm.internal.util.FixReinstallCapability;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Runs an ordered chain of filter actions over repository fixes. init() must be called before
 * getFilteredFixes(), because it fills the installed products, the installed fixes, the starting
 * fix set and fixReinstallCapability.
 */
public class FixesFilteringManager {
  private Logger logger = LoggerFactory.getLogger(FixesFilteringManager.class);
  /**
   * List of filter actions to execute in current order. Every action is executed and records
   * its own fail messages.
   */
  private List<Filterable> actions = new ArrayList<Filterable>();

  /**
   * Point is to collect fixes of interest in current unit. Result from filter actions is saved
   * here. Thus output from first action execute is passed to second action and so on. While first
   * action receives its input fixes(fixesFromRepo)
   */
  private Set<IFixUnit> currentFilteredFixes = new HashSet<>();

  /**
   * Input fixes from repository.
   */
  private Collection<IFixUnit> fixesFromRepo;

  /**
   * Input already installed products.
   */
  private Set<String> installedProducts;

  /**
   * Input already installed fixes.
   */
  private Collection<IFixUnit> installedFixes;

  /**
   * Facade with most provisioning API methods.
   */
  private FixServiceFacade fixService;

  /**
   * Current installation folder.
   */
  private File installDir;

  /**
   * Provisioning options.
   */
  private ProvisionOptions provisionOptions;

  /**
   * Whether the installation has 32bit Java installed.
   */
  private boolean is32BitJavaInstalled;

  /**
   * Whether it is install or uninstall session.
   */
  private boolean isInstallSession;

  /**
   * Instance with logic which fixes should be reinstalled and to contain information for fixes
   * which have any dependency on them.
   */
  private FixReinstallCapability fixReinstallCapability;
  
  /**
   * Keeps information about the success and failed fixes.
   */
  private FilterResult filterResult;

  /**
   * Constructor.
   */
  public FixesFilteringManager(Collection<IFixUnit> fixesFromRepo, FixServiceFacade fixService,
      ProvisionOptions provisionOptions) throws FixServiceException {
    super();
    this.fixesFromRepo = fixesFromRepo;
    this.fixService = fixService;
    this.provisionOptions = provisionOptions;
  }

  public File getInstallDir() {
    return installDir;
  }

  public void setInstallDir(File installDir) {
    this.installDir = installDir;
  }

  public Set<String> getInstalledProducts() {
    // Returns a copy, so callers cannot change the manager's set. It throws if neither init() nor
    // the setter has run yet.
    return new HashSet<>(installedProducts);
  }

  public void setInstalledProducts(Set<String> installedProducts) {
    this.installedProducts = new HashSet<>(installedProducts);
  }


  public Collection<IFixUnit> getInstalledFixes() {
    return new HashSet<>(installedFixes);
  }

  public void setInstalledFixes(Collection<IFixUnit> installedFixes) {
    this.installedFixes = new HashSet<>(installedFixes);
  }

  public boolean isInstallSession() {
    return isInstallSession;
  }

  public void setInstallSession(boolean isInstallSession) {
    this.isInstallSession = isInstallSession;
  }

  public ProvisionOptions getProvisionOptions() {
    return provisionOptions;
  }

  public void setProvisionOptions(ProvisionOptions provisionOptions) {
    this.provisionOptions = provisionOptions;
  }

  /*
   * Filter out fixes from all repository if they were installed
   * 
   * @return - predicate with logic to filter out the fixes which are already installed or superseded
   * by installed ones.
   */
  Predicate<IFixUnit> filterOutFixes() {
    // In an uninstall session with show-all, only exact installed fixes are hidden, so uninstalled
    // ones can be listed again. Otherwise a fix is also hidden when an installed fix is equal or
    // newer.
    return (!isInstallSession && provisionOptions.isShowAll()) ?
    // we need to filter out these fixes which were already installed and show only these which were
    // uninstalled
        (f -> !installedFixes.stream().anyMatch(f::equals)) :
        // do not show fixes which were installed or fixes which are superseded by installed fixes
        (f -> !installedFixes.stream().anyMatch(installedFix -> FixUnitUtil
            .isFixGreaterOrEqualsThan(installedFix, f)));

  }

  /*
   * Transform calculated fixes in filtered by spec to filtered out.
   * 
   * @param Set of fixes filtered from the input.
   * 
   * @return new set of fixes from set without the fixes rejected by filterOutFixes().
   */
  public Set<IFixUnit> getFilteredOutFixes(Set<IFixUnit> filteredFixes) {
    // This must run after the action chain, because it removes installed fixes that the actions
    // could still have needed for their checks.
    return filteredFixes.stream()
        .filter(
            // should be the last filter
            filterOutFixes())
        .collect(Collectors.toSet());
  }

  /*
   * Filter fixes from the repository for install/uninstall/show/uninstallall commands. It which
   * should be allowed to execute on the given installation.
   * 
   * @param fixes - actual fix filters which user typed.
   * 
   * @param products - products filters which user typed.
   * 
   * @param isproduction - specifies whether the passed repository is production or staging.
   * 
   * @output - return list of prepared by service fixes and previously installed fixes which should
   * be reinstalled, after filters execution.
   */
  public Set<IFixUnit> getFilteredFixes(Set<String> fixes, Set<String> products,
      boolean isProduction) {
    // The actions list is never cleared, so a second call on the same manager appends a second
    // chain and runs the earlier actions again.
    actions.add(new InstalledProductsFilterAction(fixes, installedProducts, fixesFromRepo));
    actions.add(new PlatformsFilterAction(fixes));

    // if user do not specify products in the command line,
    // first filter which should be executed is SignatureFilterAction
    // because if signatures are specified than products are matched according them
    if (products.isEmpty()) {
      // for case with 0 products on command line and no descriptions
      // install/show all fixes according to installed products filters
      // (installed products filter which already added to list)
      if (fixes.isEmpty()) {
        actions.add(new CustomerDiagnoserFilterAction(fixes));
      } else {
        // The signature filter goes first so that later actions only see fixes matching the typed
        // signatures. The extended maintenance filter, when added, goes at index 1, right after
        // it.
        actions.add(0, new SignatureFilterAction(fixes));
        if (RepositoryUtil.isAddExtendedMaintenanceFixesFiltration(fixService, isProduction)) {
          // Filter for the extended maintenance fixes
          actions.add(1, new ExtendedMaintenanceFilterAction(fixService, fixes, fixesFromRepo));
        }
      }
    } else {
      actions.add(new ProductsFilterAction(products, installedProducts));
      actions.add(new CustomerDiagnoserFilterAction(fixes));
    }

    // These actions run in every branch. LatestFilterAction comes after the subfix filter, so
    // version pruning sees only fixes that survived the super-fix check.
    actions.add(new JavaFilterAction(fixes, is32BitJavaInstalled));
    actions.add(new SubfixesFilterAction(fixes, provisionOptions));
    actions.add(new LatestFilterAction(fixes, provisionOptions));
    // Next filter is only for verification.
    actions.add(new InstalledCustomerDiagnoserFilterAction(fixes, installedFixes, provisionOptions));
    // Handling duplicated fixes in the repository
    actions.add(new DuplicatedFilterAction(fixes));

    // execute filter actions
    for (Filterable a : actions) {
      // Each action receives the previous action's output, so the order of the list decides which
      // fixes each later check can see.
      currentFilteredFixes = a.execute(currentFilteredFixes);
    }

    logger.debug("List of fixes after applying filtering operations: " +
        String.join(", ",
            currentFilteredFixes.stream().map(IFixUnit::getInternalName)
                .collect(Collectors.toList())));

    // Reinstallable fixes are computed from the filtered set before installed fixes are removed
    // from it, and are then added back into the final set.
    Set<IFixUnit> fixesToReinstall = fixReinstallCapability.getReinstallableFixes(installedFixes,
        currentFilteredFixes, null);

    Set<IFixUnit> finalFixesSet = getFilteredOutFixes(currentFilteredFixes);
    // Add all reinstallable fixes to final set which will be used for install/uninstall/uninstall
    // all/show actions.
    finalFixesSet.addAll(fixesToReinstall);

    logger.debug("List of fixes for install: " +
        String.join(", ",
            finalFixesSet.stream().map(IFixUnit::getInternalName)
                .collect(Collectors.toList())));

    return finalFixesSet;
  }

  /*
   * Initialize what it needs before execute filter methods.
   */
  public void init() throws FixServiceException {
    installDir = fixService.getInstallDir();
    installedProducts =
        InstallationUtil.getInstalledProductVersions(installDir).stream()
            .map(InstallationUtil.mapInstallProductToFixFriendly())
            .collect(Collectors.toSet());
    installedFixes = fixService.getInstalledFixUnits();
    // This always marks an install session; uninstall callers must call setInstallSession(false)
    // after init().
    isInstallSession = true;
    is32BitJavaInstalled = InstallationUtil.is32BitJavaInstalled(installDir);

    // The first action receives a copy of the repository fixes, so the actions never change the
    // caller's collection.
    currentFilteredFixes = new HashSet<>(fixesFromRepo);

    try {
      fixReinstallCapability = new FixReinstallCapability(fixService);
    } catch (ToolException e) {
      // The ToolException is wrapped, so callers of init() only need to handle
      // FixServiceException.
      throw new FixServiceException(e.toString(), e);
    }
  }

  public Map<String, String> getFailedFixes() {
    return generateFilterResult().getFailedFixesFromActions();
  }
  
  public FilterResult generateFilterResult() {
    // The result is built once and cached, so it reflects whichever actions existed at the first
    // call.
    if (filterResult == null) {
      filterResult = new FilterResult(actions);
    }
    return filterResult;
  }
}
