/*
 * Keeps fixes that target at least one requested product. When a requested product is not
 * installed, it records one failure naming every fix that entered the action. execute stores the
 * input before the base execute runs filter and verify, because verify builds the failure key from
 * that stored input.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.ITargetProduct;
import com.zallador.fixinstall.common.entities.impl.FixTargetProduct;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ProductsFilterAction extends AbstractFilterAction {

    private Set<String> products;
    private Set<String> installedProducts;
    private Set<IFixUnit> inputFixes;
    private String failureMessage;

    public ProductsFilterAction(Set<String> products, Set<String> installedProducts) {
        this.products = new HashSet<>(products);
        this.installedProducts = new HashSet<>(installedProducts);
        this.filteredFixes = new HashSet<>();
    }

    @Override
    public void verify() {
        // Installed product strings are parsed into FixTargetProduct to get bare names, and a
        // requested product counts as installed if it equals a name or a name's lowercase form.
        // Example: requested {"abc", "Xyz"} against the installed name "ABC" leaves only "Xyz"
        // missing, giving "... but Xyz is not installed!".
        Set<String> targetProducts = installedProducts.stream().map(FixTargetProduct::new)
                .map(ITargetProduct::getName).collect(Collectors.toSet());
        Set<String> tempLowerCaseTargetProducts = targetProducts.stream().map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> missingProducts = products.stream()
                .filter(p -> !targetProducts.contains(p) && !tempLowerCaseTargetProducts.contains(p))
                .collect(Collectors.toSet());
        if (!missingProducts.isEmpty()) {
            failureMessage = new StringBuilder("An operation was started to install the available fixes for ")
                    .append(String.join(", ", products)).append(", but ")
                    .append(String.join(", ", missingProducts))
                    .append(missingProducts.size() == 1 ? " is " : " are ")
                    .append("not installed!").toString();

            // The filtered fixes are still returned after this failure, and only the failure map
            // records it.
            failedFixes.put(String.join(", ", inputFixes.stream().map(IFixUnitMinimal::getInternalName)
                    .collect(Collectors.toSet())), getFailureMessage());
            return;
        }

    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> f.getTargetProducts().stream().map(ITargetProduct::getName)
                .anyMatch(p -> products.contains(p) || products.contains(p.toLowerCase(Locale.ENGLISH)));
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        this.inputFixes = new HashSet<>(inputFixes);
        return super.execute(inputFixes);
    }

    @Override
    public String getFailureMessage() {
        // The default text is returned until verify has found a missing product.
        return failureMessage != null ? failureMessage : "Some products are not installed!";
    }

}
