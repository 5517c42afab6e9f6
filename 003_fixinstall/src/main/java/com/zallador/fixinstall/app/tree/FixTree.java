/*
 * Holds a fix tree under one root node plus a flattened pre-order index of all nodes, built by
 * refreshIndex. Index-based calls (toggleNode by index, getIndexedNodes, findLatest*, findNodeByIU
 * with a state, refreshRelation, toFormattedString) read that list, so refreshIndex must run first
 * and again after nodes are added, for example by addClonedFixEntry. findNodeByNameVersion and
 * findNodeByIU without a state walk the live tree instead. Group nodes are found or created from a
 * group path, and entries are told apart from groups through isChildNode or instanceof.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class FixTree implements IFixTree {
	IFixNode root = null;
	/**
	 * Null until refreshIndex is called; holds each node once, parent before its children.
	 */
	List<IFixNode> list = null;
	/**
	 * Starts true and changes only through setResolved.
	 */
	boolean resolved = true;

	public FixTree(IFixNode root) {
		super();
		this.root = root;
	}

	@Override
	public IFixNode getRootNode() {
		return root;
	}

	/**
	 * The index is a position in the list built by the last refreshIndex; indexes outside
	 * 0..size-1 give an ERROR status.
	 */
	@Override
	public IStatus toggleNode(int index) {
		IStatus status = null;
		if (index >= 0 && index < list.size()) {
			status = list.get(index).toggleNode();
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Invalid node index");
		}
		return status;
	}

	@Override
	public IStatus toggleNode(IFixNode node) {
		return node.toggleNode();
	}

	/**
	 * Returns the index list itself, not a copy, and null before refreshIndex.
	 */
	@Override
	public List<IFixNode> getIndexedNodes() {
		return list;
	}

    public List<IFixEntryNode> getIndexedNodesWithoutGroups() {
        return getTreeChildNodesAsStream().collect(Collectors.toList());
    }

    public IFixNode getGroupNode(String[] groups) {
		return getGroupNode(root, groups);
	}

	/**
	 * At each level the first child group whose name equals groups[0] is reused; if none matches,
	 * a new selectable NOT_SELECTED group is created and added, so the parent must be a
	 * FixGroupNode and groups must not be empty. The remaining names are then resolved under that
	 * group. Example: ["A","B"] finds or creates A under the root, then B under A, and returns B.
	 */
	private IFixNode getGroupNode(IFixNode parent, String[] groups) {
		Collection<IFixNode> nodes = parent.getChildren();
		FixGroupNode groupNode = null;
		for (IFixNode node : nodes) {
			if (!(node instanceof FixGroupNode)) {
				continue;
			}
			FixGroupNode temp = (FixGroupNode) node;
			if (temp.getGroupName().equals(groups[0])) {
				groupNode = temp;
				break;
			}
		}
		if (groupNode == null) {
			groupNode = new FixGroupNode(groups[0]);
			groupNode.setSelectMode(SelectMode.NOT_SELECTED);
			groupNode.setSelectable(true);
			((FixGroupNode) parent).addChild(groupNode);
		}
		if (groups.length > 1) {
			String[] newGroups = new String[groups.length - 1];
			System.arraycopy(groups, 1, newGroups, 0, newGroups.length);
			groupNode = (FixGroupNode) getGroupNode(groupNode, newGroups);
		}
		return groupNode;
	}

	@Override
	public void refreshIndex() {
		this.list = new ArrayList<IFixNode>();
		refreshNodeIndex(root);
	}

	@Override
	public IFixNode findNodeByNameVersion(String name, Version version) {
		return searchNodesByEntryNameVersion(root, name, version);
	}

	/**
	 * Matches entries in the index whose fix name or display name equals fixName and whose version
	 * text before the first '-' equals fixVersion's text; the last match in index order wins, not
	 * the highest version. Example: entry version "1.2.3-x" is cut to "1.2.3" and matches a
	 * fixVersion printing as "1.2.3". Returns null when nothing matches.
	 */
	@Override
	public IFixNode findLatestNode(String fixName, Version fixVersion) {
        IFixEntryNode latest = null;
		for (IFixNode node : list) {
			if (!(node instanceof IFixEntryNode)) {
				continue;
			}
            IFixEntryNode nodeEntry = (IFixEntryNode) node;
			String strFixEntryName = nodeEntry.getFixName();
            String fixEntryVersion = nodeEntry.getFixVersion().toString();
			fixEntryVersion = fixEntryVersion.split("-")[0];
			String fixVersionS = fixVersion.toString();
			// Match on either the fix name or its display name
            String strDisplayName = CoreUtil.getFixDisplayName(nodeEntry.getIU());
			if (!strFixEntryName.equals(fixName) && !strDisplayName.equals(fixName))
				continue;
			if (!fixVersionS.equals(fixEntryVersion)) {
				continue;
			} else {
				latest = nodeEntry;
			}
		}
		return latest;
	}

	/**
	 * Ignores selectability, so any entry with the name or display name qualifies; the highest
	 * version wins.
	 */
	public IFixNode findLatestNodeForReinstall(String fixName) {
        return findLatestNodeInTree(fixName, n -> true);
	}

	@Override
	public IFixNode findLatestSelectableNode(String fixName) {
		return findLatestNodeInTree(fixName, IFixNode::isSelectable);
	}

	/**
	 * Because && binds tighter than ||, a "0.0.0" short version accepts every entry before the
	 * prefix test runs. Example: short "1.2.3" accepts an entry version "1.2.3.qual", whose rest
	 * ".qual" starts with a non-digit.
	 */
	@Override
	public IFixNode findLatestSelectableNodeInVersionRange(String fixName, Version fixVersion) {
		// Compare only major-minor-service versions; 0.0.0 matches any version
		String fixVersionShort = fixVersion.getSegment(0) + "." + fixVersion.getSegment(1) + "."
				+ fixVersion.getSegment(2);
		// The prefix must end at a non-digit, so "1.2.3" does not match "1.2.30".
		Predicate<IFixEntryNode> byFixVersionShort = n -> fixVersionShort.equals("0.0.0")
				|| n.getFixVersion().toString().startsWith(fixVersionShort)
				&& !n.getFixVersion().toString().substring(fixVersionShort.length()).matches("\\d.*");
		Predicate<IFixEntryNode> byFixVersionShortAndSelectable = byFixVersionShort.and(IFixNode::isSelectable);
		return findLatestNodeInTree(fixName, byFixVersionShortAndSelectable);
	}

	public IFixNode findNodeByIU(IInstallableUnit iu) {
		return searchNodesByIU(root, iu);
	}
	
	/**
	 * Reads the index, not the live tree, and returns the first entry in index order whose state
	 * is mode and whose IU equals iu, or null.
	 */
	@Override
	public IFixNode findNodeByIU(IInstallableUnit iu, FixUnitState mode) {
		return getTreeChildNodesAsStream()
				.filter(n-> n.getFixState() == mode)
				.filter(n-> n.getIU().equals(iu))
				.findFirst()
				.orElse(null);
	}

	/**
	 * The clone is detached first (level 0, no parent, empty children) and then added under the
	 * group path taken from its raw group text split on '.'; an entry without a group goes under
	 * "UnAssociated". The original's IU is set on the clone. The index is not updated, so
	 * refreshIndex is needed before index-based calls see the clone.
	 */
	public FixEntryNode addClonedFixEntry(IFixEntryNode origNode) {
		FixEntryNode clone = null;
		FixEntryNode origEntryNode = (FixEntryNode)origNode;
		clone = (FixEntryNode)origEntryNode.clone();
		clone.setLevel(0);
		clone.setParent(null);
		clone.setChildren(new TreeSet<IFixNode>());
		String groupString = clone.getGroupRaw();
		if(groupString == null){
			groupString = "UnAssociated";
		}
		String[] groupsArray = CoreUtil.getTokens(groupString, '.','\\');
		FixGroupNode parent = (FixGroupNode)getGroupNode(groupsArray);
		clone.setIU(origNode.getIU());
		parent.addChild(clone);
		return clone;
	}
	
	

    /**
     * Only runs when the context shows all fixes. Every entry pair in the index with different IUs
     * but the same IU id and the same first three version segments is recorded as
     * MUTUAL_EXCLUSION. Both directions are added because both loops cover every entry; for
     * example 1.2.3.a and 1.2.3.b of one id list each other, while 1.2.4.a does not. The
     * MUTUAL_EXCLUSION collection must already exist in each entry's map.
     */
    public void refreshRelation(AppContext appContext) {
        if (appContext.isShowAll())
            for (IFixNode node : list) {
                if (node instanceof IFixGroupNode)
                    continue;
                Map<IFixEntryNode.RelationType, Collection<IFixEntryNode>> relatedNodes = ((FixEntryNode) node).getRelatedNodes();
                for (IFixNode relatedNode : list) {
                    if (relatedNode instanceof IFixGroupNode)
                        continue;
                    IInstallableUnit iu = ((IFixEntryNode) node).getIU();
                    IInstallableUnit relatedIU = ((IFixEntryNode) relatedNode).getIU();
					if (!iu.equals(relatedIU) && iu.getId().equals(relatedIU.getId())
                            && getMainVersion(iu).equals(getMainVersion(relatedIU))) {
                        Collection<IFixEntryNode> nodes = relatedNodes.get(IFixEntryNode.RelationType.MUTUAL_EXCLUSION);
                        nodes.add((IFixEntryNode) relatedNode);
					}
				}
			}
	}

	/**
	 * Keeps the first three dot-separated parts of the version text, e.g. "1.2.3.v1" gives
	 * "1.2.3"; the version text needs at least three parts.
	 */
	private String getMainVersion(IInstallableUnit iu) {
		String[] majorMinorSP = iu.getVersion().toString().split("\\.");
		return majorMinorSP[0] + "." + majorMinorSP[1] + "." + majorMinorSP[2];
	}

	/**
	 * Depth-first, parent before children, returning the first entry whose name and full Version
	 * are equal to the arguments.
	 */
	private IFixNode searchNodesByEntryNameVersion(IFixNode node, String fixName, Version fixVersion) {
		if (node instanceof IFixEntryNode) {
			IFixEntryNode entryNode = (IFixEntryNode) node;
			if (entryNode.getFixName().equals(fixName) && entryNode.getFixVersion().equals(fixVersion)) {
				return node;
			}
		}
		Set<IFixNode> children = node.getChildren();
		if (children != null && !children.isEmpty()) {
			Iterator<IFixNode> iterator = children.iterator();
			while (iterator.hasNext()) {
				IFixNode child = iterator.next();
				IFixNode ret = searchNodesByEntryNameVersion(child, fixName, fixVersion);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first walk as the name search, matching on IU equality.
	 */
	private IFixNode searchNodesByIU(IFixNode node, IInstallableUnit iu) {
		if (node instanceof IFixEntryNode) {
			IFixEntryNode entryNode = (IFixEntryNode) node;
			if (entryNode.getIU().equals(iu)) {
				return node;
			}
		}
		Set<IFixNode> children = node.getChildren();
		if (children != null && !children.isEmpty()) {
			Iterator<IFixNode> iterator = children.iterator();
			while (iterator.hasNext()) {
				IFixNode child = iterator.next();
				IFixNode ret = searchNodesByIU(child, iu);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Pre-order: a node is added before its children, which follow the iteration order of its
	 * child set.
	 */
	private void refreshNodeIndex(IFixNode node) {
		list.add(node);
		Set<IFixNode> children = node.getChildren();
		if (children != null && !children.isEmpty()) {
			Iterator<IFixNode> iterator = children.iterator();
			while (iterator.hasNext()) {
				IFixNode child = iterator.next();
				refreshNodeIndex(child);
			}
		}
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	static class VersionWrapper {
		Version version = null;

		public VersionWrapper(Version version) {
			this.version = version;
		}

		public Version getVersion() {
			return version;
		}

		public void setVersion(Version version) {
			this.version = version;
		}
	}

	/**
	 * One line per indexed node, indented two spaces per level, so a level-2 node gets four
	 * leading spaces.
	 */
	@Override
	public String toFormattedString() {
		StringBuilder buffer = new StringBuilder();
		List<IFixNode> nodes = this.getIndexedNodes();
		for (IFixNode node : nodes) {
			buffer.append(getSpaceFiller(node.getLevel()));
			buffer.append(node.toFormattedString());
			buffer.append('\n');
		}
		return buffer.toString();
	}

	private String getSpaceFiller(int level) {
		StringBuilder buffer = new StringBuilder();
		for (; level > 0; level--) {
			buffer.append("  ");
		}
		return buffer.toString();
	}

	/**
	 * Starts from the root's children, so the root itself is never checked.
	 */
	public Collection<IFixEntryNode> retrieveFailedNodes() {
		Collection<IFixEntryNode> failedNodes = new ArrayList<>();
		for (IFixNode node : root.getChildren()) {
			retrieveFailedNodes(node,failedNodes);
		}
		return failedNodes;
	}

	/**
	 * Recursion goes only through groups; an entry's own children are not visited once the entry
	 * is checked.
	 */
	private void retrieveFailedNodes(IFixNode node, Collection<IFixEntryNode> failedNodes) {
		if (node instanceof IFixEntryNode) {
			IFixEntryNode entryNode = (IFixEntryNode) node;
			// Collect nodes whose provisioning did not succeed
			if (!entryNode.getProvisionResult().isOK()) {
				failedNodes.add(entryNode);
			}
		} else
			for (IFixNode child : node.getChildren()) {
				retrieveFailedNodes(child,failedNodes);
			}
	}
	
    /**
     * Recomputes the selectable flag of every group below the root, top-level groups first.
     */
    public void refreshGroupNodeSelectable() {
        for (IFixNode node : root.getChildren()) {
            if (node instanceof IFixGroupNode) {
                refreshGroupNodeSelectable((FixGroupNode) node);
			}
		}
	}

	/**
	 * Only nodes reporting isChildNode are kept, and each is cast to FixEntryNode.
	 */
	protected Stream<FixEntryNode> getChildNodesAsStream(List<IFixNode> nodes) {
		return nodes.stream()
				.filter(IFixNode::isChildNode)
				.map(toFixEntryNode());
	}
	
    private void refreshGroupNodeSelectable(FixGroupNode groupNode) {
        groupNode.setSelectable(getGroupNodeSelectableRecursive(groupNode));
        for (IFixNode node : groupNode.getChildren()) {
            if (node instanceof IFixGroupNode) {
                refreshGroupNodeSelectable((FixGroupNode) node);
			}
		}
	}

	/**
	 * A group is selectable when any descendant entry is selectable; an empty group, or one
	 * holding only empty groups, is not.
	 */
	private boolean getGroupNodeSelectableRecursive(FixGroupNode groupNode) {
		return groupNode.getChildren().stream()
				.anyMatch(n -> n.isChildNode() ? n.isSelectable() : getGroupNodeSelectableRecursive((FixGroupNode) n));
	}

	private Function<? super IFixNode, ? extends FixEntryNode> toFixEntryNode() {
		return n -> (FixEntryNode) n;
	}

	private Stream<? extends FixEntryNode> getTreeChildNodesAsStream() {
		return getChildNodesAsStream(this.list);
	}

	/**
	 * Keeps entries passing the predicate whose name or display name equals fixName, and returns
	 * the one with the highest fix version, or null.
	 */
	private IFixNode findLatestNodeInTree(String fixName, Predicate<IFixEntryNode> predicate) {
		Comparator<IFixEntryNode> byFixVersion = Comparator.comparing(IFixEntryNode::getFixVersion);
		Predicate<IFixEntryNode> byFixName = n -> n.getFixName().equals(fixName);
		Predicate<IFixEntryNode> byFixDisplayName = n -> CoreUtil.getFixDisplayName(n.getIU()).equals(fixName);
		return getTreeChildNodesAsStream().filter(predicate)
				.filter(byFixName.or(byFixDisplayName))
				.max(byFixVersion)
				.orElse(null);
	}

}
