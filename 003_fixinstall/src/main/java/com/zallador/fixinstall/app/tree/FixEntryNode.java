/*
 * Tree node for one installable unit of a fix. A FixUnit built from the unit supplies version,
 * state, group and identifiers. The node also carries resolve and provision results, reinstall and
 * overinstall flags, related nodes and an optional linked node. toggleNode, selectNode and
 * clearNode change this node's mode, refresh the tree through the base class, and then apply the
 * same action to the linked node. The overridden setSelectMode also selects the linked node
 * whenever this node becomes SELECTED, including during cascades from refreshChildren.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class FixEntryNode extends AbstractFixNode implements IFixEntryNode, Cloneable {

	private static final String ITEM_IS_NOT_SELECTABLE = "Item is not selectable";

	/**
	 * Constructor of FixEntryNode.
	 * 
	 * @param unit
	 * @param state
	 */
	public FixEntryNode(IInstallableUnit unit, FixUnitState state) {
		this.iu = unit;
		this.fixUnit = new FixUnit(unit, state);
		this.productCodes = CoreUtil.getRequiredProductCodes(unit);
		// Pre-filling an empty list for MUTUAL_EXCLUSION means toggleRelatedNodes and the base
		// class's exclusion check always find a collection.
		this.relatedNodes.put(RelationType.MUTUAL_EXCLUSION, new ArrayList<IFixEntryNode>());
	}

	@Override
	public String getFixName() {
		return this.iu.getId();
	}

	@Override
	public Version getFixVersion() {
		return this.fixUnit.getVersion();
	}

	@Override
	public FixUnitState getFixState() {
		return this.fixUnit.getState();
	}

	@Override
	public ResolveStatus getResolveStatus() {
		return this.resolveStatus;
	}

	public void setResolveStatus(ResolveStatus resolveStatus) {
		this.resolveStatus = resolveStatus;
	}

	@Override
	public IStatus getProvisionResult() {
		return this.provisionResult;
	}

	public void setProvisionResult(IStatus provisionResult) {
		this.provisionResult = provisionResult;
	}

	/**
	 * NOT_SELECTED becomes SELECTED and clears exclusive nodes, and SELECTED becomes NOT_SELECTED
	 * unless the node is a reinstall. Any other case keeps the mode and returns an error status.
	 * Even then, the parent refresh and the linked toggle still run. The assignments bypass the
	 * overridden setSelectMode, and the status from the linked node's toggle is not used.
	 */
	@Override
	public IStatus toggleNode() {
		IStatus status = null;
		boolean reinstallFix = false;
		if (this.selectable) {
			if (this.selectMode == SelectMode.NOT_SELECTED) {
				this.selectMode = SelectMode.SELECTED;
				toggleRelatedNodes();
			} else if (this.selectMode == SelectMode.SELECTED && !this.isReinstall()) {
				this.selectMode = SelectMode.NOT_SELECTED;
			} else {
				reinstallFix = true;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						Messages.bind(Messages.ReInstallableOSGIFixMessage, CoreUtil.getFixDisplayName(this.iu)));
			}
			if (this.getParent() != null) {
				refreshParent(this.getParent());
			}
			if (this.linkNode != null) {
				this.linkNode.toggleNode();
			}
			if (reinstallFix) {
				return status;
			}
			return Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ITEM_IS_NOT_SELECTABLE);
		}
		return status;
	}

	/**
	 * Exclusive nodes are set to NOT_SELECTED through setSelectMode directly; no refreshParent is
	 * run for them here.
	 */
	private void toggleRelatedNodes() {
		if (this.selectMode == SelectMode.SELECTED) {
			// unselect mutual exculsion nodes
			Collection<IFixEntryNode> exclusionNodes = this.relatedNodes.get(RelationType.MUTUAL_EXCLUSION);
			for (IFixEntryNode node : exclusionNodes) {
				node.setSelectMode(SelectMode.NOT_SELECTED);
			}
		}
	}

	@Override
	public IInstallableUnit getIU() {
		return this.iu;
	}

	public void setIU(IInstallableUnit iu) {
		this.iu = iu;
	}

	public String getGroupRaw() {
		return this.fixUnit.getGroupName();
	}

	@Override
	public IStatus clearNode() {
		IStatus status = null;
		if (this.selectable) {
			if (this.selectMode == SelectMode.SELECTED || this.selectMode == SelectMode.PARTIAL_SELECTED) {
				this.selectMode = SelectMode.NOT_SELECTED;
			}
			refreshChildren(this);
			if (this.parent != null) {
				refreshParent(this.parent);
			}
			status = Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ITEM_IS_NOT_SELECTABLE);
		}
		if (status.isOK() && this.linkNode != null) {
			status = this.linkNode.clearNode();
		}
		return status;
	}

	@Override
	public IStatus selectNode() {
		IStatus status = null;
		if (this.selectable) {
			if (this.selectMode == SelectMode.NOT_SELECTED || this.selectMode == SelectMode.PARTIAL_SELECTED) {
				this.selectMode = SelectMode.SELECTED;
			}
			refreshChildren(this);
			if (this.parent != null) {
				refreshParent(this.parent);
			}
			status = Status.OK_STATUS;
		} else {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ITEM_IS_NOT_SELECTABLE);
		}
		if (status.isOK() && this.linkNode != null) {
			// The linked node is selected as well, whatever its current mode.
			status = this.linkNode.selectNode();
		}
		return status;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getDisplayName() {
		// Until a name is set, the name is derived from the IU on every call.
		if (this.displayName == null) {
			return CoreUtil.getFixDisplayName(this.iu);
		}
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getName() {
		return this.fixUnit.getInternalName();
	}

	@Override
	public Map<RelationType, Collection<IFixEntryNode>> getRelatedNodes() {
		return this.relatedNodes;
	}

	@Override
	public Collection<IFixEntryNode> getRelatedNodes(RelationType relationType) {
		// An unknown relation type yields a new empty list that is not stored in the map, so nodes
		// added to it are not kept.
		Collection<IFixEntryNode> nodes = this.relatedNodes.get(relationType);
		if (nodes == null) {
			nodes = new ArrayList<IFixEntryNode>();
		}
		return nodes;
	}

	@Override
	public boolean isOverinstall() {
		return this.overinstall;
	}

	public void setOverinstall(boolean overinstall) {
		this.overinstall = overinstall;
	}

	@Override
	public boolean isReinstall() {
		return this.reinstall;
	}

	public void setReinstall(boolean reinstall) {
		this.reinstall = reinstall;
	}

	public void setDownBytes(int iDownBytes) {
		this.downBytes = iDownBytes;
	}

	public int getDownBytes() {
		return this.downBytes;
	}

	public void setTargetInstalledProducts(Collection<IInstalledProduct> lstTargetInstalledProducts) {
		this.targetInstalledProducts = lstTargetInstalledProducts;
	}

	public Collection<IInstalledProduct> getTargetInstalledProducts() {
		return this.targetInstalledProducts;
	}

	public List<String> getProductCodes() {
		// The result of CoreUtil.returnCopy is cast without a type check to List<String>.
		return (List) CoreUtil.returnCopy(this.productCodes);
	}

	public boolean isEOM() {
		return CoreUtil.isEMFix(this.iu);
	}

	public void setAffectedProducts(String strAffected) {
		this.affected = strAffected;
	}

	
	public String getAffectedProducts() {
		return this.affected;
	}

	public String getEmpowerID() {
		return this.fixUnit.getFixID();
	}

	@Override
	public String toFormattedString() {
		return getDisplayName() + " " + getFixVersion();
	}

	@Override
	public boolean isAvailable() {
		// compareTo in the base class uses this to order entries with equal name and version.
		return this.fixUnit.getState() == FixUnitState.AVAILABLE;
	}

	@Override
	public boolean isInstalled() {
		return this.fixUnit.getState() == FixUnitState.INSTALLED;
	}

	@Override
	public boolean isImaged() {
		return this.fixUnit.getState() == FixUnitState.IMAGED;
	}

	public void setLinkNode(IFixEntryNode linkNode) {
		this.linkNode = linkNode;
	}

	@Override
	public void setSelectMode(SelectMode selectMode) {
		// The linked node goes through selectNode, so its own selectable check and tree refresh
		// apply before this node's mode changes. Other modes do not reach the link through this
		// method.
		if (this.linkNode != null && SelectMode.SELECTED == selectMode) {
			this.linkNode.selectNode();
		}

		super.setSelectMode(selectMode);
	}

	/**
	 * Source of the version, state, group name, internal name and fix ID reported by this node.
	 */
	IFixUnit fixUnit = null;

	IInstallableUnit iu = null;

	String groupRaw;

	ResolveStatus resolveStatus;

	IStatus provisionResult = null;

	String message;

	String displayName;

	Map<RelationType, Collection<IFixEntryNode>> relatedNodes = new HashMap<>();

	boolean overinstall;

	boolean reinstall;

	private int downBytes;

	private Collection<IInstalledProduct> targetInstalledProducts;

	private List<String> productCodes;

	private String affected;

	/**
	 * Partner node that mirrors this node's toggle, select and clear actions.
	 */
	private IFixEntryNode linkNode;
}
