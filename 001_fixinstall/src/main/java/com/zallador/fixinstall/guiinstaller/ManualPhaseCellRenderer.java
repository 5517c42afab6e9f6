/*
 * Tree renderer that marks leaf fix entries having manual instructions for the phase given at
 * construction. Such leaves are drawn in red, and in bold when not selected. Selection adds a
 * one-pixel border in the shared colour; other rows get a zero-width border.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ManualPhaseCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Chooses which ManualInstructionsUtil check hasManualPhase runs for every leaf.
	 */
	ManualInstructionsUtil.ManualPhase phase;

	public ManualPhaseCellRenderer(ManualInstructionsUtil.ManualPhase phase) {
		super();
		this.phase = phase;
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

		// The superclass sets the text, icon and defaults first, then the colour, font and border
		// are overridden below.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (sel) {
			// The leaf test short-circuits, so only leaves are cast to FixEntryNode; any leaf of
			// another type would fail the cast.
			setForeground(leaf && hasManualPhase(((FixEntryNode) value).getIU()) ? Color.RED : Color.BLACK);
			setFont(Font.decode("Tahoma-PLAIN-11"));
			setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		} else {
			if (leaf && hasManualPhase(((FixEntryNode) value).getIU())) {
				setForeground(Color.RED);
				setFont(Font.decode("Tahoma-BOLD-11"));
			} else {
				setForeground(Color.BLACK);
				setFont(Font.decode("Tahoma-PLAIN-11"));
			}
			setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 0));
		}

		return this;
	}

	/**
	 * Maps the configured phase to the matching instruction check; a phase that matches no case
	 * leaves the result false.
	 */
	protected boolean hasManualPhase(IInstallableUnit iu) {
		boolean hasManualPhase = false;
		switch (phase) {
		case POSTINSTALL:
			hasManualPhase = ManualInstructionsUtil.hasPostInstallInstructions(iu);
			break;
		case POSTUNINSTALL:
			hasManualPhase = ManualInstructionsUtil.hasPostUninstallInstructions(iu);
			break;
		case PREINSTALL:
			hasManualPhase = ManualInstructionsUtil.hasPreInstallInstructions(iu);
			break;
		case PREUNINSTALL:
			hasManualPhase = ManualInstructionsUtil.hasPreUninstallInstructions(iu);
			break;
		}
		return hasManualPhase;
	}

}
