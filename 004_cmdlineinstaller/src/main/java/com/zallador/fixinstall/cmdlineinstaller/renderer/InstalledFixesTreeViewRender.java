/*
 * Builds the console summary shown after fixes are resolved or provisioned: the label, one line
 * per fix under its group name, failure sections chosen by the provision action, and a navigation
 * hint whose letter also becomes the default answer. getRenderMessage picks the hint and default
 * from mode and resolved, and calls constructTree, which reads the tree's indexed nodes and the
 * context's failed units. validateInput then maps the typed letter to a flow for the same mode.
 * The nested types pad and join text fields.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class InstalledFixesTreeViewRender extends AbstractRenderer {
	
	IFixTree tree = null;
	AppContext context = null;
	
	public static final String MODE_RESOLVED_VIEW = "resolved";
	public static final String MODE_PROVISIONED_VIEW = "provisioned";

	String label;   //the root node name
	private String mode;
	/**
	 * Consulted only in resolved mode: true offers back and next with default N, false offers back
	 * only with default B.
	 */
	boolean resolved = false;
	
	public InstalledFixesTreeViewRender(IFixTree tree, String mode, AppContext context) {
		super(RenderType.INTERACTIVE);
		this.tree = tree;
		this.mode = mode;
		this.context = context;
	}

	/**
	 * The default is reset on every call, so it matches the hint just appended; a mode other than
	 * the two constants produces only the label, with no tree and no change to the default.
	 */
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buffer = new StringBuilder();
		buffer.append("\n\n").append(this.label).append("\n\n");
		
		if (this.mode.equals(MODE_RESOLVED_VIEW)) {
			if (this.resolved) {
				this.constructTree(buffer);
				buffer.append('\n').append(NavBarRender.getBidirectionalMessage());
				this.setDefaultValue("N");
			}
			else {
				this.constructTree(buffer);
				buffer.append('\n').append(NavBarRender.getBackwardMessage());
				this.setDefaultValue("B");
			}
		}
		else if (this.mode.equals(MODE_PROVISIONED_VIEW)) {
			this.constructTree(buffer);
			buffer.append('\n').append(NavBarRender.getExitMessage());
			this.setDefaultValue("X");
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
	
	/**
	 * Entry nodes are sorted into three buffers: failed fixes flagged as not uninstallable, other
	 * failed fixes, and everything else. The group name is written before every entry, so two
	 * successful fixes a and b in group G give " G", "  - a", " G", "  - b".
	 */
	private void constructTree(StringBuilder buffer) {
		logger.debug("->constructTree");
		StringBuilder fixesText = new StringBuilder();
		StringBuilder failedFixes = new StringBuilder();
		StringBuilder failedNoRollbackFixes = new StringBuilder();
		
		Collection<IInstallableUnit> failedIUs = this .context.getFailedIUs();
		List<IFixNode> list = this.tree.getIndexedNodes();
		Iterator<IFixNode> iterator = list.iterator();
		while (iterator.hasNext()) {
			IFixNode node = iterator.next();
			if (node instanceof IFixEntryNode) {
				IFixEntryNode entryNode = (IFixEntryNode) node;				
				// Every entry node's parent is cast to IFixGroupNode; any other parent type throws
				// ClassCastException.
				IFixGroupNode grpNode = (IFixGroupNode) entryNode.getParent();
				// Check if we have failed fixes
				if (failedIUs != null && failedIUs.contains(entryNode.getIU())) {
					// The uninstallable property is read first, and notUninstallable only when it
					// is absent; whichever is found must equal "true" for the fix to go in the
					// no-rollback list. An uninstallable value of "false" therefore hides any
					// notUninstallable value.
					String notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.uninstallable");
					if(notUninstallable == null){
						notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.notUninstallable");
					}
					// Fixes that require Global Support (cannot be installed/uninstalled)
					if (notUninstallable != null && notUninstallable.equals("true")) {						
						failedNoRollbackFixes.append(" " + grpNode.getGroupName() + "\n");
						failedNoRollbackFixes.append("  - " + entryNode.getDisplayName() + "\n");
					}
					// Fixes that have failed during install/uninstall
					else {
						failedFixes.append(" " + grpNode.getGroupName() + "\n");
						failedFixes.append("  - " + entryNode.getDisplayName() + "\n");
					}
				}
				else {
					fixesText.append(" " + grpNode.getGroupName() + "\n");
					
					String bulletPoint = "  - ";
					// An asterisk instead of a dash marks fixes that carry manual post-install or
					// post-uninstall instructions.
					if (hasManualInstructions(entryNode.getIU())) {
						bulletPoint = "  * ";
					}
					
					fixesText.append(bulletPoint);
					fixesText.append(entryNode.getDisplayName());
					fixesText.append('\n');
				}
			}
		}
		
		buffer.append(fixesText);
		
		//if we only have failed fix we don't want to show the group either
		if(fixesText.toString().isEmpty()){
			buffer.delete(0, buffer.length());
		}
			
		ProvisionAction provisionAction = this.context.getProvisionAction();
		// In silent installs each failure section is also recorded through
		// CoreUtil.markDetailedError with the whole buffer so far, so the second record repeats
		// the text of the first section.
		if (provisionAction.equals(ProvisionAction.INSTALL)) {
			if (failedFixes != null && failedFixes.length() > 0) {
				buffer.append('\n');
				buffer.append(Messages.InstallFailMessage);
				buffer.append(Messages.RollbackSuccessMessage);
				buffer.append('\n');
				// The log location is the Settings home directory followed by a
				// backslash-separated logs suffix.
				buffer.append(Messages.InstalledFixesTreeViewRender_SEE_LOGS + Settings.getSumHomeDir() + "\\logs.");
				buffer.append('\n');
				buffer.append(failedFixes);
				buffer.append('\n');
				
				if (this.context.isSilentInstall()) {
					CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
							buffer.toString()), -1);
				}
			}
			
			if (failedNoRollbackFixes != null && failedNoRollbackFixes.length() > 0) {
				buffer.append('\n');
				buffer.append(Messages.InstallPartialMessage);
				buffer.append('\n');
				buffer.append(Messages.GlobalSupportCall);
				buffer.append('\n');
				buffer.append('\n');
				buffer.append(failedNoRollbackFixes);
				buffer.append('\n');
				
				if (this.context.isSilentInstall()) {
					CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
							buffer.toString()), -1);
				}
			}
		}
		else if (provisionAction.equals(ProvisionAction.UNINSTALL)) {
			if (failedFixes != null && failedFixes.length() > 0) {
				buffer.append('\n');
				buffer.append(Messages.UninstallFailMessage);
				buffer.append('\n');
				buffer.append(Messages.InstalledFixesTreeViewRender_SEE_LOGS + Settings.getSumHomeDir() + "\\logs.");
				buffer.append('\n');
				buffer.append(failedFixes);
				buffer.append('\n');
				
				if (this.context.isSilentInstall()) {
					CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller",
							buffer.toString()), -1);
				}
			}
		}
		logger.debug("<-constructTree");
	}
	
	/**
	 * Any action other than INSTALL or UNINSTALL reports no instructions.
	 */
	private boolean hasManualInstructions(IInstallableUnit iu) {
		switch (this.context.getProvisionAction()) {
		case INSTALL:
			return ManualInstructionsUtil.hasPostInstallInstructions(iu);
		case UNINSTALL:
			return ManualInstructionsUtil.hasPostUninstallInstructions(iu);
		}
		
		return false;
	}
	
	/**
	 * Letters match case-insensitively. Resolved mode accepts N, B, X and H; provisioned mode
	 * accepts only X and H. An unknown letter gives RENDER_INVALID, and an unrecognised mode
	 * returns the incoming flow unchanged. inputValue must be set before this is called.
	 */
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
		logger.debug("->validateInput");
		if (this.mode.equals(MODE_RESOLVED_VIEW)) {
			if (this.inputValue.equalsIgnoreCase("N")) {
				nextFlow = RenderFlowControl.RENDER_NEXT;
			}
			else if (this.inputValue.equalsIgnoreCase("B")) {
				nextFlow = RenderFlowControl.PAGE_PREVIOUS;
			}
			else if (this.inputValue.equalsIgnoreCase("X")) {
				nextFlow = RenderFlowControl.EXIT;
			}
			else if (this.inputValue.equalsIgnoreCase("H")) {
				nextFlow = RenderFlowControl.PAGE_HOME;
			}
			else {
				nextFlow = RenderFlowControl.RENDER_INVALID;
			}
		}
		else if (this.mode.equals(MODE_PROVISIONED_VIEW)) {
			if (this.inputValue.equalsIgnoreCase("X")) {
				nextFlow = RenderFlowControl.EXIT;
			}
			else if (this.inputValue.equalsIgnoreCase("H")) {
				nextFlow = RenderFlowControl.PAGE_HOME;
			}
			else {
				nextFlow = RenderFlowControl.RENDER_INVALID;
			}
		}
		logger.debug("<-validateInput");
		return nextFlow;
	}

	/**
	 * Pads with spaces up to length without truncating: ("ab", 5) gives "ab   ", ("abcdef", 3)
	 * gives "abcdef", and length 0 returns the value as it is.
	 */
	static class RightPaddedField implements FormatableField {
		String value = null;
		int length;
		
		public RightPaddedField(String value, int length) {
			this.value = value;
			this.length = length;
		}
		
		public String format() {
			if (length == 0) {
				return value;
			}
			
			StringBuilder buf = new StringBuilder();
			buf.append(this.value);
			while (buf.length() < this.length) {
				buf.append(' ');
			}
			return buf.toString();
		}
	}
	
	/**
	 * Joins the field outputs in the order they were added, with no separator.
	 */
	static class LineFormatter {
		List<FormatableField> fields = new ArrayList<FormatableField>();
		
		public String format() {
			StringBuilder buffer = new StringBuilder();
			for (int i=0; i<this.fields.size(); i++) {			
				buffer.append(this.fields.get(i).format());
			}
			return buffer.toString();		
		}
		
		public void addFiled(FormatableField field) {
			this.fields.add(field);
		}
	}
	
	interface FormatableField {
		public String format();
	}
}
