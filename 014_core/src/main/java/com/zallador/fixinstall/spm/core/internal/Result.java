/*
 * Holds the passed and failed units of one mirror and reports them as per-unit statuses whose
 * plugin id is the unit id and whose message is null. It keeps the given lists themselves, not
 * copies.
 */
package com.zallador.fixinstall.spm.core.internal;

import com.zallador.fixinstall.spm.core.api.IResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class Result implements IResult {

    Collection<IInstallableUnit> passed;
    Collection<IInstallableUnit> failed;

    public Result(List<IInstallableUnit> passed, List<IInstallableUnit> failed) {
        this.passed = passed;
        this.failed = failed;
    }

    @Override
    public IStatus getStatus(IInstallableUnit unit) {
        // Passed is checked first, so a unit in both lists is OK here, and a unit in neither list,
        // including an unknown one, gets ERROR.
        if (passed.contains(unit)) {
            return new Status(IStatus.OK, unit.getId(), null);
        } else {
            return new Status(IStatus.ERROR, unit.getId(), null);
        }
    }

    @Override
    public Map<IInstallableUnit, IStatus> getStatusForIUs() {
        Map<IInstallableUnit, IStatus> status = new HashMap<>();
        for (IInstallableUnit iu : passed) {
            status.put(iu, new Status(IStatus.OK, iu.getId(), null));
        }

        // Failed is written after passed, so for a unit in both lists this map holds ERROR, unlike
        // getStatus.
        for (IInstallableUnit iu : failed) {
            status.put(iu, new Status(IStatus.ERROR, iu.getId(), null));
        }

        return status;
    }

    @Override
    public Map<IInstallableUnit, IStatus> getStatusForPassedIUs() {
        Map<IInstallableUnit, IStatus> status = new HashMap<>();
        for (IInstallableUnit iu : passed) {
            status.put(iu, new Status(IStatus.OK, iu.getId(), null));
        }

        return status;
    }

    @Override
    public Map<IInstallableUnit, IStatus> getStatusForFailedIUs() {
        Map<IInstallableUnit, IStatus> status = new HashMap<>();
        for (IInstallableUnit iu : failed) {
            status.put(iu, new Status(IStatus.ERROR, iu.getId(), null));
        }

        return status;
    }

    @Override
    public Collection<IInstallableUnit> getAllIUs() {
        List<IInstallableUnit> all = new ArrayList<>();
        // A unit in both lists appears twice.
        all.addAll(passed);
        all.addAll(failed);
        return all;
    }

    @Override
    public Collection<IInstallableUnit> getPassedIUs() {
        // Returns the stored collection itself, so later changes to it show in further calls.
        return passed;
    }

    @Override
    public Collection<IInstallableUnit> getFailedIUs() {
        return failed;
    }

}
