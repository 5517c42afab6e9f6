package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.api.ProvisionOptions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * 
 * Filter is for checking do not install fix (installedFixes param) which is Customer Diagnoser and
 * the fix which we want to install (new FixesFilteringManager(...).getFilteredFixes(fixes,
 * products, Boolean)'s signature fixes) target product matching, if match means exception, you
 * cannot install official patch on top of the Customer Diagnoser! if you try to install fix with
 * "--uninstallallpatches auto" because customer diagnoser uninstalled for "auto" it is OK, no error
 * 
 */
public class InstalledCustomerDiagnoserFilterAction extends AbstractFilterAction {
  Collection<IFixUnit> installedFixes;
  
  /** 
   * Provisioning options.
   */
  ProvisionOptions provisionOptions;

  /**
   * @param fixesForInstall
   * @param installedFixes
   * @param provisionOptions
   * 
   */
  public InstalledCustomerDiagnoserFilterAction(Set<String> fixesForInstall,
      Collection<IFixUnit> installedFixes, ProvisionOptions provisionOptions) {
    super();
    this.fixesForInstall = fixesForInstall;
    this.installedFixes = installedFixes;
    this.provisionOptions = provisionOptions;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    // no fix is filtered out, the checks are done in verify()
    return f -> true;
  }

  @Override
  public void verify() {
    // In case of uninstall all patches auto the customer diagnoser will be auto uninstalled,
    // so there is nothing to check.
    Map<IFixUnit, Collection<ITargetProduct>> targetProductsByCD =   
        provisionOptions.isUninstallPatchesAuto() ?
            new HashMap<IFixUnit, Collection<ITargetProduct>>() :
            installedFixes.stream()
                .filter(IFixUnit::isCustomDiagnoser)
                .collect(Collectors.toMap(Function.identity(), IFixUnit::getTargetProducts, (f1, f2) -> f1));

    // Nothing is filtered out here; only failures are recorded. With uninstall-patches-auto the
    // map is empty, so this loop does nothing.
    for (Map.Entry<IFixUnit, Collection<ITargetProduct>> tp : targetProductsByCD.entrySet()) {
      for (IFixUnit ifu : filteredFixes) {
        // Fixes that are already installed, and other Customer Diagnosers, are never reported.
        if (!installedFixes.contains(ifu) && !ifu.isCustomDiagnoser()) {
          // A single shared target product is enough to fail the fix. The message lists every
          // product the fix shares with that diagnoser.
          Set<ITargetProduct> matchedProducts = ifu.getTargetProducts().stream()
              .filter(p -> tp.getValue().contains(p)).collect(Collectors.toSet());
          if (!matchedProducts.isEmpty()) {
            // official fix targets a product covered by an installed customer diagnoser
            failedFixes.put(ifu.getInternalName(), String.format(getFailureMessage(), 
                ifu.getInternalName(),
                tp.getKey().getCustomDiagnoserKey(), 
                Arrays.toString(matchedProducts.toArray())));
          }
        }
      }
    }
  }

  @Override
  public String getFailureMessage() {
    return "Prior to installing %s, you have to uninstall %s, because it is a Customer Diagnoser "
        + "for %s and you cannot install official fix on top of a Customer Diagnoser!";
  }

}
