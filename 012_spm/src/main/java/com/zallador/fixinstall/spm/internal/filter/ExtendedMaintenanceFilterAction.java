package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ExtendedMaintenanceFilterAction extends AbstractFilterAction {

    Logger logger = LoggerFactory.getLogger(ExtendedMaintenanceFilterAction.class);
    private static final Pattern FIX_WITH_VERSION_PATTERN = Pattern.compile(".+_\\d+\\.\\d+\\.\\d+\\.\\d+-\\d+");

    private FixServiceFacade fixService;
    // Fixes (with or without versions) provided as argument to -fixes parameter
    private Set<String> selectedFixesForInstall;

    private SuiteProductsFilter spf;

    private Set<String> accessibleProductsForFix;
    private Set<IFixUnit> fixesFromRepo;

    public ExtendedMaintenanceFilterAction(FixServiceFacade fixService, Set<String> fixes,
                                           Collection<IFixUnit> fixesFromRepo) {
        this.selectedFixesForInstall = new HashSet<>(fixes);
        this.fixService = fixService;
        this.fixesFromRepo = new HashSet<>(fixesFromRepo);
    }

    /**
     * Executes verify for fixes on specific products
     * Check for user access for some specific fixes
     * If the fix is not in the selected fixes no fail message will be generated
     * Filtered versions should be taken into account
     * (when version is not specified and a version of the fix without extended maintenance
     * passed the filter, skip verify in this case)
     */
    @Override
    public void verify() {
        // Fixes from the repository that the access predicate removed.
        Set<IFixUnit> problematicFixes =
                fixesFromRepo.stream().filter(f -> !filteredFixes.contains(f)).collect(Collectors.toSet());
        // P2 ids of kept fixes without extended maintenance, used to excuse version-less requests.
        Set<String> noEMFilteredFixesIds =
                filteredFixes.stream().filter(f -> !f.isExtendedMaintenance()).map(f -> f.getP2Unit().getId()).collect(Collectors.toSet());
        String user = fixService.getUserCredentials().getUser();
        for (String currentFixForInstall : selectedFixesForInstall) {
            // check no access only for fixes which appeared in the args.fixes
            // a fix given without version is accepted when a version of it without extended maintenance
            // passed the filter
            if (problematicFixes.stream().anyMatch(f -> f.getP2Unit().getId().equals(currentFixForInstall)) ||
                    problematicFixes
                            .stream()
                            .anyMatch(f -> currentFixForInstall.equals(String.format("%s_%s", f.getP2Unit().getId(),
                                    f.getP2Unit().getVersion())))
            ) {
                // A version-less request fails only when no non-extended-maintenance version of it
                // was kept; a versioned request always fails here.
                if (isFixHaveVersion(currentFixForInstall) || !noEMFilteredFixesIds.contains(currentFixForInstall)) {
                    failedFixes.put(currentFixForInstall, String.format(getFailureMessage(), user,
                            currentFixForInstall));
                }
            }

        }
    }

    /**
     * Checks if the fix name contains a version after "_" in the form a.b.c.d-n
     *
     * @param currentFixForInstall - WST-FS_4.5.9.0-2
     * @return true if has version, otherwise false
     */
    private boolean isFixHaveVersion(String currentFixForInstall) {
        Matcher m = FIX_WITH_VERSION_PATTERN.matcher(currentFixForInstall);
        return m.find();
    }

    /**
     * Only fixes available for the current user are reported in the filtered list.
     *
     * @return predicate accepting the fixes accessible for the current user.
     */
    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> FixUnitUtil.filterByUserAccess(f, accessibleProductsForFix);
    }

    @Override
    public String getFailureMessage() {
        return "User %s does not have access to Extended Maintence fix %s. Please contact support for more information.";
    }

    @Override
    public void init() {
        // Rebuilt on every execute, since init runs each time.
        this.spf =
                new SuiteProductsFilter(fixService.getUserCredentials(), fixService.getInstallDir().getAbsolutePath());
        // Left empty if loading fails, so the predicate then gets no accessible products.
        accessibleProductsForFix = new HashSet<>();
        try {
            accessibleProductsForFix = spf.transformAndGetAccessibleProductsFixesStringFromCustomerSuiteContent(spf.getAccessibleProductsForFixes());
        } catch (IOException e) {
            logger.error("Cannot parse or load JSON file with products for accessible extended maintenance fixes.", e);
        }
    }
}
