/*
 * Maps each fix unit to its install status and sorts the units into passed and failed sets once,
 * at construction, by IStatus.isOK. The map is kept by reference, so later changes to it, such as
 * a caller's putAll, show in getStatusForAllFixes but not in the passed or failed sets. A new
 * instance is needed to recompute those sets.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class ProvisionResult
        implements IProvisionResult {

    Map<IFixUnit, IStatus> results;

    Collection<IFixUnit> passed;

    Collection<IFixUnit> failed;

    protected String message;

    public ProvisionResult() {
        this(new HashMap<>());
    }

    public ProvisionResult(String message) {
        this();
        this.message = message;
    }

    public ProvisionResult(Map<IFixUnit, IStatus> results) {
        this.results = results;
        passed = new HashSet<>();
        failed = new HashSet<>();

        // Example: a map of A to OK and B to an error status gives passed {A} and failed {B}.
        for (IFixUnit unit : results.keySet()) {
            IStatus status = results.get(unit);
            if (status.isOK()) {
                passed.add(unit);
            } else {
                failed.add(unit);
            }
        }

    }

    public ProvisionResult(Map<IFixUnit, IStatus> results, String message) {
        this(results);
        this.message = message;
    }

    public IStatus getStatus(IFixUnit unit) {
        return results.get(unit);
    }

    @Override
    public Map<IFixUnit, IStatus> getStatusForAllFixes() {
        return results;
    }

    public Map<IFixUnit, IStatus> getStatusForPassedFixes() {
        return null;
    }

    public Map<IFixUnit, IStatus> getStatusForFailedFixes() {
        return null;
    }

    public Collection<IFixUnit> getAllFixes() {
        return results.keySet();
    }

    public Collection<IFixUnit> getPassedFixes() {
        return passed;
    }

    @Override
    public Collection<IFixUnit> getFailedFixes() {
        return failed;
    }

    @Override
    public String getDetailedMessage() {
        // Falls back to the interface's default text when no message was given, as with the
        // constructors that take only a map or nothing.
        return message != null ? message : IProvisionResult.super.getDetailedMessage();
    }

    @Override
    public String toString() {
        return "ProvisionResult [results=" + results + ", passed=" + passed + ", failed=" + failed + "]";
    }

}
