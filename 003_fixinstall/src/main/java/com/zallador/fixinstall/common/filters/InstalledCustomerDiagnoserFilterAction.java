/*
 * Passes every fix through and reports each one that targets a product already covered by an
 * installed customer diagnoser fix. Each failure is keyed by the fix's internal name, with a
 * message naming the diagnoser key and the shared products.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.ITargetProduct;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class InstalledCustomerDiagnoserFilterAction extends AbstractFilterAction {

    Collection<IFixUnit> installedFixes;
    ProvisionOptions provisionOptions;

    public InstalledCustomerDiagnoserFilterAction(Set<String> fixesForInstall, Collection<IFixUnit> installedFixes, ProvisionOptions provisionOptions) {
        this.fixesForInstall = fixesForInstall;
        this.installedFixes = installedFixes;
        this.provisionOptions = provisionOptions;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> true;
    }

    @Override
    public void verify() {
        // With automatic uninstall of patches, the map is empty and no failure is recorded.
        // Otherwise each installed customer diagnoser maps to its target products, and the merge
        // function keeps the first entry when the same fix unit occurs twice.
        Map<IFixUnit, Collection<ITargetProduct>> targetProductsByCD = provisionOptions.isUninstallPatchesAuto() ? new HashMap<>()
                : installedFixes.stream().filter(IFixUnit::isCustomDiagnoser)
                        .collect(Collectors.toMap(Function.identity(), IFixUnitMinimal::getTargetProducts, (f1, f2) -> f1));

        for (Map.Entry<IFixUnit, Collection<ITargetProduct>> tp : targetProductsByCD.entrySet()) {
            // Example: an installed diagnoser for products A and B and a fix for B and C give
            // matched products [B]. When several diagnosers overlap the same fix, the one iterated
            // last overwrites the earlier message.
            for (IFixUnit ifu : filteredFixes) {
                Set<ITargetProduct> matchedProducts = ifu.getTargetProducts()
                        .stream().filter(p -> tp.getValue().contains(p))
                        .collect(Collectors.toSet());
                if (!matchedProducts.isEmpty()) {
                    failedFixes.put(ifu.getInternalName(),
                            String.format(getFailureMessage(), ifu.getInternalName(),
                                    tp.getKey().getCustomDiagnoserKey(), Arrays.toString(matchedProducts.toArray())));
                }
            }
        }
    }

    @Override
    public String getFailureMessage() {
        return "Prior to installing %s, you have to uninstall %s, "
                + "because it is a Customer Diagnoser for %s and you cannot install official fix on top of a Customer Diagnoser.";
    }

}
