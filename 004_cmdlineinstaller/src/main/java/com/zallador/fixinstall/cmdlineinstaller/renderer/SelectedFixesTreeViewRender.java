/*
 * Lists the fixes of an IFixTree as a numbered, indented outline followed by a navigation prompt,
 * in one of two modes. In resolved mode each fix is tagged with its resolve status and starred
 * when it has pre-provisioning instructions for the given ProvisionAction. In provisioned mode
 * failed fixes get a see-logs note and only exit is offered. getRenderMessage also sets the
 * default answer (N, B or X) to match the prompt it appends. The nested LineFormatter builds each
 * line from padded fields.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.List;

public class SelectedFixesTreeViewRender extends AbstractRenderer {
	/**
	 * Read on every render through getIndexedNodes.
	 */
	IFixTree tree = null;
	public static final String MODE_RESOLVED_VIEW = "resolved";
	public static final String MODE_PROVISIONED_VIEW = "provisioned";
	String label;
	private String mode;
	/**
	 * In resolved mode, true gives the bidirectional prompt with default N and false the backward
	 * prompt with default B; the three-argument constructor leaves it false.
	 */
	boolean resolved = false;
	ProvisionAction provisionAction;

	public SelectedFixesTreeViewRender(IFixTree tree, ProvisionAction provisionAction, String mode) {
		super(RenderType.INTERACTIVE);
		this.tree = tree;
		this.mode = mode;
		this.provisionAction = provisionAction;
	}

	public SelectedFixesTreeViewRender(IFixTree tree, ProvisionAction provisionAction, String mode, boolean resolved) {
		super(RenderType.INTERACTIVE);
		this.tree = tree;
		this.mode = mode;
		this.resolved = resolved;
		this.provisionAction = provisionAction;
	}

	@Override
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\n").append(label).append("\n\n");

		// A mode other than the two constants outputs only the label and leaves the default
		// unchanged.
		if (mode.equals(MODE_RESOLVED_VIEW)) {
			if (resolved) {
				constructTree(buffer);
				buffer.append('\n');
				buffer.append(NavBarRender.getBidirectionalMessage());
				setDefaultValue("N");
			}
			else {
				constructTree(buffer);
				buffer.append('\n');
				buffer.append(NavBarRender.getBackwardMessage());
				setDefaultValue("B");
			}
		} else if (mode.equals(MODE_PROVISIONED_VIEW)) {
			constructTree(buffer);
			buffer.append('\n');
			buffer.append(NavBarRender.getExitMessage());
			setDefaultValue("X");
		}
		logger.debug("<-getRenderMessage");
		return buffer.toString();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	protected String getMode() {
		return mode;
	}

	protected void setMode(String mode) {
		this.mode = mode;
	}

	private void constructTree(StringBuilder buffer) {
		logger.debug("->constructTree");
		List<IFixNode> fixNodes = tree.getIndexedNodes();
		for (int i = 1; i < fixNodes.size(); i++) {
			buffer.append(getRenderMessageForFixNode(fixNodes.get(i), i));
			buffer.append('\n');
		}
		logger.debug("<-constructTree");
	}

	/**
	 * Builds one line: the index with ")" padded to 4 columns, two spaces per level of depth, then
	 * the tagged name with no padding. Example: index 3 at level 2 gives "3)" plus six spaces
	 * before the name; an index string longer than 4 characters is kept whole.
	 */
	private String getRenderMessageForFixNode(IFixNode fixNode, int index) {
		StringBuilder buffer = new StringBuilder();
		LineFormatter formatter = new LineFormatter();
		String indexStr = index + ")";
		formatter.addFiled(new RightPaddedField(indexStr, 4));
		int level = fixNode.getLevel();
		while (level > 0) {
			formatter.addFiled(new RightPaddedField("  ", 2));
			level--;
		}

		StringBuilder fixNameStr = new StringBuilder();
		if (fixNode instanceof IFixEntryNode) {
			IFixEntryNode leaf = (IFixEntryNode) fixNode;
			fixNameStr.append(leaf.getDisplayName());
			if (mode.equals(MODE_RESOLVED_VIEW)) {
				if (leaf.getResolveStatus() == ResolveStatus.DEPENDANT)
					fixNameStr.append("(related)");
				else if (leaf.getResolveStatus() == ResolveStatus.UNRESOLVED)
					fixNameStr.append("(not resolved-").append(leaf.getMessage()).append(')');

				if (ManualInstructionsUtil.hasPreProvisioningInstructions(((IFixEntryNode) fixNode).getIU(),
						provisionAction)) {
					// The stars wrap the already-tagged name, for example "* Fix(related) *".
					fixNameStr.insert(0, "* ");
					fixNameStr.append(" *");
				}
			} else if (mode.equals(MODE_PROVISIONED_VIEW)) {
				if (!leaf.getProvisionResult().isOK())
					fixNameStr.append(Messages.SelectedFixesTreeViewRender_SEE_LOGS_FOR_DETAILS);
			}
		} else if (fixNode instanceof IFixGroupNode) {

			// Group nodes show only their name, with no status tags in either mode.
			IFixGroupNode branch = (IFixGroupNode) fixNode;
			fixNameStr.append(branch.getGroupName());
		}
		formatter.addFiled(new RightPaddedField(fixNameStr.toString(), 0));
		buffer.append(formatter.format());
		return buffer.toString();
	}

	/**
	 * Reads inputValue directly. In resolved mode N maps to RENDER_NEXT, B, X and H map to page or
	 * exit flows, and anything else gives RENDER_INVALID. In provisioned mode only X is accepted.
	 * With any other mode, nextFlow is returned unchanged.
	 */
	@Override
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
		logger.debug("->validateInput");

		if (mode.equals(MODE_RESOLVED_VIEW)) {
			if (inputValue.equalsIgnoreCase("N"))
				nextFlow = RenderFlowControl.RENDER_NEXT;
			else if (inputValue.equalsIgnoreCase("B"))
				nextFlow = RenderFlowControl.PAGE_PREVIOUS;
			else if (inputValue.equalsIgnoreCase("X"))
				nextFlow = RenderFlowControl.EXIT;
			else if (inputValue.equalsIgnoreCase("H"))
				nextFlow = RenderFlowControl.PAGE_HOME;
			else
				nextFlow = RenderFlowControl.RENDER_INVALID;
		} else if (mode.equals(MODE_PROVISIONED_VIEW)) {
			if (inputValue.equalsIgnoreCase("X"))
				nextFlow = RenderFlowControl.EXIT;
			else
				nextFlow = RenderFlowControl.RENDER_INVALID;
		}
		logger.debug("<-validateInput");
		return nextFlow;
	}

	/**
	 * Joins its fields in insertion order with no separators.
	 */
	static class LineFormatter {
		List<FormatableField> fields = new ArrayList<FormatableField>();

		public LineFormatter() {
		}

		public String format() {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < fields.size(); i++) {
				buffer.append(fields.get(i).format());
			}
			return buffer.toString();
		}

		public void addFiled(FormatableField field) {
			fields.add(field);
		}
	}

	/**
	 * Pads the value with trailing spaces up to length; longer values are kept whole, and length 0
	 * returns the value as is.
	 */
	static class RightPaddedField implements FormatableField {
		String value = null;
		int length;

		public RightPaddedField(String value, int length) {
			super();
			this.value = value;
			this.length = length;
		}

		public String format() {
			if (length == 0) {
				return value;
			} else {
				StringBuilder buf = new StringBuilder();
				buf.append(value);
				while (buf.length() < length)
					buf.append(' ');
				return buf.toString();
			}
		}
	}

	static interface FormatableField {
		String format();
	}
}
