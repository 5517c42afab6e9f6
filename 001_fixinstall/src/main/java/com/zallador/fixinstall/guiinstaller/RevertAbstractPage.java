/*
 * Provides the shared frame for the revert wizard pages: it lays out a logo row, an optional Home
 * panel, a page-specific component panel, a separator and the Back/Next/Cancel buttons, and it
 * supplies a read-only fix tree with hover selection and localized, optionally bold labels.
 * Subclasses supply the middle panel and a binding, then call initComponents; setHasHomeButton
 * must be called before that, because the layout reads the flag only once. The revert itself runs
 * through runProcessFixTreeWorker, which resolves the fix tree, routes to the image input or sudo
 * page when needed, and otherwise runs a SwingWorker behind a progress dialog. onWorkerDone then
 * moves to the finish page or shows an error. The resource map, the shared JTree and the IFixTree
 * it renders are the state that the building, readme and revert methods share.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.PrintReadmes;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.util.NLS;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.swingworker.SwingWorker;

public abstract class RevertAbstractPage extends UpdateManagerAbstractClass
{
	private static final long serialVersionUID = 1L;

	/**
	 * Resource map for texts, fonts and icons used by every builder method below; it is filled
	 * from a field initializer and is transient, so it is not serialized with the frame.
	 */
	private transient ResourceMap resources = loadResources();

	protected static final String DEFAULT_FONT = "DefaultFont";

	/**
	 * Read only while initComponents builds the layout, so changing it afterwards has no visible
	 * effect.
	 */
	private boolean hasHomeButton = false;

	/**
	 * Builds a new map on each call, from the status marker that can appear inside a fix display
	 * name to the resource key of its localized text.
	 */
	private Map<String, String> loadLabelMap()
	{
		Map<String, String> labelMap = new HashMap<>();
		labelMap.put("(Backup deleted)", "backupDeleted.text");
		labelMap.put("(Not Uninstallable)", "notUninstallable.text");
		labelMap.put("(Reinstall failed)", "reinstallFailed.text");
		labelMap.put("(Uninstall failed)", "uninstallFailed.text");
		labelMap.put("(Install failed)", "installFailed.text");
		labelMap.put("(Reinstall skipped)", "reinstallSkipped.text");
		labelMap.put("(Uninstall skipped)", "uninstallSkipped.text");
		labelMap.put("(Install skipped)", "installSkipped.text");

		labelMap.put("(Found in image)", "foundInImage.text");
		labelMap.put("(Not found)", "notFound.text");

		labelMap.put("(Will Reinstall)", "willReinstall.text");
		labelMap.put("(Will Uninstall)", "willUninstall.text");
		labelMap.put("(Will Install)", "willInstall.text");
		labelMap.put("(Leave unchanged)", "willUnchange.text");

		labelMap.put("(Reinstalled)", "reinstalled.text");
		labelMap.put("(Uninstalled)", "uninstalled.text");
		labelMap.put("(Installed)", "installed.text");
		labelMap.put("(Unchanged)", "unchanged.text");
		return labelMap;
	}

	/**
	 * The returned function replaces at most one marker per name: the first key found in the map
	 * that the name contains. For example, "FixA (Will Install)" matches "(Will Install)", so that
	 * marker is swapped for the text of willInstall.text. The surrounding parentheses keep similar
	 * markers apart, so "(Reinstalled)" never matches "(Installed)". If no marker matches, or the
	 * resource is missing (null), the name is returned as is.
	 */
	protected UnaryOperator<String> labelLocalizer()
	{

		Map<String, String> labelMap = loadLabelMap();
		return (String displayName) -> labelMap.keySet().stream().filter(displayName::contains).findFirst()
				.map(label ->
				{
					String localizedLabel = resources.getString(labelMap.get(label));
					if (localizedLabel != null)
					{
						return displayName.replace(label, localizedLabel);
					}
					return displayName;
				})
				.orElse(displayName);
	}

	/**
	 * Only passes the application to the superclass; the window contents are built later by
	 * initComponents.
	 */
	public RevertAbstractPage(IFixApplication application)
	{
		super(application);
		loadLabelMap();
	}

	public void setHasHomeButton(boolean hasHomeButton)
	{
		this.hasHomeButton = hasHomeButton;
	}

	/**
	 * NLS.bind fills numbered placeholders, so "Fix {0} of {1}" with "A" and "B" gives "Fix A of
	 * B".
	 */
	protected String formatMessage(String template, Object... args)
	{
		return NLS.bind(template, args);
	}

	/**
	 * Looks up the template in this page's resources first, then binds the arguments in the same
	 * way as formatMessage.
	 */
	@Override
	protected String formatResource(String resName, Object... args)
	{
		return NLS.bind(resources.getString(resName), args);
	}

	/**
	 * The repaint is queued first. In silent-action, silent-install or restart mode, the Next
	 * handler is queued after it with a null event, so the wizard advances without user input and
	 * overrides must tolerate a null event.
	 */
	@Override
	public void onWindowOpen()
	{
		SwingUtilities.invokeLater(this::repaint);
		if (application.getContext().isSilentAction() || application.isSilentInstall() || application.isRestart())
		{
			SwingUtilities.invokeLater(
				() -> nextButtonActionPreformed(null));
		}
	}

	/**
	 * Builds and shows the whole frame. Closing the window calls application.close() from the
	 * listener, and EXIT_ON_CLOSE then ends the VM. The components panel has weights of 1/1, so it
	 * takes all extra space when the frame is resized. The separator and buttons are fixed to rows
	 * 6 and 7 so they stay below the panel rows.
	 */
	protected void initComponents() throws IOException
	{
		setResizable(true);
		BindingGroup bindingGroup = new BindingGroup();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent windowEvent)
			{
				application.close();
			}
		});
		setName("Form"); // NOI18N
		setResizable(true);

		// The subclass binding joins a local group that is not kept after this method returns.
		AutoBinding<?, Object, ?, Object> binding = createBinding();
		bindingGroup.addBinding(binding);

		// The initial position and size come from GuiUtils; a stored non-default geometry may
		// replace them further down.
		setBounds((int) GuiUtils.createAppropriateLocationOfMainFrame(application).getX(),
			(int) GuiUtils.createAppropriateLocationOfMainFrame(application).getY(),
			(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getWidth(),
			(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getHeight());

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());
		// 2 column grid bag layout
		GridBagLayout mgrGridBagLayout = new GridBagLayout();
		mainPanel.setLayout(mgrGridBagLayout);

		//Line 1: logo and Home button
		mainPanel.add(createSAGLogo(), new GridBagConstraints(0, 0, 2, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		if (hasHomeButton)
		{
			mainPanel.add(createHomePanel(), new GridBagConstraints(0, 1, 2, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		mainPanel.add(createComponentsPanel(), new GridBagConstraints(0, 1, 2, 2, 1, 1,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		//Line 3: Horizontal separator
		mainPanel.add(createSeparator(), new GridBagConstraints(0, 6, 2, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 5));

		//Line 4: Wizard buttons
		mainPanel.add(createWizardButtons(), new GridBagConstraints(0, 7, 2, 1, 1, 0,
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));

		setIconImage(new ImageIcon(ImageIO.read(
			FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl)))
				.getImage());
		setIconImage(resources.getImageIcon("iconImage").getImage());
		// 640x720 is used as both the minimum and the preferred size, for the content pane and for
		// the frame itself.
		final Dimension minimumSize = new Dimension(640, 720);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);

		setMinimumSize(minimumSize);
		setPreferredSize(minimumSize);

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		CoreUtil.logVitals(logger, Activator.class);
		// When a stored non-default size and location exist, they override the bounds set earlier,
		// which restores the geometry of a previous frame.
		if (!hasDefaultDimmension())
		{
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize());
		}
		this.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		// The frame becomes visible only after all components and sizes are in place.
		this.setVisible(true);
	}

	protected abstract Component createComponentsPanel();

	protected abstract AutoBinding<?, Object, ?, Object> createBinding();

	/**
	 * Fetches the resource map of RevertAbstractPage through the application singleton. It is
	 * keyed by this class, so every subclass shares the same resource keys. It runs from the field
	 * initializer, before the constructor body.
	 */
	protected ResourceMap loadResources()
	{
		return Application.getInstance(UpdateManagerApplication.class).getContext().getResourceMap(RevertAbstractPage.class);
	}

	/**
	 * No-op by default. Besides the Next button, onWindowOpen calls it with a null event in silent
	 * modes.
	 */
	protected void nextButtonActionPreformed(ActionEvent e)
	{}

	/**
	 * Copies this frame's position to the next page and shows that page before hiding this one. It
	 * then lets the new page move itself onto a visible area and hands this frame to insertFrame.
	 */
	protected void showNextFrame(UpdateManagerAbstractClass page)
	{
		preserveLocation(page);

		page.setVisible(true);
		setVisible(false);
		page.adjustFrameToVisibleLocation();
		insertFrame(this);
	}

	/** createWizardButtons
	 * @return Component JPanel
	 */
	private Component createWizardButtons()
	{
		final JPanel pnlBottomButtons = new JPanel();

		pnlBottomButtons.setLayout(
			new FlowLayout(FlowLayout.RIGHT, 5, 5));
		Stream.of(createBackButton(), createNextButton(), createCancelButton())
				.filter(Objects::nonNull)
				.forEach(pnlBottomButtons::add);

		return pnlBottomButtons;
	}

	/** createBackButton
	 * @return JButton
	 */
	protected JButton createBackButton()
	{
		final JButton backButton = new JButton();
		backButton.setFont(resources.getFont(DEFAULT_FONT));
		GuiUtils.setCertainButtonSize(backButton, new Dimension(64, 32));
		backButton.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		backButton.setText(resources.getString("backButton.text")); // NOI18N
		backButton.setName("backButton"); // NOI18N
		backButton.addActionListener(super::backButtonActionPerformed);
		return backButton;
	}

	/** createNextButton
	 * @return JButton
	 */
	protected JButton createNextButton()
	{
		final JButton nextButton = new JButton();
		nextButton.setFont(resources.getFont(DEFAULT_FONT));
		GuiUtils.setCertainButtonSize(nextButton, new Dimension(64, 32));

		nextButton.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		nextButton.setText(resources.getString("nextButton.text")); // NOI18N
		nextButton.setName("nextButton");
		nextButton.addActionListener(this::nextButtonActionPreformed);
		return nextButton;
	}

	/**
	 * Stops if validateTree rejects the current selection, and also in silent install mode. The
	 * chooser allows directories only; a null result means the dialog was cancelled. Readmes of
	 * the selected fixes are downloaded before saving, and a failed save status is shown in a
	 * dialog with its message.
	 */
	protected void saveReadmeButtonActionPerformed(ActionEvent e)
	{
		if (!validateTree(getJTree(), resources))
		{
			return;
		}

		if (application.isSilentInstall())
		{
			return;
		}

		final String strTargetDirOrZip;
		String strDefaultStartDir;
		strDefaultStartDir = CoreUtil.getDollarSagReadmeDir(application);
		String strTitleKey = "Select destination dir or zip file";
		strTargetDirOrZip = CoreUtil.launchFileChooserDialog(strDefaultStartDir, strTitleKey, strTitleKey, "Select",
			JFileChooser.DIRECTORIES_ONLY,
			rootPane);

		if (strTargetDirOrZip == null)
		{
			return; // user pressed cancel
		}

		List<IInstallableUnit> lstSelectedFixesIusList = getIUsFromJTree(getJTree());
		CoreUtil.downloadReadmes(lstSelectedFixesIusList, application.getContext());
		IStatus stat = CoreUtil.saveReadmes(lstSelectedFixesIusList, strTargetDirOrZip, application.getContext(), logger);
		if (!stat.isOK())
		{
			String[] arrstr = { "Could not save readmes :'" + stat.getMessage() + "'" };
			displayDialog(arrstr);
		}
	}

	/**
	 * Collects one readme File per selected installable unit, in selection order. The printer font
	 * and size from the config session are set on PrintReadmes before printing, so each print uses
	 * the current configuration.
	 */
	protected void printReadmeButtonActionPerformed(ActionEvent e)
	{
		AppContext context = application.getContext();

		if (!validateTree(getJTree(), resources))
		{
			return;
		}

		List<IInstallableUnit> lstSelectedFixesIusList = getIUsFromJTree(getJTree());
		ArrayList<File> lstReadmeFiles = new ArrayList<>();

		for (IInstallableUnit iu : lstSelectedFixesIusList)
		{
			String strFixDisplayName = CoreUtil.getFixDisplayName(iu);

			String strVer = iu.getVersion().toString();
			String strName = iu.getId();
			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);

			File fileReadmeFile = CoreUtil.getReadmeFile(strFixDisplayName, strName, strVer, empowerFixId, context);

			lstReadmeFiles.add(fileReadmeFile);
		}

		ConfigSession configSession = context.getConfigSession();
		String strFontPrintReadme = configSession.getFontPrintReadme();
		int iFontSizePrintReadme = configSession.getFontSizePrintReadme();
		PrintReadmes.setFontProps(strFontPrintReadme, iFontSizePrintReadme);

		PrintReadmes.printReadmeFiles(lstReadmeFiles, logger, true);

	}

	/**
	 * Collects the installable unit of every IFixEntryNode found anywhere along each selected
	 * path, not only the last component. It returns an empty list when there is no tree or nothing
	 * is selected.
	 */
	private List<IInstallableUnit> getIUsFromJTree(JTree tree)
	{
		List<IInstallableUnit> lstSelectedFixesIusList = new ArrayList<>();
		if (tree == null || tree.getSelectionPaths() == null)
		{
			return lstSelectedFixesIusList;
		}

		for (final TreePath tp : tree.getSelectionPaths())
		{
			int iPathCount = tp.getPathCount();
			for (int i = 0; i < iPathCount; i++)
			{
				final Object nod = tp.getPathComponent(i);
				if (nod instanceof IFixEntryNode)
				{
					final IFixEntryNode entryNode = (IFixEntryNode) nod;
					lstSelectedFixesIusList.add(entryNode.getIU());
				}
			}
		}
		return lstSelectedFixesIusList;
	}

	/**
	 * Tree model showing only non-dependant entries and the groups
	 * that contain at least one of them.
	 */
	protected static class SelectedFixTreeModel implements TreeModel
	{
		private final IFixTree fixTree;

		public SelectedFixTreeModel(IFixTree fixTree)
		{
			this.fixTree = fixTree;
		}

		@Override
		public Object getChild(Object parent, int index)
		{
			// The index refers to the filtered list, so it matches what getChildCount reported for
			// the same parent.
			return getChildrenNodes((IFixNode) parent).get(index);
		}

		@Override
		public int getChildCount(Object parent)
		{
			return getChildrenNodes((IFixNode) parent).size();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child)
		{
			// List.indexOf returns -1 when the child is filtered out or does not belong to the
			// parent.
			return getChildrenNodes((IFixNode) parent).indexOf(child);
		}

		@Override
		public Object getRoot()
		{
			return fixTree.getRootNode();
		}

		/**
		 * Only entry nodes are leaves. A group is listed only when it holds a visible entry, so
		 * every group shown can be expanded.
		 */
		@Override
		public boolean isLeaf(Object node)
		{
			return node instanceof IFixEntryNode;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{}

		/**
		 * Entry children are kept unless they are DEPENDANT; group children are kept only when
		 * some entry below them, at any depth, is not DEPENDANT. For example, group G with entries
		 * A (DEPENDANT) and B (not DEPENDANT) shows B only, while a group whose entries are all
		 * DEPENDANT disappears.
		 */
		protected List<IFixNode> getChildrenNodes(IFixNode parent)
		{
			List<IFixNode> children = new ArrayList<>();
			for (IFixNode node : parent.getChildren())
			{
				if (node instanceof IFixEntryNode)
				{
					IFixEntryNode entryNode = (IFixEntryNode) node;
					if (entryNode.getResolveStatus() != ResolveStatus.DEPENDANT)
					{
						children.add(node);
					}
				}
				else
				{
					List<IFixNode> deepChildren = new ArrayList<>();
					getRecursiveChildrenNodes(node, deepChildren);
					if (!deepChildren.isEmpty())
					{
						children.add(node);
					}
				}
			}
			return children;
		}

		/**
		 * The list works as a found flag: the early return stops the walk once one non-DEPENDANT
		 * entry has been added, so it never holds more than one node.
		 */
		private void getRecursiveChildrenNodes(IFixNode node, List<IFixNode> deepChildren)
		{
			if (!deepChildren.isEmpty())
			{
				return;
			}
			if (node instanceof IFixEntryNode)
			{
				IFixEntryNode entryNode = (IFixEntryNode) node;
				if (entryNode.getResolveStatus() != ResolveStatus.DEPENDANT)
				{
					deepChildren.add(entryNode);
				}
			}
			else
			{
				for (IFixNode child : node.getChildren())
				{
					getRecursiveChildrenNodes(child, deepChildren);
				}
			}
		}

	}

	/** createCancelButton
	 * @return JButton
	 */
	protected JButton createCancelButton()
	{
		final JButton cancelButton = new JButton();
		cancelButton.setFont(resources.getFont(DEFAULT_FONT));
		GuiUtils.setCertainButtonSize(cancelButton, new Dimension(64, 32));
		cancelButton.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		cancelButton.setText(resources.getString("cancelButton.text")); // NOI18N
		cancelButton.setName("cancelButton");
		cancelButton.addActionListener(e -> super.cancelButtonActionPerformed());
		return cancelButton;
	}

	/**
	 * The name is used as a resource key; the constructor text is replaced by the resource string
	 * looked up under that key. The button is fixed at 150x28.
	 */
	protected JButton createButton(String name, ActionListener action)
	{
		final JButton button = new JButton(name);
		button.setFont(resourceMap().getFont(DEFAULT_FONT));
		GuiUtils.setCertainButtonSize(button, new Dimension(150, 28));
		button.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		button.setText(resourceMap().getString(name));
		button.addActionListener(action);

		return button;
	}

	/**
	 * IFixTree rendered by jTree; it is set from customizeTree in createImmutableTree or through
	 * setFixTree.
	 */
	private transient IFixTree tree;

	/**
	 * Single JTree instance shared by the tree builder, the readme actions and the subclasses
	 * through getJTree.
	 */
	private JTree jTree = new JTree();

	/**
	 * @return a scroll pane containing the rendered revert tree, which
	 *         stays unchanged (not checkable)
	 */
	protected JScrollPane createImmutableTree(Function<JTree, IFixTree> customizeTree)
	{
		jTree.setRootVisible(false);
		jTree.setEditable(false);
		jTree.setName("selectedFixesArea");
		jTree.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		jTree.addMouseMotionListener(new MouseMotionListener()
		{
			@Override
			public void mouseDragged(MouseEvent mouseEvent)
			{}

			@Override
			public void mouseMoved(MouseEvent mouseEvent)
			{
				final int x = mouseEvent.getX();
				final int y = mouseEvent.getY();
				final TreePath pathHover = jTree.getPathForLocation(x, y);
				// A null path means the pointer is not over any row, so the current selection is
				// left unchanged.
				if (pathHover == null)
				{
					return;
				}
				final IFixNode fixTreeNode = (IFixNode) pathHover.getLastPathComponent();
				final int iRow = jTree.getRowForLocation(x, y);
				jTree.setSelectionRow(iRow);
				onFixHover(fixTreeNode);
				mouseEvent.consume();
			}
		});
		javax.swing.JScrollPane fixTreeScrollPane = new javax.swing.JScrollPane();
		fixTreeScrollPane.setViewportView(jTree);
		fixTreeScrollPane.setName("jScrollPane1");

		// The IFixTree is stored before the key listener is added; the listener reads it through
		// getFixTree only when the key is pressed.
		tree = customizeTree.apply(jTree);

		jTree.addKeyListener(copyToClipboardHotkey(jTree));

		final Dimension dim = new Dimension(396, 210);
		fixTreeScrollPane.setPreferredSize(dim);
		fixTreeScrollPane.setMinimumSize(dim);
		fixTreeScrollPane.setSize(dim);

		fixTreeScrollPane.setBorder(BorderFactory.createLineBorder(
			GuiUtils.DEFAULT_DELITE_COLOR, 1));
		return fixTreeScrollPane;
	}

	/**
	 * Hook for subclasses; it is called for every mouse move over a tree row.
	 */
	protected void onFixHover(IFixNode fixTreeNode)
	{}

	protected IFixTree getFixTree()
	{
		return tree;
	}

	/**
	 * Copies the formatted text of the whole fix tree. It fires only on Ctrl+C while the tree has
	 * focus and no row is selected.
	 */
	private KeyListener copyToClipboardHotkey(JTree tree)
	{
		return createKeyEvent(
			(KeyEvent e) ->
			{
				if (e.getKeyCode() == KeyEvent.VK_C &&
					(e.getModifiers() & ActionEvent.CTRL_MASK) != 0 &&
					tree.isSelectionEmpty() && tree.hasFocus())
				{
					copyToClipboard(getFixTree().toFormattedString());
				}
			});
	}

	/**
	 * The selected session is bound into the confirmation text. The dialog's two buttons use the
	 * revert and cancel labels, and their choice is returned as is.
	 */
	protected boolean confirmRevert()
	{
		final String msg = formatResource("revertStateConfirmDialog.text", getSeletedSession());
		return displayOption(msg,
			resourceMap().getString("revertButton.text"), resourceMap().getString("cancelButton.text"));
	}

	/**
	 * Reads the "selectedSession" parameter and casts it, so a value of another type stored under
	 * that name causes a ClassCastException here.
	 */
	protected Session getSeletedSession()
	{
		return (Session) application.getSessionParam("selectedSession");
	}

	protected void setFixTree(IFixTree tree)
	{
		this.tree = tree;
	}

	protected JTree getJTree()
	{
		return jTree;
	}

	/** createSAGLogo
	 * @return Component Component Logo
	 */
	private Component createSAGLogo()
	{
		final JLabel lSAGLogo = new JLabel();
		lSAGLogo.setIcon(resources.getIcon("jLabel1.icon")); // NOI18N
		lSAGLogo.setText(resources.getString("jLabel1.text")); // NOI18N
		lSAGLogo.setName("jLabel1"); // NOI18N
		final JPanel pnlLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));

		pnlLogo.add(lSAGLogo);
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		return pnlLogo;
	}

	/**
	 * @return panel holding the Home button
	 */
	private Component createHomePanel()
	{
		final JPanel hamburgerPanel = new JPanel(new GridBagLayout());

		hamburgerPanel.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		hamburgerPanel.add(new JButton(), new GridBagConstraints(0, 1, 1, 1, 1, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		hamburgerPanel.add(createHomeButton(), new GridBagConstraints(0, 1, 1, 1, 1, 0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return hamburgerPanel;
	}

	/** createSeparator
	 * @return Component JSeparator
	 */
	private Component createSeparator()
	{
		final JSeparator sep = new JSeparator();
		sep.setName("jSeparator2"); // NOI18N
		return sep;
	}

	protected ResourceMap resourceMap()
	{
		return resources;
	}

	/**
	 * The dialog starts indeterminate until progress events set a value, and it cannot be closed
	 * by the user while work runs.
	 */
	protected ProgressBarDialog getGUIMonitor(String title)
	{
		final ProgressBarDialog guiMonitor = new ProgressBarDialog(this, title);
		guiMonitor.setIndeterminate(true);
		guiMonitor.setLocationRelativeTo(getRootPane());
		guiMonitor.setFont(new Font("SansSerif", Font.BOLD, 13));
		guiMonitor.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		return guiMonitor;
	}

	/**
	 * Hovering swaps in the black icon with a border and restores both on exit. The action runs on
	 * mousePressed, so it fires on press rather than on click.
	 */
	protected JButton createHomeButton()
	{

		final JButton homeButton = new JButton(HOME_ICON);
		homeButton.setPreferredSize(new Dimension(44, 40));
		homeButton.setMinimumSize(new Dimension(44, 40));
		homeButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				homeButton.setBorderPainted(true);
				homeButton.setBorder(new LineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
				homeButton.setIcon(HOME_ICON_BLACK);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				homeButton.setBorderPainted(false);
				homeButton.setIcon(HOME_ICON);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				backToHome(homeButton);
			}

		});
		homeButton.setVisible(true);

		return homeButton;
	}

	/**
	 * Creates the store directory and the showLauncher marker file, then writes this frame's size
	 * and location into it and removes restart_script if present. After a one-second pause under a
	 * wait cursor, it shuts down the UI and exits with status 65. An IO or interrupt failure is
	 * only logged, and the application keeps running.
	 */
	protected void backToHome(JButton homeButton)
	{
		Path storeDir = Paths.get(Settings.getSumHomeDir() + "/store");
		File showLauncherFile = new File(storeDir + "/showLauncher");
		try
		{
			Files.createDirectories(storeDir);
			logger.debug("Creating " + showLauncherFile.toString() + ": " + showLauncherFile.createNewFile());
			GuiUtils.storeSizeAndLocationOfFrame(showLauncherFile, getWidth(), getHeight(), getX(), getY());
			Path restartScriptPath = Paths.get(Settings.getSumHomeDir(), "restart_script");
			if (Files.exists(restartScriptPath))
			{
				Files.delete(restartScriptPath);
			}
			homeButton.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			TimeUnit.SECONDS.sleep(1);
			shutdownUIApp();
			System.exit(Integer.parseInt("65"));
		}
		catch (IOException | InterruptedException e1)
		{
			logger.error(e1.getMessage(), e1);
		}
	}

	/**
	 * Starts the fix processing process for current product
	 */
	protected void runProcessFixTreeWorker()
	{
		application = application.mainApp();
		application.registerDialogListener(this::openAppDialog);
		application.resolveFixTree();
		IFixTree imageTree = application.getContext().getRevertRequireImageTree();
		if (imageTree != null)
		{
			AppResponse.ProcessedTree resp = new AppResponse.ProcessedTree();
			resp.setFixTree(imageTree);
			resp.setStatus(Status.OK_STATUS);
			onImageRequired(resp);
			return;
		}

		if (!areWindowsRightsSufficient())
		{
			return;
		}

		if (application.getContext().isSudoPageRequired())
		{
			application.getContext().setSudoPageRequired(false);
			showNextFrame(new SudoPage(application));
			return;
		}

		ProgressBarDialog progressBar = getGUIMonitor(UPDATE_MANAGER_TITLE);

		// Create SwingWorker to run process fixes task in background
		SwingWorker<AppResponse.ProcessedTree, String> worker = processFixTree(progressBar);
		worker.addPropertyChangeListener(e -> onWorkerDone(e, worker, progressBar));

		IFixDialog.Response shutdownResponse = application.openDialogForShutdown();
		if (shutdownResponse == IFixDialog.Response.OK)
		{
			application.getProductPanels();
			worker.execute();
			progressBar.setVisible(true);
		}
	}

	/**
	 * An empty set of units needing admin rights means the rights are sufficient. Otherwise, in
	 * silent install mode it records a detailed error with code 30 and shuts the UI down;
	 * interactively it lists the units in a scrollable dialog. Both of these cases return false.
	 */
	private boolean areWindowsRightsSufficient()
	{
		Set<IInstallableUnit> selectedFixes = application.getContext().getIUsWithAdminRights();
		if (!selectedFixes.isEmpty())
		{
			String errorMessage = CoreUtil.generateMessageForInvalidFixes(selectedFixes);
			logger.error(errorMessage);
			if (application.isSilentInstall())
			{
				logger.error(errorMessage);
				CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", errorMessage),
					30);
				shutdownUIApp();
				return false;
			}

			String[] arrstrErrorMess = { errorMessage };
			displayScrollableDialog(arrstrErrorMess);
			return false;
		}
		return true;
	}

	/**
	 * On DONE, an OK status leads to the finish page. A CANCEL severity is ignored, and any other
	 * severity is shown as an error. An exception from worker.get() is logged and wrapped in an
	 * ERROR status after the progress dialog is disposed. A progress event sets the bar value and
	 * turns on its percentage text.
	 */
	private void onWorkerDone(final PropertyChangeEvent e, SwingWorker<AppResponse.ProcessedTree, String> worker, ProgressBarDialog progressBar)
	{
		if (e.getPropertyName().equals("state"))
		{
			SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
			if (state == SwingWorker.StateValue.DONE)
			{
				try
				{
					AppResponse.ProcessedTree response = worker.get();
					IStatus status = response.getStatus();
					if (status.isOK())
					{
						onSuccessfulRevert(response);
					}
					else if (status.getSeverity() != IStatus.CANCEL)
					{
						onRevertCriticalError(status);
					}
				}
				catch (Exception ex)
				{
					logger.error(ex.getMessage(), ex);
					progressBar.dispose();
					onRevertCriticalError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex));
				}
			}
		}
		else if (e.getPropertyName().equals("progress"))
		{
			Integer progress = (Integer) e.getNewValue();
			progressBar.setValue(progress);
			progressBar.setStringPainted(true);
		}
	}

	/**
	 * When isSagInternalTesting is true, the stack trace dump is appended to the message shown;
	 * otherwise only the status message appears.
	 */
	protected void onRevertCriticalError(IStatus status)
	{
		if (isSagInternalTesting())
		{
			String strExtraInfo = dumpStackTrace(status);
			displayDialog(new String[] { status.getMessage() + " " + strExtraInfo });
		}
		else
		{
			displayDialog(new String[] { status.getMessage() });
		}
	}

	/**
	 * Opens the finish page with the processed tree from the worker.
	 */
	protected void onSuccessfulRevert(AppResponse.ProcessedTree response)
	{
		showNextFrame(new RevertFinishPage(application, response));
	}

	/**
	 * Opens the page that asks for the image, passing on the tree that requires it.
	 */
	protected void onImageRequired(AppResponse.ProcessedTree response)
	{
		showNextFrame(new RevertImageInputPage(application, response));
	}

	/**
	 * Only entry node labels are localized; group nodes keep the default renderer text. Each
	 * renderer builds its own localizer function from the enclosing page's resources.
	 */
	protected class FixTreeLabelLocalizer extends DefaultTreeCellRenderer
	{
		private final transient UnaryOperator<String> labelLocalizer = labelLocalizer();
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof IFixEntryNode)
			{
				IFixEntryNode node = (IFixEntryNode) value;
				setText(this.labelLocalizer.apply(node.getDisplayName()));
			}
			return this;
		}
	}

	/**
	 * The renderer component is reused for every row, so the font is reset to plain before
	 * bolding; otherwise bold from one row would carry over to the next. Subclasses decide which
	 * entries are bold.
	 */
	protected abstract class FixTreeBolder extends FixTreeLabelLocalizer
	{
		private static final long serialVersionUID = 1L;

		protected FixTreeBolder()
		{
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setFont(getFont().deriveFont(Font.PLAIN));
			setFont(getFont().deriveFont(Font.PLAIN));
			if (value instanceof IFixGroupNode && isGroupBold((IFixGroupNode) value) ||
				value instanceof IFixEntryNode && isNodeBold((IFixEntryNode) value))
			{
				setFont(getFont().deriveFont(Font.BOLD));
			}
			return this;
		}

		protected abstract boolean isNodeBold(IFixEntryNode node);

		/**
		 * Returns true only for null, and the caller passes only non-null group nodes, so groups
		 * stay plain unless a subclass overrides this.
		 */
		protected boolean isGroupBold(IFixGroupNode node)
		{
			return node == null;
		}
	}
}
