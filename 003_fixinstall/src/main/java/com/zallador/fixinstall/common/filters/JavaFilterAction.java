/*
 * Passes every fix through and records a failure for a requested fix that matches the 32-bit Java
 * fix signature when no 32-bit Java is found, which turns the result code into 101.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;

public class JavaFilterAction extends AbstractFilterAction {

    boolean is32BitJavaInstalled;

    public JavaFilterAction() {
    }

    public JavaFilterAction(Set<String> fixesForInstall, boolean is32BitJavaInstalled) {
        this.fixesForInstall = fixesForInstall;
        this.is32BitJavaInstalled = is32BitJavaInstalled;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> true;
    }

    @Override
    public void verify() {
        for (String f : fixesForInstall) {
            // Only a requested fix that is the 32-bit Java fix fails, and none when nothing was
            // requested.
            if (!is32BitJavaInstalled && filterBySignature(filterBySignature(filteredFixes.stream(), "wMFix.SJP.Java32.W64"), f).findFirst().isPresent()) {
                failedFixes.put(f, getFailureMessage());
            }
        }
    }

    @Override
    public String getFailureMessage() {
        return "You have selected a Java Fix %s for 32-bit Java, but you don't have 32-bit Java installed.";
    }

    @Override
    public int getResultCode() {
        // Returns 101 once any failure is recorded and 0 otherwise, so the value only reflects the
        // check after verify has run.
        return !failedFixes.isEmpty() ? 101 : 0;
    }
}
