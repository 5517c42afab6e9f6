/*
 * A revert-flow page that shows the resolved fix tree for the selected session, with readme, save,
 * print and clipboard buttons and a resource statistics panel that follows the hovered fix. The
 * constructor stores revertMode and then builds the UI through initComponents, and revertMode
 * decides whether a revert button exists. Pressing that button asks for confirmation before
 * running the fix tree processing worker.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class RevertPreviewPage extends RevertAbstractPage {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned before initComponents runs, so createNextButton sees the right value during
	 * construction.
	 */
	private final boolean revertMode;
	private transient RevertResourceStats fixResourceStats;

	public RevertPreviewPage(IFixApplication application, boolean revertMode) {
		super(application);
		this.revertMode = revertMode;
		try {
			initComponents();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected Component createComponentsPanel() {
		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

		Component heading = createHeading();
		Component fixTreeScrollPane = createTree();
		Component pnlInfoButtons = createButtonsPanel();
		// Created after createTree has run, so it receives the fix tree from getFixTree() and the
		// same resource map.
		this.fixResourceStats = new RevertResourceStats(resourceMap(), getFixTree());

		// The heading spans both columns in row 0. The tree fills column 0 over rows 4-5 and
		// stretches vertically, while the buttons and statistics stack in column 1, the statistics
		// pushed down by a 135-pixel top inset.
		pnlComponents.add(heading, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.05, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), 0, 0));
		pnlComponents.add(fixTreeScrollPane, new GridBagConstraints(0, 4, 1, 2, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 0), 0, 0));
		pnlComponents.add(pnlInfoButtons, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.VERTICAL, new Insets(50, 0, 0, 0), 0, 0));
		pnlComponents.add(fixResourceStats.build(), new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(135, 0, 0, 0), 0, 0));
		return pnlComponents;
	}

	@Override
	protected void onFixHover(IFixNode fixTreeNode) {
		// fixResourceStats is null until createComponentsPanel has run.
		fixResourceStats.onHover(fixTreeNode);
	}

	private JScrollPane createTree() {
		return createImmutableTree(tree -> {
			AppResponse.ResolvedTree resp = application.resolveFixTree();
			IFixTree fixTree = resp.getFixTree();
			tree.setModel(new RevertAbstractPage.SelectedFixTreeModel(fixTree));
			tree.setCellRenderer(new FixesCellRenderer());
			// getRowCount is re-read on each pass, so rows revealed by expanding a node are
			// expanded too, leaving the whole tree open.
			for (int i = 0; i < getJTree().getRowCount(); i++) {
				getJTree().expandRow(i);
			}
			return fixTree;
		});
	}

	private class FixesCellRenderer extends FixTreeBolder {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// Non-leaf nodes always get a zero-width border; leaves get a 1-pixel border in
			// DEFAULT_DELITE_COLOR only while selected.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 0));
			if (!leaf) {
				return this;
			}
			setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, sel ? 1 : 0));
			return this;
		}

		@Override
		protected boolean isNodeBold(IFixEntryNode node) {
			// Only fixes whose status is RESOLVED are drawn bold.
			return node.getResolveStatus() == ResolveStatus.RESOLVED;
		}

	}

	@Override
	protected JButton createNextButton() {
		// Without revert mode the page offers no revert button; otherwise the base Next button is
		// relabeled with the revertState.text resource.
		if (!this.revertMode) {
			return null;
		}
		JButton revert = super.createNextButton();
		revert.setText(resourceMap().getString("revertState.text"));
		return revert;
	}

	@Override
	protected void nextButtonActionPreformed(ActionEvent actionEvent) {
		if (!confirmRevert()) {
			return;
		}
		runProcessFixTreeWorker();
	}

	private JPanel createButtonsPanel() {
		JPanel pnlInfoButtons = new JPanel();
		// Four rows with 10-pixel gaps hold readme, save, print and copy, in that order.
		GridLayout mgrGridLay = new GridLayout(4, 1);
		mgrGridLay.setVgap(10);
		pnlInfoButtons.setLayout(mgrGridLay);

		pnlInfoButtons.add(createButton("readmeButton.text", this::showReadme));
		pnlInfoButtons.add(createButton("saveReadmeButton.text", super::saveReadmeButtonActionPerformed));
		pnlInfoButtons.add(createButton("printReadmeButton.text", super::printReadmeButtonActionPerformed));
		pnlInfoButtons.add(createButton("copyToClipboard.text", this::copyToClipboard));

		return pnlInfoButtons;
	}

	private void copyToClipboard(@SuppressWarnings("unused") ActionEvent e) {
		copyToClipboard(getFixTree().toFormattedString());
	}

	private void showReadme(@SuppressWarnings("unused") ActionEvent e) {
		showReadmes(resourceMap().getString("lblSelectedFixReadme"), getJTree(), resourceMap());
	}

	private Component createHeading() {
		JTextPane text = new JTextPane();
		text.setEditable(false);
		// The heading is the revertPreviewMessage.text resource formatted with the selected
		// session.
		text.setText(formatResource("revertPreviewMessage.text", getSeletedSession()));
		return text;
	}

	@Override
	protected @SuppressWarnings("unchecked") AutoBinding<?, Object, ?, Object> createBinding() {
		// Binds this frame's title property to a fixed EL expression, read-write.
		return Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("Software AG Update Manager"), this, BeanProperty.create("title"));
	}
}
