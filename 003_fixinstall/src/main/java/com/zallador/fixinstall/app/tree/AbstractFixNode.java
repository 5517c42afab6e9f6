/*
 * Base class for the nodes of a fix selection tree. Each node holds a parent, sorted children, a
 * depth level and a tri-state select mode. Children are kept in a TreeSet, so both their order and
 * duplicate detection come from compareTo: entries sort before groups, groups sort by version-like
 * names, and entries sort by name, version and availability. refreshChildren pushes the invoking
 * node's mode down through the subtree. refreshParent then recomputes ancestor modes from their
 * children bottom-up, stopping at the first ancestor whose mode is unchanged.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;

public abstract class AbstractFixNode implements IFixNode, Cloneable {

    private static final IFixLogger logger = LoggerFactory.getLogger(AbstractFixNode.class);

    protected IFixNode parent = null;

    /**
     * The TreeSet treats any two children whose compareTo returns 0 as the same child, so a second
     * group with an equal name is not added.
     */
    protected Set<IFixNode> children = new TreeSet<>();

    protected SelectMode selectMode;

    protected boolean selectable = false;

    protected int level = 0;

    @Override
    public IFixNode getParent() {
        return this.parent;
    }

    public void setParent(IFixNode parent) {
        this.parent = parent;
    }

    @Override
    public Set<IFixNode> getChildren() {
        return this.children;
    }

    /**
     * The cast means only AbstractFixNode subclasses can be attached. The child's level is taken
     * from this node's level at the moment of attachment, e.g. 0 for the root gives 1 for its
     * child.
     */
    public void addChild(IFixNode child) {
        this.children.add(child);

        AbstractFixNode childNode = (AbstractFixNode) child;

        childNode.setParent(this);
        childNode.setLevel(this.level + 1);
    }

    /**
     * The set is swapped in as given; parent and level of its members are not touched.
     */
    public void setChildren(Set<IFixNode> children) {
        this.children = children;
    }

    @Override
    public SelectMode getSelectMode() {
        return this.selectMode;
    }

    @Override
    public void setSelectMode(SelectMode selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * A node that is not selectable never counts as selected, even when its mode is SELECTED.
     */
    public boolean isSelected() {
        return this.isSelectable() && (this.getSelectMode() == SelectMode.SELECTED);
    }

    /**
     * Two groups whose own name matches digits and dots compare as versions, so "1.10" sorts after
     * "1.9", whereas a plain string compare would put it first. If parsing either name throws, the
     * error is logged and plain string order is used.
     */
    @Override
    public int compareTo(IFixNode other) {
        if (this instanceof IFixGroupNode && other instanceof IFixGroupNode) {
            IFixGroupNode thisNode = (IFixGroupNode) this;
            IFixGroupNode otherNode = (IFixGroupNode) other;
            String strThisGroupName = thisNode.getGroupName();
            String strOtherGroupName = otherNode.getGroupName();
            try {
                boolean booMatches = strThisGroupName.matches("[\\d\\.]+");
                if (booMatches) {
                    Version verThis = Version.parseVersion(strThisGroupName);
                    Version verOTher = Version.parseVersion(strOtherGroupName);
                    return verThis.compareTo(verOTher);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            return strThisGroupName.compareTo(strOtherGroupName);
        } else if (this instanceof IFixGroupNode && other instanceof IFixEntryNode) {
            return 1;
        } else if (this instanceof IFixEntryNode && other instanceof IFixEntryNode) {
            IFixEntryNode thisNode = (IFixEntryNode) this;
            IFixEntryNode otherNode = (IFixEntryNode) other;
            int i = thisNode.getFixName().compareTo(otherNode.getFixName());
            if (i != 0) {
                return i;
            }
            i = thisNode.getFixVersion().compareTo(otherNode.getFixVersion());
            if (i != 0) {
                return i;
            }
            // Equal name and version never yield 0: an available node sorts after the other, so
            // both entries stay in a TreeSet.
            if (thisNode.isAvailable()) {
                return 1;
            } else {
                return -1;
            }
        } else if (this instanceof IFixEntryNode && other instanceof IFixGroupNode) {
            return -1;
        } else {
            // Nodes that are neither groups nor entries compare equal to everything and collapse
            // as duplicates in a TreeSet.
            return 0;
        }
    }

    /**
     * If every child is NOT_SELECTED, the node becomes NOT_SELECTED; if every child is SELECTED,
     * it becomes SELECTED; otherwise it becomes PARTIAL_SELECTED. For example, children SELECTED
     * and NOT_SELECTED end the first loop with flag false and the second loop with flag false,
     * giving PARTIAL_SELECTED. Selectability of the children is not considered.
     */
    protected void refreshParent(IFixNode node) {
        Set<IFixNode> children = node.getChildren();
        // A node without children keeps its current mode.
        if ((children == null) || children.isEmpty()) {
            return;
        }
        Iterator<IFixNode> iterator = children.iterator();
        boolean flag = true;
        while (iterator.hasNext()) {
            IFixNode child = iterator.next();
            if (child.getSelectMode() != SelectMode.NOT_SELECTED) {
                flag = false;
                break;
            }
        }
        SelectMode newMode;
        if (!flag) {
            iterator = children.iterator();
            flag = true;
            while (iterator.hasNext()) {
                IFixNode child = iterator.next();
                if (child.getSelectMode() != SelectMode.SELECTED) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                newMode = SelectMode.SELECTED;
            } else {
                newMode = SelectMode.PARTIAL_SELECTED;
            }
        } else {
            newMode = SelectMode.NOT_SELECTED;
        }
        // Recursion climbs only while a mode actually changes; an unchanged node means its
        // ancestors were already derived from the same state.
        if (node.getSelectMode() != newMode) {
            node.setSelectMode(newMode);
            if (node.getParent() != null) {
                this.refreshParent(node.getParent());
            }
        }
    }

    /**
     * Every selectable descendant at any depth receives this node's mode, not the mode of the node
     * passed in, because the recursive calls keep the same receiver.
     */
    protected void refreshChildren(IFixNode node) {
        Set<IFixNode> children = node.getChildren();
        if ((children == null) || children.isEmpty()) {
            return;
        }
        Iterator<IFixNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            AbstractFixNode child = (AbstractFixNode) iterator.next();
            if (child.isSelectable()) {
                boolean flag = true;
                // When SELECTED is pushed down, an entry is skipped if any of its mutually
                // exclusive entries has a higher IU version. For example, an entry at 2.0 with an
                // exclusion at 3.0 stays as it is.
                if (this.selectMode == SelectMode.SELECTED && child instanceof IFixEntryNode) {
                    IFixEntryNode childEntry = (IFixEntryNode) child;
                    for (IFixEntryNode exclusionNode : childEntry
                            .getRelatedNodes(IFixEntryNode.RelationType.MUTUAL_EXCLUSION)) {
                        Version version = childEntry.getIU().getVersion();
                        Version exclusionVersion = exclusionNode.getIU().getVersion();
                        if (exclusionVersion.compareTo(version) > 0) {
                            flag = false;
                            break;
                        }
                    }
                }
                if (child instanceof IFixEntryNode) {
                    IFixEntryNode entryNode = (IFixEntryNode) child;
                    // A reinstall entry that is already SELECTED keeps that mode, so a cleared
                    // parent does not deselect it.
                    if (entryNode.isReinstall()) {
                        if (child.selectMode == SelectMode.SELECTED) {
                            flag = false;
                        }
                    }
                }
                if (flag) {
                    child.setSelectMode(this.selectMode);
                }
            }
            // Descent happens for every child, including non-selectable ones, so selectable
            // grandchildren under a fixed child are still updated.
            this.refreshChildren(child);
        }
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            // No need to cast because Object#clone always returns an instance of the actual class being cloned.
            o = super.clone();
        } catch (java.lang.CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            o = this;
        }
        return o;
    }

    @Override
    public String toString() {
        // The subclass's display name is used wherever the node is shown as text.
        return this.getDisplayName();
    }
}
