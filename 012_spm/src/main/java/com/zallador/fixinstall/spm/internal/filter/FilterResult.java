/*
 * Collects the outcome of a list of filter actions. The list constructor merges each action's
 * failed fixes into one map keyed by fix name. The result turns that map into a report text and an
 * Eclipse status, and derives a result code from the actions.
 */
package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.internal.FixManagerService;
import com.zallador.fixinstall.spm.internal.provision.ProvisionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FilterResult extends ProvisionResult {
    Map<String, String> failedFixes = new HashMap<>();
    List<Filterable> actions;

    /**
     * Leaves actions null, so getResultCode() needs the list constructor.
     */
    public FilterResult(String msg) {
        super(msg);
    }

    public FilterResult(List<Filterable> actions) {
        this.actions = actions;
        // aggregate all failed fixes into one object, keeping the first reason for each fix
        for (Filterable a : actions) {
            for (Map.Entry<String, String> e : a.getFailedFixes().entrySet()) {
                failedFixes.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String getDetailedMessage() {
        StringBuilder sb = new StringBuilder("The following fixes are not eligible for install: \n");
        for (Map.Entry<String, String> f : failedFixes.entrySet()) {
            sb.append(f.getKey()).append("\nReason: ").append(f.getValue()).append('\n');
        }
        // The built report is stored in the inherited message field before the parent method runs.
        message = sb.toString();
        return super.getDetailedMessage();
    }

    public int getResultCode() {
        // The first positive code in list order wins, e.g. codes 0, 4, 2 give 4; if all are zero,
        // the result is 0.
        return actions.stream().filter(a -> a.getResultCode() > 0).map(a -> a.getResultCode()).findFirst().orElse(0);
    }

    public IStatus generateStatus() {
        // Severity depends only on whether any fix failed; the code comes separately from
        // getResultCode().
        if (failedFixes.isEmpty()) {
            return new Status(IStatus.OK, FixManagerService.class.getName(), getResultCode(),
                    "Fixes filtering passed.", null);
        } else {
            return new Status(IStatus.ERROR, FixManagerService.class.getName(), getResultCode(),
                    "Error occured during fixes filtering.", null);
        }
    }

    public Map<String, String> getFailedFixesFromActions() {
        return new HashMap<>(failedFixes);
    }
}
