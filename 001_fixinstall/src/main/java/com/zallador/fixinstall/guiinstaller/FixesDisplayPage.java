/*
 * Builds the wizard window that shows the context's fix tree as a Swing tree of check boxes. The
 * user ticks fixes there, opens the readmes and content of the highlighted rows, and resolves the
 * selection. Each Swing node wraps an IFixNode. A tick goes to shownTree.toggleNode, or to the
 * root's selectNode or clearNode. refreshCheckBoxes then copies every node's select mode back into
 * its box, so the fix tree, not the Swing widgets, holds the selection. Filtering swaps shownTree
 * and the model between the original tree and a copy built by FixTreeFilter. Next resolves on a
 * SwingWorker behind a modal progress dialog, opens the post-resolve dialogs and hands over to
 * ShowDependenciesPage.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.FixTreeFilter;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.PrintReadmes;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.util.NLS;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The fix tree of the action: the fixes are ticked in the tree (which may be filtered), their
 * readmes and content are shown from the highlighted rows, and Next resolves the selection and
 * goes on to the dependencies.
 */
public class FixesDisplayPage extends UpdateManagerAbstractClass {

	private static final long serialVersionUID = 1L;

	/** Width of the check box at the start of a row; a press there ticks the fix. */
	private static final int CHECK_BOX_WIDTH = 20;

	/**
	 * Its model is replaced on every showTree call, so code must not keep Swing nodes across a
	 * filter change.
	 */
	private JTree fixTreeArea;
	private JButton nextButton;
	private JLabel descriptionFixVer;
	private JLabel descriptionFixId;
	private JLabel descriptionEmpowerId;
	/**
	 * Built once from the context's fix tree; its getOriginalTree is what an empty filter
	 * restores.
	 */
	private transient FixTreeFilter treeFilter;
	/**
	 * The tree whose model is on screen. Toggles and select or clear all act on it, not on the
	 * context's tree, so while a filter is active they reach the filtered copy first.
	 */
	private transient IFixTree shownTree;

	/**
	 * Initialised before the constructor body runs, so initComponents and the button factories can
	 * already read texts, fonts and icons from it.
	 */
	ResourceMap resourceMap = Application.getInstance(UpdateManagerApplication.class).getContext()
			.getResourceMap(FixesDisplayPage.class);

	public FixesDisplayPage(IFixApplication application) {
		super(application);
		// The filter must exist before any input reaches the filter box, whose handler uses it.
		treeFilter = new FixTreeFilter(application.getContext().getFixTree(), application.getContext());
		initComponents();
		// Must follow initComponents, since showTree sets the model of fixTreeArea, which
		// initComponents creates.
		showTree(application.getContext().getFixTree());
		toFront();
	}

	/**
	 * Builds the banner, labels, tree and its listeners, tree buttons, filter box, info buttons,
	 * hover labels and wizard buttons. It then lays them out in eight grid rows and sizes the
	 * frame last.
	 */
	private void initComponents() {
		setName("Form"); // NOI18N
		setResizable(true);
		// With DO_NOTHING the frame is not closed by Swing; the listener below routes the close
		// box through the same cancel handling as the Cancel button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				cancelButtonActionPerformed();
			}
		});

		Font font = resourceMap.getFont("DefaultFont"); // NOI18N
		AppContext context = application.getContext();
		AppAction action = context.getAction();

		JLabel lblSagLogo = new JLabel();
		try {
			// If the banner cannot be read, only a warning is logged and the label stays without
			// an icon; the page still opens.
			lblSagLogo.setIcon(new ImageIcon(ImageIO.read(
					FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.bannerLabel_wl))));
		} catch (IOException e1) {
			logger.warn("Unable to load the banner.", e1);
		}
		JPanel pnlLogo = new JPanel(new GridBagLayout());
		pnlLogo.setBorder(new EmptyBorder(0, 0, 0, 0));
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		pnlLogo.add(lblSagLogo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		pnlLogo.add(createHomeButton(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.NONE, new Insets(30, 6, 0, 0), 0, 0));

		JLabel actionLabel = new JLabel(resourceMap.getString(getActionLabelKey(action)));
		actionLabel.setFont(font);

		JLabel labelInstallDirectory = new JLabel();
		labelInstallDirectory.setFont(font);
		String installDirText = resourceMap.getString("installation_dir.text");
		// Without an install directory in the context, the label shows only the prefix text and a
		// space.
		labelInstallDirectory.setText(context.getInstallDirectory() != null
				? installDirText + " " + context.getInstallDirectory().getAbsolutePath() : installDirText + " ");

		/* tree */
		fixTreeArea = new JTree();
		fixTreeArea.setName("fixTreeArea"); // NOI18N
		fixTreeArea.setEditable(false);
		fixTreeArea.setCellRenderer(new FixTreeCellRenderer(resourceMap.getImageIcon("partial_check_16")));
		// Several rows can be highlighted at once. Highlighting is separate from ticking: readme,
		// save, print and content use the highlighted rows, while Next uses the ticks.
		fixTreeArea.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		ToolTipManager.sharedInstance().registerComponent(fixTreeArea);
		fixTreeArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				TreePath path = fixTreeArea.getPathForLocation(e.getX(), e.getY());
				// A press below the last row or outside any row gives no path and does nothing.
				if (path == null) {
					return;
				}
				Rectangle bounds = fixTreeArea.getPathBounds(path);
				// Only a press in the first 20 pixels of the row ticks. For a row starting at x =
				// 40, a press at x = 55 toggles, but one at x = 60 only highlights, since 60 is
				// not below 40 + 20.
				if (bounds != null && e.getX() < bounds.x + CHECK_BOX_WIDTH) {
					toggle(path);
				}
			}
		});
		fixTreeArea.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				TreePath pathHover = fixTreeArea.getPathForLocation(e.getX(), e.getY());
				if (pathHover != null) {
					// Hovering, not highlighting, drives the detail labels. The cast holds because
					// every node in the model is built by createNode.
					showFixTreeNodeData(((FixTreeNodeV2) pathHover.getLastPathComponent()).getNode());
				}
			}
		});
		fixTreeArea.addKeyListener(createKeyEvent(e -> {
			TreePath[] paths = fixTreeArea.getSelectionPaths();
			// Space toggles each highlighted row in turn. Each toggle refreshes all boxes and may
			// show its own message.
			if (e.getKeyCode() == KeyEvent.VK_SPACE && paths != null) {
				for (TreePath path : paths) {
					toggle(path);
				}
			}
		}));
		JScrollPane treeScrollPane = new JScrollPane(fixTreeArea);
		treeScrollPane.setName("jScrollPane1"); // NOI18N
		Dimension dim = new Dimension(396, 380);
		treeScrollPane.setPreferredSize(dim);
		treeScrollPane.setMinimumSize(dim);
		treeScrollPane.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));

		/* expand, collapse, select and clear all; the filter */
		JPanel pnlTreeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The four image buttons are not focusable, so clicking them leaves keyboard focus, and
		// with it the Space toggle, on the tree.
		pnlTreeButtons.add(createImageButton("expand_all_16", "expandAllButton", e -> setRowsExpanded(true)));
		pnlTreeButtons.add(createImageButton("collapse_all_16", "collapseAllButton", e -> setRowsExpanded(false)));
		pnlTreeButtons.add(createImageButton("select_all_16", "selectAllButton", e -> selectAll(true)));
		pnlTreeButtons.add(createImageButton("deselect_all_16", "clearAllButton", e -> selectAll(false)));
		TextBoxClear filterBox = new TextBoxClear(20, resourceMap.getString("filter.text"));
		// Runs filterTree on each input, which rebuilds the whole model and expands it again.
		filterBox.onInput(this::filterTree);
		pnlTreeButtons.add(filterBox);

		/* readme and content of the highlighted fixes */
		JPanel pnlInfoButtons = new JPanel();
		// Four rows, one per info button, 10 pixels apart.
		GridLayout mgrGridLay = new GridLayout(4, 1);
		mgrGridLay.setVgap(10);
		pnlInfoButtons.setLayout(mgrGridLay);
		pnlInfoButtons.add(createButton("readmeButton", font, this::readmeButtonActionPerformed));
		pnlInfoButtons.add(createButton("saveReadmeButton", font, this::saveReadmeButtonActionPerformed));
		pnlInfoButtons.add(createButton("printReadmeButton", font, e -> printReadmeFiles()));
		pnlInfoButtons.add(createButton("fixContentButton", font, this::fixContentButtonActionPerformed));

		JPanel pnlDescription = new JPanel();
		pnlDescription.setLayout(new BoxLayout(pnlDescription, BoxLayout.Y_AXIS));
		descriptionFixVer = new JLabel();
		descriptionFixId = new JLabel();
		descriptionEmpowerId = new JLabel();
		Dimension dimFixIdLabel = new Dimension(230, 14);
		// Stacked top to bottom as version, the empower id line, then fix id. All three have the
		// same fixed 230 by 14 size, so long texts are cut rather than widening the column.
		for (JLabel label : new JLabel[] { descriptionFixVer, descriptionEmpowerId, descriptionFixId }) {
			label.setPreferredSize(dimFixIdLabel);
			label.setMaximumSize(dimFixIdLabel);
			label.setMinimumSize(dimFixIdLabel);
			pnlDescription.add(label);
		}

		/* wizard buttons */
		JButton backButton = createButton("backButton", font, this::backButtonActionPerformed);
		JButton fixInfoButton = createButton("fixInfoButton", font, e -> fixInfoButtonActionPerformed());
		nextButton = createButton("nextButton", font, this::nextButtonActionPerformed);
		JButton cancelButton = createButton("cancelButton", font, e -> cancelButtonActionPerformed());
		// The available fixes are only shown; there is nothing to go on to.
		nextButton.setVisible(action != AppAction.VIEW_AVAILABLE_FIXES);
		JPanel pnlBottomButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		pnlBottomButtons.add(backButton);
		pnlBottomButtons.add(fixInfoButton);
		pnlBottomButtons.add(nextButton);
		pnlBottomButtons.add(cancelButton);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
		mainPanel.add(pnlLogo, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(actionLabel, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(labelInstallDirectory, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(pnlTreeButtons, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The tree spans rows 4 and 5 with both weights 1, so it takes all spare space. The info
		// buttons sit at the top of the right column and the detail labels at its bottom.
		mainPanel.add(treeScrollPane, new GridBagConstraints(0, 4, 1, 2, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		mainPanel.add(pnlInfoButtons, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));
		mainPanel.add(pnlDescription, new GridBagConstraints(1, 5, 1, 1, 0, 1, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 5, 5));
		mainPanel.add(new JSeparator(), new GridBagConstraints(0, 6, 2, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 5));
		mainPanel.add(pnlBottomButtons, new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		Dimension dimMinSize = new Dimension(682, 685);
		setMinimumSize(dimMinSize);
		setPreferredSize(dimMinSize);
		setIconImage(resourceMap.getImageIcon("iconImage").getImage());

		// Unless the inherited hasDefaultDimmension reports the default, the frame takes the
		// stored rectangle. Otherwise pack gives it the preferred 682 by 685.
		if (!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize());
		} else {
			pack();
		}
	}

	/**
	 * Resource key of the heading for the action. Any action not listed, and a null action, falls
	 * back to install.text.
	 */
	private static String getActionLabelKey(AppAction action) {
		if (action == AppAction.UNINSTALL) {
			return "uninstall.text";
		} else if (action == AppAction.CREATE_IMAGE) {
			return "image.text";
		} else if (action == AppAction.CREATE_SCRIPT) {
			return "script.text";
		} else if (action == AppAction.VIEW_AVAILABLE_FIXES) {
			return "available.text";
		}
		return "install.text";
	}

	/**
	 * The text comes from the key name plus .text, so nextButton reads nextButton.text.
	 * GuiUtils.setButtonSize then makes it the text width plus 20, but at least the default width.
	 */
	private JButton createButton(String name, Font font, java.awt.event.ActionListener listener) {
		JButton button = new JButton();
		button.setFont(font);
		button.setText(resourceMap.getString(name + ".text"));
		button.setName(name); // NOI18N
		GuiUtils.setButtonSize(button);
		button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * The tooltip comes from the name plus .tooltip. The size is the icon plus 2 pixels each way,
	 * so a 16 by 16 icon gives an 18 by 18 button.
	 */
	private JButton createImageButton(String imageKey, String name, java.awt.event.ActionListener listener) {
		JButton button = new JButton(resourceMap.getImageIcon(imageKey));
		button.setName(name); // NOI18N
		button.setToolTipText(resourceMap.getString(name + ".tooltip"));
		button.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
		button.setBorderPainted(false);
		button.setFocusable(false);
		Dimension dimIcon = new Dimension(button.getIcon().getIconWidth() + 2, button.getIcon().getIconHeight() + 2);
		button.setMinimumSize(dimIcon);
		button.setPreferredSize(dimIcon);
		button.addActionListener(listener);
		return button;
	}

	private JButton createHomeButton() {
		final JButton homeButton = new JButton(HOME_ICON);
		homeButton.setPreferredSize(new Dimension(44, 40));
		homeButton.setMinimumSize(new Dimension(44, 40));
		homeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// While hovered, the button gets a 2 pixel border and the black icon; leaving
				// restores the plain icon without a border.
				homeButton.setBorderPainted(true);
				homeButton.setBorder(new LineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
				homeButton.setIcon(HOME_ICON_BLACK);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				homeButton.setBorderPainted(false);
				homeButton.setIcon(HOME_ICON);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Back to the launcher: leave the marker with the frame's bounds and exit with 65.
				Path storeDir = Paths.get(Settings.getSumHomeDir() + "/store");
				File showLauncherFile = new File(storeDir + "/showLauncher");
				try {
					Files.createDirectories(storeDir);
					logger.debug("Creating " + showLauncherFile.toString() + ": " + showLauncherFile.createNewFile());
					// The marker file is written as properties with the window width, height and
					// x, y keys from GuiUtils. A restart_script left in the home directory is then
					// removed.
					GuiUtils.storeSizeAndLocationOfFrame(showLauncherFile, getWidth(), getHeight(), getX(), getY());
					Path restartScriptPath = Paths.get(Settings.getSumHomeDir(), "restart_script");
					if (Files.exists(restartScriptPath)) {
						Files.delete(restartScriptPath);
					}
					homeButton.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The wait cursor stays on for this one second pause before the UI shuts down
					// and the process exits.
					TimeUnit.SECONDS.sleep(1);
					shutdownUIApp();
					System.exit(Integer.parseInt("65"));
				} catch (IOException | InterruptedException e1) {
					logger.error(e1.getMessage(), e1);
				}
			}
		});
		return homeButton;
	}

	/**
	 * Shows the given tree (the fix tree or a filtered copy of it) with all rows expanded.
	 */
	private void showTree(IFixTree tree) {
		// Set before the model, so listeners fired while the model changes already see the tree on
		// screen.
		shownTree = tree;
		// A fresh node hierarchy is built on each call, so every check box starts from the select
		// mode the fix tree holds now.
		fixTreeArea.setModel(new FixTreeModelV2(createNode(tree.getRootNode()), tree));
		setRowsExpanded(true);
	}

	/**
	 * Each node keeps its check box as user object; the renderer draws that box, ticked as the fix
	 * node is selected.
	 */
	private static FixTreeNodeV2 createNode(IFixNode fixNode) {
		// Recursive and depth first. A node whose getChildren is null becomes a leaf.
		FixTreeNodeV2 node = new FixTreeNodeV2(fixNode);
		CheckBoxWrapper checkBox = new CheckBoxWrapper();
		checkBox.setNode(node);
		checkBox.setText(fixNode.getDisplayName());
		checkBox.setToolTipText(fixNode.getName());
		checkBox.setSelected(fixNode.getSelectMode() == SelectMode.SELECTED);
		node.setUserObject(checkBox);
		if (fixNode.getChildren() != null) {
			for (IFixNode child : fixNode.getChildren()) {
				node.add(createNode(child));
			}
		}
		return node;
	}

	/**
	 * An empty keyword shows the whole tree again; ticks made in a filtered copy are passed on to
	 * the fix tree by the copy.
	 */
	private void filterTree(String keyword) {
		// A null keyword or one of only blanks, such as three spaces, restores the original tree
		// rather than filtering.
		if (keyword == null || keyword.trim().isEmpty()) {
			showTree(treeFilter.getOriginalTree());
		} else {
			IFixTree filtered = treeFilter.filterTree(FixTreeFilter.searchFilter(keyword));
			filtered.refreshIndex();
			showTree(filtered);
		}
	}

	private void setRowsExpanded(boolean expand) {
		// getRowCount is read again on each pass. Expanding row i adds its children as later rows,
		// and those get expanded too, so nested groups open fully. Collapsing row i removes its
		// descendants, so the next index is already the row after that subtree.
		for (int i = 0; i < fixTreeArea.getRowCount(); i++) {
			if (expand) {
				fixTreeArea.expandRow(i);
			} else {
				fixTreeArea.collapseRow(i);
			}
		}
	}

	/**
	 * Ticks the check boxes of the fixes the tree has selected; a toggle also changes the groups
	 * above and the fixes below.
	 */
	private void refreshCheckBoxes() {
		// Only SELECTED ticks a box; any other select mode leaves it unticked. Every node is
		// visited, because a toggle can change rows far from the one clicked.
		Enumeration<TreeNode> nodes = ((FixTreeNodeV2) fixTreeArea.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			FixTreeNodeV2 node = (FixTreeNodeV2) nodes.nextElement();
			((CheckBoxWrapper) node.getUserObject()).setSelected(node.getNode().getSelectMode() == SelectMode.SELECTED);
		}
		fixTreeArea.repaint();
	}

	private void toggle(TreePath path) {
		IFixNode fixNode = ((FixTreeNodeV2) path.getLastPathComponent()).getNode();
		// The boxes are refreshed before the status is checked, so the tree shows whatever state
		// the toggle left even when a message follows.
		IStatus status = shownTree.toggleNode(fixNode);
		refreshCheckBoxes();
		if (!status.isOK()) {
			displayDialog(new String[] { status.getMessage() });
		}
	}

	private void selectAll(boolean select) {
		IFixNode root = shownTree.getRootNode();
		// Acts on the root of the shown tree, so with a filter active only the rows of the
		// filtered copy are ticked or cleared directly.
		IStatus status = select ? root.selectNode() : root.clearNode();
		refreshCheckBoxes();
		if (!status.isOK()) {
			displayDialog(new String[] { status.getMessage() });
		}
	}

	private void showFixTreeNodeData(IFixNode fixNode) {
		// Cleared first, so hovering a group row, which is not a FixEntryNode, leaves the labels
		// empty.
		descriptionFixVer.setText("");
		descriptionFixId.setText("");
		descriptionEmpowerId.setText("");
		if (fixNode instanceof FixEntryNode) {
			FixEntryNode fixEntryNode = (FixEntryNode) fixNode;
			descriptionFixVer.setText(resourceMap.getString("version.text") + " " + fixEntryNode.getFixVersion().toString());
			descriptionFixId.setText(resourceMap.getString("fixId.text") + " " + fixEntryNode.getFixName());
			String strEmpowerID = fixEntryNode.getEmpowerID();
			// getEmpowerID must not return null, since isEmpty is called on it. An empty id hides
			// the line instead of showing the bare prefix.
			descriptionEmpowerId.setVisible(!strEmpowerID.isEmpty());
			descriptionEmpowerId.setText(resourceMap.getString("empowerId.text") + " " + strEmpowerID);
		}
	}

	/**
	 * The fixes of the highlighted rows.
	 */
	private List<IFixEntryNode> getHighlightedFixes() {
		// Group rows are skipped. The list is empty when nothing or only groups are highlighted,
		// which each caller checks before doing any work.
		List<IFixEntryNode> nodes = new ArrayList<>();
		TreePath[] paths = fixTreeArea.getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				IFixNode node = ((FixTreeNodeV2) path.getLastPathComponent()).getNode();
				if (node instanceof IFixEntryNode) {
					nodes.add((IFixEntryNode) node);
				}
			}
		}
		return nodes;
	}

	/**
	 * One installable unit per fix, in the order of the given list.
	 */
	private static List<IInstallableUnit> getIUs(List<IFixEntryNode> nodes) {
		List<IInstallableUnit> ius = new ArrayList<>();
		for (IFixEntryNode node : nodes) {
			ius.add(node.getIU());
		}
		return ius;
	}

	private void readmeButtonActionPerformed(ActionEvent evt) {
		List<IFixEntryNode> nodes = getHighlightedFixes();
		if (nodes.isEmpty()) {
			showErrorForNotSelectedReadme(resourceMap);
			return;
		}
		// The limit comes from the inherited getMaxReadmeToView. With a limit of 5 and six rows
		// highlighted, the warning is shown with 5 bound into it and no readme opens.
		int iMaxReadmeToView = getMaxReadmeToView();
		if (nodes.size() > iMaxReadmeToView) {
			displayDialog(new String[] {
					NLS.bind(resourceMap.getString("one_fix_readme_warn.text"), String.valueOf(iMaxReadmeToView)) });
			return;
		}
		ArrayList<AppResponse.Readme> lstReadmes = new ArrayList<>();
		for (IFixEntryNode entryNode : nodes) {
			AppResponse.Readme respReadme = application.getReadme(entryNode);
			String strReadmeDisplayName = respReadme.getDisplayName();
			// When the response has no display name, or only blanks, the entry's display name, fix
			// name and version fill it in so the readme frame can still label it.
			if (strReadmeDisplayName == null || strReadmeDisplayName.trim().equals("")) {
				respReadme.setDisplayName(entryNode.getDisplayName());
				respReadme.setName(entryNode.getFixName());
				respReadme.setVer(entryNode.getFixVersion().toString());
			}
			lstReadmes.add(respReadme);
		}
		new ViewReadmeFrame(this, resourceMap.getString("lblAvailableFixReadme"), lstReadmes).setVisible(true);
	}

	private void saveReadmeButtonActionPerformed(ActionEvent evt) {
		// Does nothing in a silent run, since no chooser can be shown.
		if (application.isSilentInstall()) {
			return;
		}
		List<IFixEntryNode> nodes = getHighlightedFixes();
		if (nodes.isEmpty()) {
			displayDialog(new String[] { resourceMap.getString("fix_save_readme_warn.text") });
			return;
		}
		String strTitleKey = "Select destination dir or zip file";
		String strTargetDirOrZip = CoreUtil.launchFileChooserDialog(CoreUtil.getDollarSagReadmeDir(application),
				strTitleKey, strTitleKey, "Select", JFileChooser.DIRECTORIES_ONLY, rootPane);
		// A null result means the chooser was cancelled, so nothing is downloaded or saved.
		if (strTargetDirOrZip == null) {
			return;
		}
		List<IInstallableUnit> ius = getIUs(nodes);
		// The readmes are fetched before saving, so saveReadmes finds them for every chosen unit.
		CoreUtil.downloadReadmes(ius, application.getContext());
		IStatus stat = CoreUtil.saveReadmes(ius, strTargetDirOrZip, application.getContext(), logger);
		if (!stat.isOK()) {
			displayDialog(new String[] { "Could not save readmes :'" + stat.getMessage() + "'" });
		}
	}

	private void printReadmeFiles() {
		List<IFixEntryNode> nodes = getHighlightedFixes();
		if (nodes.isEmpty()) {
			displayDialog(new String[] { resourceMap.getString("fix_print_readme_warn.text") });
			return;
		}
		AppContext context = application.getContext();
		List<IInstallableUnit> ius = getIUs(nodes);
		// Downloaded first, so each readme file built below exists before printing starts.
		CoreUtil.downloadReadmes(ius, context);
		ArrayList<File> lstReadmeFiles = new ArrayList<>();
		for (IInstallableUnit iu : ius) {
			lstReadmeFiles.add(CoreUtil.getReadmeFile(CoreUtil.getFixDisplayName(iu), iu.getId(),
					iu.getVersion().toString(), CoreUtil.getFixEmpowerIdName(iu), context));
		}
		ConfigSession configSession = context.getConfigSession();
		// The print font and size from the config session must be set before printReadmeFiles
		// runs.
		PrintReadmes.setFontProps(configSession.getFontPrintReadme(), configSession.getFontSizePrintReadme());
		PrintReadmes.printReadmeFiles(lstReadmeFiles, logger, true);
	}

	private void fixContentButtonActionPerformed(ActionEvent evt) {
		List<IFixEntryNode> nodes = getHighlightedFixes();
		if (nodes.isEmpty()) {
			showErrorForNotSelectedFixContent(resourceMap);
			return;
		}
		// Only the first highlighted fix is shown, even when several rows are highlighted.
		IFixEntryNode entryNode = nodes.get(0);
		AppResponse.FixContent response = application.getFixContent(entryNode.getFixName(),
				entryNode.getFixVersion().toString());
		if (!response.getStatus().isOK()) {
			displayDialog(new String[] { response.getStatus().getMessage() });
			return;
		}
		final FixContentDialog dialog = new FixContentDialog(this, entryNode.getDisplayName(), response);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Disposing alone would leave focus nowhere, so it is handed back to this page.
				dialog.dispose();
				dialog.getParent().requestFocus();
			}
		});
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * Resolves the ticked fixes and goes on to the dependencies of the selection.
	 */
	private void nextButtonActionPerformed(ActionEvent evt) {
		// Registered before resolving, so openAppDialog is the listener for the whole resolve and
		// for the steps after it.
		application.registerDialogListener(this::openAppDialog);

		AppResponse.ResolvedTree response = resolveFixTree();
		// Null means the worker failed and its message has already been shown, so the page stays
		// as it is.
		if (response == null) {
			return;
		}
		IStatus status = response.getStatus();
		if (!status.isOK()) {
			// A silent run ends on code 0; any other failure is shown (or, silent, logged).
			if (application.getContext().isSilentInstall() && status.getCode() == 0) {
				// A cancelled silent run is only logged. Any other severity also records detailed
				// error -1 before the UI shuts down.
				if (status.getSeverity() != IStatus.CANCEL) {
					CoreUtil.markDetailedError(status, -1);
				}
				logger.error(status.getMessage());
				shutdownUIApp();
				return;
			}
			displayDialog(new String[] { status.getMessage() });
			return;
		}

		// These dialogs are opened one after the other before the dependencies page replaces this
		// one.
		Collection<IFixDialog> dialogs = application.getContext().getPostResolvedTreeDialogs();
		if (dialogs != null) {
			for (IFixDialog dialog : dialogs) {
				openAppDialog(dialog);
			}
		}
		showNextFrame(new ShowDependenciesPage(application));
	}

	/**
	 * Resolves off the event thread; the modal progress dialog returns once the worker is done.
	 */
	private AppResponse.ResolvedTree resolveFixTree() {
		// Cannot be closed from its close box; only the worker's done call disposes it.
		final ProgressBarDialog guiMonitor = new ProgressBarDialog(this, UPDATE_MANAGER_TITLE);
		guiMonitor.setIndeterminate(true);
		guiMonitor.setLocationRelativeTo(getRootPane());
		guiMonitor.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		SwingWorker<AppResponse.ResolvedTree, Void> worker = new SwingWorker<AppResponse.ResolvedTree, Void>() {
			@Override
			protected AppResponse.ResolvedTree doInBackground() throws Exception {
				return application.resolveFixTree();
			}

			@Override
			protected void done() {
				guiMonitor.dispose();
			}
		};
		// Started before setVisible, because the modal dialog blocks this thread until done
		// disposes it.
		worker.execute();
		guiMonitor.setVisible(true);
		try {
			// The result is ready by now. An exception thrown inside application.resolveFixTree
			// reaches here wrapped in an ExecutionException.
			return worker.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.error(e.getMessage(), e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			// String.valueOf keeps the dialog from receiving a null message when the exception has
			// none.
			displayDialog(new String[] { String.valueOf(e.getMessage()) });
			return null;
		}
	}

	private void showNextFrame(UpdateManagerAbstractClass page) {
		// The next page takes this page's place and location first, then this one is hidden and
		// handed to insertFrame.
		preserveLocation(page);
		page.setVisible(true);
		setVisible(false);
		page.adjustFrameToVisibleLocation();
		insertFrame(this);
	}

	@Override
	public void onWindowOpen() {
		// Opened as soon as the window appears, before the user or a silent run can press Next.
		Collection<IFixDialog> dialogs = application.getContext().getPostTreeDialogs();
		if (dialogs != null) {
			for (IFixDialog dialog : dialogs) {
				openAppDialog(dialog);
			}
		}
		// A silent run goes on with the fixes its script selected.
		if (application.isSilentInstall() && nextButton.isVisible()) {
			// Both are queued, so the window first paints its tree and only then does the click
			// start resolving. Next is hidden for available fixes, so a silent view run never
			// advances.
			SwingUtilities.invokeLater(this::repaint);
			SwingUtilities.invokeLater(() -> nextButton.doClick());
		}
	}
}
