/*
 * Node of the fix selection tree. Each node has a parent, children, an ordering, a level, a select
 * mode and selectability. It offers toggle, select and clear actions that each report an IStatus.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.tree.SelectMode;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public interface IFixNode extends Comparable<IFixNode> {

    IFixNode getParent();

    Set<IFixNode> getChildren();

    /**
     * Defaults to true; an implementation can override it where a node is not a child, such as a
     * top node.
     */
    default boolean isChildNode() {
        return true;
    }

    SelectMode getSelectMode();

    void setSelectMode(SelectMode selectMode);

    boolean isSelectable();

    void setSelectable(boolean selectable);

    int getLevel();

    IStatus toggleNode();

    IStatus selectNode();

    IStatus clearNode();

    String getDisplayName();

    String getName();

    String toFormattedString();
}
