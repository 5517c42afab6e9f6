package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.framework.IFixContentNode;

/**
 * A file or folder of a fix's content tree. A new node adds itself to its parent folder, whose
 * children are kept sorted by name; the name is also what a tree view shows.
 */
public abstract class FixContentNode implements IFixContentNode, Comparable<IFixContentNode> {

	String name;

	IFixContentNode parent;

	public FixContentNode(String name, IFixContentNode parent) {
		this.name = name;
		this.parent = parent;
		// Name and parent are set before the node joins its parent, as the sorted children are
		// ordered by name. Under any other kind of parent the node is listed nowhere.
		if (parent instanceof FixContentFolderNode) {
			((FixContentFolderNode) parent).addChild(this);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IFixContentNode getParent() {
		return this.parent;
	}

	@Override
	public int compareTo(IFixContentNode other) {
		// By name only and case-sensitive, so two nodes with the same name compare as equal.
		return this.name.compareTo(other.getName());
	}

	@Override
	public String toString() {
		return this.name;
	}
}
