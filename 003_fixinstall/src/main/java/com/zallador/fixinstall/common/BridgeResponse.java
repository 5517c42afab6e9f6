/*
 * Carries the outcome of a fix operation: either a bare IStatus when the run stops early, or a
 * processed fix tree whose status it adopts. From the tree it derives a message naming the failed
 * fixes and a list of the successfully installed units as INSTALLED FixUnit objects.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.ProvResponse;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixNode;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class BridgeResponse {

    private static final String EMPTY_STRING = "";
    private ProvResponse.ProcessedTree processed;
    private IStatus status;

    public BridgeResponse(IStatus status) {
        this.setStatus(status);
    }

    /**
     * Copies the tree's status first, so getStatus starts out matching the tree.
     */
    public BridgeResponse(ProvResponse.ProcessedTree processed) {
        this(processed.getStatus());
        this.setProcessedTree(processed);
    }

    /*
     * Getters
     */
    public IStatus getStatus() {
        return status;
    }

    public String getFailedUnitsMessage() {
        // Gives an empty string when no node failed, otherwise for example "Following fixes
        // installation failed: a, b Reason: <status message>". Only usable on a response built
        // from a processed tree.
        return getFailedUnits().isEmpty() ? EMPTY_STRING : String.format("Following fixes installation failed: %s Reason: %s", String.join(", ", getFailedUnits()), getStatus().getMessage());
    }

    private List<String> getFailedUnits() {
        // Casts to FixTree to reach retrieveFailedNodes, and the names come from
        // IFixNode::getName.
        final Collection<IFixEntryNode> failedNodes = ((FixTree)getProcessedTree().getFixTree()).retrieveFailedNodes();
        return failedNodes.stream().map(IFixNode::getName).collect(Collectors.toList());
    }

    public List<IFixUnitMinimal> installedFixes() {
        final Collection<IInstallableUnit> ius = this.processed.getSuccessfullyInstalled();
        return ius.stream().map(f -> new FixUnit(f, FixUnitState.INSTALLED)).collect(Collectors.toList());
    }

    public void setStatus(IStatus status) {
        this.status = status;
    }

    public ProvResponse.ProcessedTree getProcessedTree() {
        return processed;
    }

    public void setProcessedTree(ProvResponse.ProcessedTree processed) {
        this.processed = processed;
    }

}
