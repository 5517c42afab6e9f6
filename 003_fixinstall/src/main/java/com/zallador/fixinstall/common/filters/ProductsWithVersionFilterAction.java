/*
 * Keeps fixes that target at least one product from a set captured at construction, testing each
 * fix's target products against it.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.ITargetProduct;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class ProductsWithVersionFilterAction extends AbstractFilterAction {

    private Set<ITargetProduct> productsWithVersion;

    public ProductsWithVersionFilterAction(Set<ITargetProduct> productsWithVersion) {
        // Copies the argument into a new HashSet, so later changes to the caller's set do not
        // change which fixes match; matching relies on ITargetProduct equality and hashing.
        this.productsWithVersion = new HashSet<>(productsWithVersion);
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> f.getTargetProducts().stream().anyMatch(productsWithVersion::contains);
    }

    @Override
    public void verify() {
    }

    @Override
    public String getFailureMessage() {
        return null;
    }

}
