/*
 * Represents one fix entry in the selection tree. It reports the fix's name, version, state,
 * resolve status, message, provisioning result and p2 installable unit, and it links to other
 * entries through typed relations.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.common.entities.FixUnitState;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public interface IFixEntryNode extends IFixNode {

    String getFixName();

    Version getFixVersion();

    FixUnitState getFixState();

    ResolveStatus getResolveStatus();

    String getMessage();

    IStatus getProvisionResult();

    IInstallableUnit getIU();

    /**
     * Returns the entries linked by the given relation type; the no-argument form below groups all
     * linked entries by their type.
     */
    Collection<IFixEntryNode> getRelatedNodes(RelationType relationType);

    Map<RelationType, Collection<IFixEntryNode>> getRelatedNodes();

    boolean isOverinstall();

    boolean isReinstall();

    boolean isAvailable();

    boolean isInstalled();

    boolean isImaged();

    /**
     * The kinds of link an entry can have to other entries.
     */
    enum RelationType {
        MUTUAL_EXCLUSION,
        REQUIRED
    }
}
