/*
 * Represents a named group of fix entries in the selection tree, with the group name doubling as
 * its display and formatted text. Each of the three selection operations first checks the
 * inherited selectable flag, then changes the inherited selectMode, then calls refreshChildren on
 * this node and refreshParent on its parent when one exists. A non-selectable group returns an
 * ERROR status and nothing changes.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.framework.IFixGroupNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FixGroupNode extends AbstractFixNode implements IFixGroupNode {
	String groupName;

	public FixGroupNode(String groupName) {
		super();
		this.groupName = groupName;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	/**
	 * SELECTED and PARTIAL_SELECTED both go to NOT_SELECTED, so toggling a partly selected group
	 * clears it rather than completing it.
	 */
	@Override
	public IStatus toggleNode() {
		IStatus status = null;
		if (selectable) {
			if (this.selectMode == SelectMode.SELECTED) {
				this.selectMode = SelectMode.NOT_SELECTED;
			} else if (this.selectMode == SelectMode.PARTIAL_SELECTED) {
				this.selectMode = SelectMode.NOT_SELECTED;
			} else if (this.selectMode == SelectMode.NOT_SELECTED) {
				this.selectMode = SelectMode.SELECTED;
			}
			refreshChildren(this);
			if (this.parent != null) {
				refreshParent(parent);
			}
			status = Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Item is not selectable");
		}
		return status;
	}

	/**
	 * Unlike toggleNode, a NOT_SELECTED group stays NOT_SELECTED, but children and parent are
	 * still refreshed.
	 */
	@Override
	public IStatus clearNode() {
		IStatus status = null;
		if (selectable) {
			if (this.selectMode == SelectMode.SELECTED || this.selectMode == SelectMode.PARTIAL_SELECTED) {
				this.selectMode = SelectMode.NOT_SELECTED;
			}
			refreshChildren(this);
			if (this.parent != null) {
				refreshParent(parent);
			}
			status = Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Item is not selectable");
		}
		return status;
	}

	@Override
	public IStatus selectNode() {
		IStatus status = null;
		if (selectable) {
			if (this.selectMode == SelectMode.NOT_SELECTED || this.selectMode == SelectMode.PARTIAL_SELECTED) {
				this.selectMode = SelectMode.SELECTED;
			}
			refreshChildren(this);
			if (this.parent != null) {
				refreshParent(parent);
			}
			status = Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Item is not selectable");
		}
		return status;
	}

	@Override
	public String getDisplayName() {
		return groupName;
	}

	public String getName() {
		return groupName;
	}

	public String toString() {
		return getName();
	}

	@Override
	public String toFormattedString() {
		return getName();
	}

    /**
     * FixTree relies on this false value to tell groups from entries: it filters entries with
     * isChildNode and casts every other node to FixGroupNode.
     */
    @Override
    public boolean isChildNode() {
        return false;
    }
}
