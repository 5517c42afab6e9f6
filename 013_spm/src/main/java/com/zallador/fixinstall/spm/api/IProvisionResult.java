/*
 * Reports per-fix provisioning statuses and the passed and failed fixes. By default, getResultCode
 * returns 0 and the detailed message is built from the failed fixes.
 */
package com.zallador.fixinstall.spm.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface IProvisionResult extends Doable {

    @Deprecated
    IStatus getStatus(IFixUnit fixUnit);

    Map<IFixUnit, IStatus> getStatusForAllFixes();
    
    @Deprecated
    Map<IFixUnit, IStatus> getStatusForPassedFixes();

    @Deprecated
    Map<IFixUnit, IStatus> getStatusForFailedFixes();

    @Deprecated
    Collection<IFixUnit> getAllFixes();

    Collection<IFixUnit> getPassedFixes();

    @Deprecated
    Collection<IFixUnit> getFailedFixes();

    default int getResultCode(){
        return 0;
    }

    // Lists the failed fixes, empty if none failed
    @Override
    default String getDetailedMessage() {

        StringBuilder sb = new StringBuilder();

        // getFailedFixes is called twice here, so an implementation should return the same fixes
        // on both calls.
        if (!getFailedFixes().isEmpty()) {
            sb.append("Installation of the following fixes failed: ");
            // Arrays.toString renders each fix's toString inside brackets, separated by commas.
            // For example, failed fixes A and B give "...failed: [A, B]".
            sb.append(Arrays.toString(getFailedFixes().toArray()));
        }

        return sb.toString();

    }
}
