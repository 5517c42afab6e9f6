/*
 * Builds the set of fixes to offer or install by running a chain of filter actions over the
 * repository fixes, with each action's output feeding the next. It then drops fixes that are
 * already installed and adds back fixes that can be reinstalled. init must run before the two
 * chain-building methods, because it reads the installation, seeds currentFilteredFixes from the
 * repository copy and creates fixReinstallCapability. The installation data that init gathers is
 * passed to the actions' constructors.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.common.FixReinstallCapability;
import com.zallador.fixinstall.common.FixServiceException;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.UpdateManagerServiceImpl;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.InstallationUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class FixesFilteringManager {
	
    private static final IFixLogger logger = LoggerFactory.getLogger(FixesFilteringManager.class);

    /**
     * Each building method appends its actions to this field, and the chain runs them in list
     * order.
     */
    private List<Filterable> actions = new ArrayList<>();
    private Set<IFixUnit> currentFilteredFixes = new HashSet<>();
    private Collection<IFixUnit> fixesFromRepo;

    // data used by the filter actions
    private Set<String> installedProducts;
    private Collection<IFixUnit> installedFixes;
    private UpdateManagerServiceImpl updateManagerService;
    private File installDir;
    private ProvisionOptions provisionOptions;
    private boolean is32BitJavaInstalled;
    private boolean isInstallSession;
    private FixReinstallCapability fixReinstallCapability;

    public FixesFilteringManager(Collection<IFixUnit> fixesFromRepo, UpdateManagerServiceImpl updateManagerService, ProvisionOptions provisionOptions) {
        // Copied, so later changes to the caller's collection do not reach the repository baseline
        // that init and getFilteredFixes(List) reseed from.
        this.fixesFromRepo = new HashSet<>(fixesFromRepo);
        this.updateManagerService = updateManagerService;
        this.provisionOptions = provisionOptions;
    }

    public File getInstallDir() {
        return installDir;
    }

    public void setInstallDir(File installDir) {
        this.installDir = installDir;
    }

    public Set<String> getInstalledProducts() {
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

    /**
     * In a non-install session with the show-all option, a fix is dropped only when it equals an
     * installed fix. Otherwise it is dropped when any installed fix satisfies
     * FixUnitUtil.isFixGreaterOrEqualsThan(installedFix, f). init sets isInstallSession to true,
     * so the first branch needs setInstallSession(false) afterwards.
     */
    Predicate<IFixUnit> filterOutFixes() {
        return (!isInstallSession && provisionOptions.isShowAll()) ?
                f -> !installedFixes.stream().anyMatch(f::equals)
                : f -> !installedFixes.stream().anyMatch(installedFix -> FixUnitUtil.isFixGreaterOrEqualsThan(installedFix, f));
    }

    public Set<IFixUnit> getFilteredOutFixes(Set<IFixUnit> filteredFixes) {
        return filteredFixes.stream().filter(filterOutFixes()).collect(Collectors.toSet());
    }

    public Set<IFixUnit> getFilteredAvailableFixes(Set<String> fixes, Set<String> products) {

        // The platform, Java and installed-product actions always run. Subfixes run only for
        // installation-specific runs, and the latest-version reduction runs only when show-all is
        // off, so show-all keeps every version.
        actions.add(new PlatformsFilterAction(fixes));
        actions.add(new JavaFilterAction(fixes, is32BitJavaInstalled));
        actions.add(new InstalledProductsFilterAction(fixes, installedProducts, fixesFromRepo));
        if (provisionOptions.isInstallationSpecific()) {
            actions.add(new SubfixesFilterAction(fixes, provisionOptions));
        }
        if (!provisionOptions.isShowAll()) {
            actions.add(new LatestFilterAction(fixes, provisionOptions));
        }

        for (Filterable a : actions) {
            currentFilteredFixes = a.execute(currentFilteredFixes);
        }

        logger.debug("List of fixes after applying filtering operations: "
                + String.join(", ", currentFilteredFixes.stream()
                        .map(IFixUnitMinimal::getInternalName)
                        .collect(Collectors.toList())));

        // Reinstall candidates are taken before installed fixes are dropped and are then added
        // back, so a fix that filterOutFixes removed still appears when the reinstall capability
        // returns it.
        Set<IFixUnit> fixesToReinstall = fixReinstallCapability.getReinstallableFixes(installedFixes, currentFilteredFixes, null);
        Set<IFixUnit> finalFixesSet = getFilteredOutFixes(currentFilteredFixes);
        finalFixesSet.addAll(fixesToReinstall);
        logger.debug("All available fixes are: " + String.join(", ", finalFixesSet.stream()
                .map(IFixUnitMinimal::getInternalName).collect(Collectors.toList())));

        return finalFixesSet;
    }

    public Set<IFixUnit> getFilteredFixes(Set<String> fixes, Set<String> products) {

        actions.add(new InstalledProductsFilterAction(fixes, installedProducts, fixesFromRepo));
        actions.add(new PlatformsFilterAction(fixes));

        // Example: with no products and some requested fixes, the chain runs signature, installed
        // products, platforms, Java, subfixes, latest, installed customer diagnoser and
        // duplicated. With products given, it runs installed products, platforms, products and
        // customer diagnoser, followed by the same tail.
        if (products.isEmpty()) {
            if (fixes.isEmpty()) {
                actions.add(new CustomerDiagnoserFilterAction(fixes));
            } else {
                // Index 0 makes the signature action run before the installed-product and platform
                // actions added above.
                actions.add(0, new SignatureFilterAction(fixes));
            }
        } else {
            actions.add(new ProductsFilterAction(products, installedProducts));
            actions.add(new CustomerDiagnoserFilterAction(fixes));
        }

        actions.add(new JavaFilterAction(fixes, is32BitJavaInstalled));
        actions.add(new SubfixesFilterAction(fixes, provisionOptions));
        // Duplicated runs after latest, which keeps one fix per IU id, so fixes that share a Fix
        // ID under different IU ids are still present for the duplicate check.
        actions.add(new LatestFilterAction(fixes, provisionOptions));

        actions.add(new InstalledCustomerDiagnoserFilterAction(fixes, installedFixes, provisionOptions));
        actions.add(new DuplicatedFilterAction(fixes));

        // Failure maps stay inside each action, and this method returns only the final set.
        for (Filterable a : actions) {
            currentFilteredFixes = a.execute(currentFilteredFixes);
        }
        
        logger.debug("List of fixes after applying filtering operations: "
                + String.join(", ", currentFilteredFixes.stream()
                        .map(IFixUnitMinimal::getInternalName)
                        .collect(Collectors.toList())));

        Set<IFixUnit> fixesToReinstall = fixReinstallCapability.getReinstallableFixes(installedFixes, currentFilteredFixes, null);
        Set<IFixUnit> finalFixesSet = getFilteredOutFixes(currentFilteredFixes);
        finalFixesSet.addAll(fixesToReinstall);
        logger.debug("List of fixes for install: " + String.join(", ", finalFixesSet.stream()
                .map(IFixUnitMinimal::getInternalName).collect(Collectors.toList())));

        return finalFixesSet;
    }

    public void init() throws FixServiceException {
        installDir = new File(Settings.getInstallDir());

        // FixReinstallCapability receives the raw product versions, while the actions receive them
        // mapped to the fix-friendly form.
        Set<String> installedProductVersions = InstallationUtil.getInstalledProductVersions(installDir);
        installedProducts = installedProductVersions.stream()
                .map(InstallationUtil.mapInstallProductToFixFriendly())
                .collect(Collectors.toSet());

        installedFixes = updateManagerService.getInstalledFixUnits();
        isInstallSession = true;
        is32BitJavaInstalled = InstallationUtil.is32BitJavaInstalled(installDir);
        // Seeds the chain input from the repository copy; without init, the chain methods start
        // from an empty set.
        currentFilteredFixes = new HashSet<>(fixesFromRepo);
        fixReinstallCapability = new FixReinstallCapability(installDir, installedProductVersions);
    }

    public Set<IFixUnit> getFilteredFixes(List<Filterable> actions) {
        // Reseeds from the repository on each call, so the given actions run on the full
        // repository set rather than on an earlier result, and a copy of the result is returned.
        currentFilteredFixes = new HashSet<>(fixesFromRepo);
        for (Filterable a : actions) {
            currentFilteredFixes = a.execute(currentFilteredFixes);
        }
        logger.debug("List of fixes after applying filtering operations: "
                + String.join(", ", currentFilteredFixes.stream()
                        .map(IFixUnitMinimal::getInternalName)
                        .collect(Collectors.toList())));
        return new HashSet<>(currentFilteredFixes);
    }
}
