/*
 * Fix selection tree rooted at one IFixNode. It keeps a flat indexed node list and offers lookups
 * by name and version, latest version, selectability, installable unit and state.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.common.entities.FixUnitState;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public interface IFixTree {

    IFixNode getRootNode();

    /**
     * Takes a row number, while the overload below takes the node itself.
     */
    IStatus toggleNode(int row);

    IStatus toggleNode(IFixNode node);

    List<IFixNode> getIndexedNodes();

    IFixNode findNodeByNameVersion(String fixName, Version version);

    IFixNode findLatestNode(String fixName, Version fixVersion);

    IFixNode findLatestSelectableNode(String fixName);
    
    IFixNode findLatestSelectableNodeInVersionRange(String nodeName, Version version);

    void refreshIndex();

    /**
     * Matches on both the installable unit and the fix unit state.
     */
    IFixNode findNodeByIU(IInstallableUnit requirementMatch, FixUnitState requirementState);

    boolean isResolved();

    String toFormattedString();
}
