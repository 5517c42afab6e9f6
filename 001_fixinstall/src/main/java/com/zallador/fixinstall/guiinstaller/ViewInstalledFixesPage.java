/*
 * Shows the installed fixes from the application's fix tree in a JTree and lets the user act on
 * them. The constructor builds the window, installs a read-only tree model over the current
 * IFixTree, and expands every row. Moving the mouse over a node fills a small description panel.
 * Selected entry nodes are turned into installable units by getSelectedNodes and getSelectedIus,
 * and those units feed the save-readme and print-readme actions. Other buttons show readmes, show
 * one fix's content, export the whole tree as text, go back with a new session, finish, or quit to
 * the launcher after saving the frame geometry.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.app.tree.AbstractFixNode;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.PrintReadmes;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Installed-fixes window; text for most controls comes from resourcesMap, while the logo, the
 * first three buttons and the window icon use a map keyed to this class.
 */
public class ViewInstalledFixesPage extends UpdateManagerAbstractClass {

    private static final long serialVersionUID = 1L;
    private JTree treeInstalledFixesArea;
    private JLabel descriptionFixVer;
    private JLabel descriptionFixId;
    private JLabel descriptionEmpowerId;
    private JLabel descriptionSupportPatchLevel;

    /**
     * Order matters: initComponents creates the JTree that populateJTree then fills, and toFront
     * runs only once the frame is complete.
     */
    public ViewInstalledFixesPage(IFixApplication application) {

        super(application);

        initComponents();
        
        populateJTree();
        
        toFront();
    }

    /**
     * Instance field initializers run after super returns but before the rest of the constructor
     * body, so this map is ready when initComponents reads it.
     */
    ResourceMap resourcesMap = Application.getInstance(UpdateManagerApplication.class)
                                          .getContext()
                                          .getResourceMap(FixesDisplayPage.class);

    private void initComponents() {
        JLabel lblSagLogo = new JLabel();
        JLabel logMessage = new JLabel();
        JScrollPane treeScrollPane = new JScrollPane();
        treeInstalledFixesArea = new JTree();
        JButton finishButton = new JButton();
        JButton fixInfoButton = new JButton();
        JButton backButton = new JButton();
        Canvas emptySpace = new Canvas();
        JButton homeButton = new JButton(HOME_ICON);
        homeButton.setIcon(HOME_ICON);
        homeButton.setPreferredSize(new Dimension(44, 40));
        homeButton.setMinimumSize(new Dimension(44, 40));
        // Hover swaps the icon and border; a press quits this window to return to the launcher.
        homeButton.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseEntered(MouseEvent e) {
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

            	// The store directory and the showLauncher marker file are built by string
            	// concatenation under the home directory given by Settings.
            	Path storeDir = Paths.get(Settings.getSumHomeDir()+"/store");
            	File showLauncherFile = new File(storeDir + "/showLauncher");

            	try {
            		Files.createDirectories(storeDir);
        			// createNewFile returns false when the marker already exists; that result is
        			// only logged, so an existing marker is reused and still gets the geometry
        			// written below.
        			logger.debug("Creating "+showLauncherFile.toString()+": "+showLauncherFile.createNewFile());
        			
        			// Hands the marker file and this frame's current width, height, x and y to
        			// GuiUtils, so the next window can open with the same bounds.
        			GuiUtils.storeSizeAndLocationOfFrame(showLauncherFile, ViewInstalledFixesPage.this.getWidth(), 
        					ViewInstalledFixesPage.this.getHeight(), ViewInstalledFixesPage.this.getX(), ViewInstalledFixesPage.this.getY() );
        			   
        			Path restartScriptPath = Paths.get(Settings.getSumHomeDir(), "restart_script");
        			
        			// Any restart_script left in the home directory is removed before exiting.
        			if(Files.exists(restartScriptPath))
        				Files.delete(restartScriptPath);

            		// The wait cursor and one-second pause run on the event thread, so the window
            		// cannot respond during that second.
            		homeButton.getParent().setCursor(Cursor.getPredefinedCursor(WAIT_CURSOR));

            		TimeUnit.SECONDS.sleep(1);

            		ViewInstalledFixesPage.this.shutdownUIApp();
            		
            		// Ends the JVM with status 65, so nothing after this line runs; if an
            		// IOException or an interrupt happens earlier, only a stack trace is printed
            		// and the window stays open.
            		System.exit(Integer.parseInt("65"));

            	} catch (IOException | InterruptedException e1) {
            		e1.printStackTrace();
            	}
            }
        });
        homeButton.setVisible(true);
		// Closing the window does not dispose it directly; the close request is routed to
		// cancelButtonActionPerformed, which decides what happens.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {

				ViewInstalledFixesPage.this.cancelButtonActionPerformed();
			}
		});
        setName("Form"); // NOI18N
        setResizable(true);

        ResourceMap resourceMap = Application.getInstance(UpdateManagerApplication.class).
                getContext().getResourceMap(ViewInstalledFixesPage.class);

        try {
			// The banner is read from the classpath under the guiinstaller resources folder; if
			// reading fails, a warning is logged and the label shows no image.
			lblSagLogo.setIcon(new ImageIcon(ImageIO.read(
					FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.bannerLabel_wl))));
		} catch (IOException e1) {
			logger.warn("Unable to load Vendorco's logo.", e1);
		}

		JPanel pnlLogo = new JPanel(new GridBagLayout());
		pnlLogo.setBorder(new EmptyBorder(0,0,0,0));
		pnlLogo.add(lblSagLogo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);

		pnlLogo.add(emptySpace, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 2, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));

		pnlLogo.add(homeButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.NONE, new Insets(30, 6, 0, 0), 0, 0));


        logMessage.setFont(resourceMap.getFont("DefaultFont")); // NOI18N
        logMessage.setText(resourceMap.getString("logMessage.text", new Object[0])); // NOI18N
        logMessage.setName("logMessage"); // NOI18N

        treeScrollPane.setName("jScrollPane1"); // NOI18N

        treeInstalledFixesArea.setEditable(false);
        treeInstalledFixesArea.setName("installedFixesArea"); // NOI18N
        treeScrollPane.setViewportView(treeInstalledFixesArea);

        finishButton.setFont(resourceMap.getFont("DefaultFont")); // NOI18N
        finishButton.setText(resourceMap.getString("finishButton.text", new Object[0])); // NOI18N
        finishButton.setName("finishButton"); // NOI18N
        GuiUtils.setButtonSize(finishButton);
        finishButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        finishButton.addActionListener(this::finishButtonActionPerformed);
        fixInfoButton.setFont(resourceMap.getFont("DefaultFont")); // NOI18N
        fixInfoButton.setText(resourceMap.getString("fixInfoButton.text", new Object[0])); // NOI18N
        fixInfoButton.setName("fixInfoButton"); // NOI18N
        GuiUtils.setButtonSize(fixInfoButton);
        fixInfoButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        fixInfoButton.addActionListener(this::fixInfoButtonActionPerformed);
        backButton.setFont(resourceMap.getFont("DefaultFont")); // NOI18N
        backButton.setText(resourceMap.getString("backButton.text", new Object[0])); // NOI18N
        backButton.setName("backButton"); // NOI18N
        GuiUtils.setButtonSize(backButton);
        backButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        backButton.addActionListener(this::backButtonActionPerformed);
        
        Font font = resourcesMap.getFont("DefaultFont"); // NOI18N
		
		JButton readmeButton = new JButton();
		readmeButton.setFont(font);
		readmeButton.setText(resourcesMap.getString("readmeButton.text", new Object[0])); // NOI18N
		readmeButton.setName("readmeButton"); // NOI18N
		GuiUtils.setButtonSize(readmeButton);
		readmeButton.setBorder( BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1) );
		readmeButton.addActionListener(this::readmeButtonActionPerformed);

		JButton fixContentButton = new JButton();
		fixContentButton.setFont(resourcesMap.getFont("DefaultFont"));
		fixContentButton.setText(resourcesMap.getString("fixContentButton.text", new Object[0])); // NOI18N
		fixContentButton.setName("fixContentButton"); // NOI18N
		GuiUtils.setButtonSize(fixContentButton);
		fixContentButton.setBorder( BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1) );
		fixContentButton.addActionListener(this::fixContentButtonActionPerformed);
        
        JButton saveReadmeButton = new JButton();
        saveReadmeButton.setFont(resourcesMap.getFont("DefaultFont")); // NOI18N
        saveReadmeButton.setText(resourcesMap.getString("saveReadmeButton.text", new Object[0])); // NOI18N
        saveReadmeButton.setName("saveReadmeButton"); // NOI18N
        GuiUtils.setButtonSize(saveReadmeButton);
        saveReadmeButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        saveReadmeButton.addActionListener(this::saveReadmeButtonActionPerformed);
        
        JButton printReadmeButton = new JButton();
        printReadmeButton.setFont(resourcesMap.getFont("DefaultFont")); // NOI18N
        printReadmeButton.setText(resourcesMap.getString("printReadmeButton.text", new Object[0])); // NOI18N
        printReadmeButton.setName("printReadmeButton"); // NOI18N
        GuiUtils.setButtonSize(printReadmeButton);
        printReadmeButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
        printReadmeButton.addActionListener( e -> {
        	printReadmeFiles();
        });

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(gridBagLayout1);

        mainPanel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
        mainPanel.add(pnlLogo, new GridBagConstraints(0, 0, 2, 1, 9, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 325, 0, 0), 50, 0));
        // A Swing component has only one parent, so adding the logo label here moves it out of
        // pnlLogo into the main panel's top row.
        mainPanel.add(lblSagLogo, new GridBagConstraints(0, 0, 2, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JLabel labelInstallDirectory = new JLabel();
        String installDirResource = "installation_dir.text";
        labelInstallDirectory.setText(resourcesMap.getString(installDirResource, new Object[0]));
        labelInstallDirectory.setName("jLabel2"); // NOI18N
        labelInstallDirectory.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        // The label shows the resource text followed by the install directory's absolute path, or
        // just a trailing space when the context has no directory.
        if (application.getContext().getInstallDirectory() != null)
            labelInstallDirectory.setText(resourcesMap.getString(installDirResource, new Object[0]) + " " + application.getContext().getInstallDirectory().getAbsolutePath());
        else
            labelInstallDirectory.setText(resourcesMap.getString(installDirResource, new Object[0]) + " ");

        mainPanel.add(labelInstallDirectory, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));

        JPanel pnlTreeButtons = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		pnlTreeButtons.setLayout(flowLayout);
        
        JPanel pnlDescription = new JPanel();
        this.descriptionFixVer = new JLabel();
        this.descriptionFixId = new JLabel();
        this.descriptionEmpowerId = new JLabel();
        this.descriptionSupportPatchLevel = new JLabel();

        // Empties the four description labels before they are laid out, so nothing is shown until
        // a node is hovered.
        cleanDescriptionFields();
        
        BoxLayout mgr = new BoxLayout(pnlDescription, BoxLayout.Y_AXIS);
		pnlDescription.setLayout(mgr);
		// All four description labels are pinned to 230x14 pixels, so BoxLayout keeps each one a
		// single line and the panel width stays fixed as texts change.
		Dimension dimFixIdLabel = new Dimension(230, 14);
		this.descriptionFixVer.setPreferredSize(dimFixIdLabel);
		this.descriptionFixVer.setMaximumSize(dimFixIdLabel);
		this.descriptionFixVer.setMinimumSize(dimFixIdLabel);
		this.descriptionFixVer.setSize(dimFixIdLabel);
		pnlDescription.add(this.descriptionFixVer);
		
        this.descriptionEmpowerId.setPreferredSize(dimFixIdLabel);
		this.descriptionEmpowerId.setMaximumSize(dimFixIdLabel);
		this.descriptionEmpowerId.setMinimumSize(dimFixIdLabel);
		this.descriptionEmpowerId.setSize(dimFixIdLabel);
		pnlDescription.add(this.descriptionEmpowerId);
        
        this.descriptionFixId.setPreferredSize(dimFixIdLabel);
		this.descriptionFixId.setMaximumSize(dimFixIdLabel);
		this.descriptionFixId.setMinimumSize(dimFixIdLabel);
		this.descriptionFixId.setSize(dimFixIdLabel);
		pnlDescription.add(this.descriptionFixId);

		this.descriptionSupportPatchLevel.setPreferredSize(dimFixIdLabel);
		this.descriptionSupportPatchLevel.setMaximumSize(dimFixIdLabel);
		this.descriptionSupportPatchLevel.setMinimumSize(dimFixIdLabel);
		this.descriptionSupportPatchLevel.setSize(dimFixIdLabel);
		pnlDescription.add(this.descriptionSupportPatchLevel);
		
        JButton expandAllButton = new JButton();
		JButton collapseAllButton = new JButton();
		JButton selectAllButton = new JButton();
		JButton clearAllButton = new JButton();
		

        expandAllButton.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
        collapseAllButton.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
        selectAllButton.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
        clearAllButton.setBackground(GuiUtils.DEFAULT_WHITE_COLOR);
        
		String strImgResKey = "expand_all_16";
		String strBtnName = "expandAllButton";
		initImgBtn(resourcesMap, strImgResKey, strBtnName, expandAllButton);
		expandAllButton.addActionListener(this::expandAllButtonActionPerformed);
 
		strImgResKey = "collapse_all_16";
		strBtnName = "collapseAllButton";
		initImgBtn(resourcesMap, strImgResKey, strBtnName, collapseAllButton);
		collapseAllButton.addActionListener(this::collapseAllButtonActionPerformed);
		
		strImgResKey = "select_all_16";
		strBtnName = "selectAllButton";
		initImgBtn(resourcesMap, strImgResKey, strBtnName, selectAllButton);

		// Select-all and clear-all are deferred with invokeLater, so they run after the current
		// button event has been fully processed.
		selectAllButton.addActionListener(evt ->
		  SwingUtilities.invokeLater(
			     () -> selectAllButtonActionPerformed(evt)
			  )
		);


		strImgResKey = "deselect_all_16";
		strBtnName = "clearAllButton";
		initImgBtn(resourcesMap, strImgResKey, strBtnName, clearAllButton);
		clearAllButton.addActionListener(evt ->
		  SwingUtilities.invokeLater(
			     () -> clearAllButtonActionPerformed(evt)
			  )
		);

        pnlTreeButtons.add(expandAllButton);
		pnlTreeButtons.add(collapseAllButton);
		pnlTreeButtons.add(selectAllButton);
		pnlTreeButtons.add(clearAllButton);

        mainPanel.add(pnlTreeButtons, new GridBagConstraints(0, 3, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        Dimension dim = new Dimension(396, 410);
        treeScrollPane.setPreferredSize(dim);
        treeScrollPane.setMinimumSize(dim);
        treeScrollPane.setSize(dim);
        treeScrollPane.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));

        // The tree spans rows 4 and 5 and takes all extra width and height (weights 1,1), with a
        // 396x410 preferred size.
        mainPanel.add(treeScrollPane, new GridBagConstraints(0, 4, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        
        JPanel pnlInfoButtons = new JPanel();
        GridLayout mgrGridLay = new GridLayout(4, 1);
        mgrGridLay.setVgap(10);
        pnlInfoButtons.setLayout(mgrGridLay);
        pnlInfoButtons.add(readmeButton);
        pnlInfoButtons.add(saveReadmeButton);
        pnlInfoButtons.add(printReadmeButton);
        pnlInfoButtons.add(fixContentButton);
        mainPanel.add(pnlInfoButtons, new GridBagConstraints(1, 4, 1, 1, 0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        
		// Discontiguous selection lets several fixes be picked at once for the save and print
		// actions.
		treeInstalledFixesArea.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		treeInstalledFixesArea.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent mouseEvent) {
			}

			// Hovering acts like a preview: the description panel follows the pointer, with no
			// need to select anything.
			@Override
			public void mouseMoved(MouseEvent mouseEvent) {
				// Show the details of the node under the mouse pointer
				int x= mouseEvent.getX();
				int y=mouseEvent.getY();
				TreePath pathHover = treeInstalledFixesArea.getPathForLocation(x, y);
				if (null == pathHover)
					return;

				Object lastPathComponent = pathHover.getLastPathComponent();
				// Assumes every node supplied by the fix tree is an AbstractFixNode; another
				// IFixNode implementation would cause a ClassCastException here.
				showFixTreeNodeData((AbstractFixNode) lastPathComponent);
				mouseEvent.consume();

			}
		});

        mainPanel.add(pnlDescription, new GridBagConstraints(1, 5, 1, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 5, 5));

        JSeparator jSeparator2 = new JSeparator();
        mainPanel.add(jSeparator2, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 5));

        JPanel pnlBottomButtons = new JPanel();
        pnlBottomButtons.add(backButton);
        pnlBottomButtons.add(fixInfoButton);
        pnlBottomButtons.add(finishButton);
        mainPanel.add(pnlBottomButtons, new GridBagConstraints(1, 7, 1, 1, 0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // 640x634 is both the minimum and preferred size, so pack yields exactly that size.
        Dimension dimMinSize = new Dimension(640, 634);
        this.setMinimumSize(dimMinSize);
        this.setPreferredSize(dimMinSize);
		
        this.setIconImage(resourceMap.getImageIcon("iconImage").getImage());

		// If the base class reports stored, non-default bounds, the window reuses that location
		// and size; otherwise pack sizes it to its preferred size.
		if(!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			this.setLocation(rectNonDefaultDimmension.getLocation());
			this.setSize(rectNonDefaultDimmension.getSize());
		}else {
			pack();
		}
        
    }
		
	/**
	 * getRowCount is re-read on every pass, so rows revealed by expanding are visited too.
	 * Example: a visible root with two collapsed groups gives 3 rows; expanding row 1 with three
	 * entries makes 6. The whole tree ends expanded with nothing selected.
	 */
	void clearAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
		for (int i = 0; i < treeInstalledFixesArea.getRowCount(); i++) {
			treeInstalledFixesArea.expandRow(i);
			treeInstalledFixesArea.removeSelectionRow(i);
		}
	}
	
	/**
	 * Expands every row in the same growing loop, but collects only entry (leaf) paths, so groups
	 * and the root are never selected. All paths are applied in one setSelectionPaths call, which
	 * replaces any earlier selection.
	 */
	void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<TreePath> lst = new ArrayList<>( );
        for (int i = 0; i < treeInstalledFixesArea.getRowCount(); i++) {
			treeInstalledFixesArea.expandRow(i);
			TreePath pathForRow = treeInstalledFixesArea.getPathForRow(i);
			Object lastPathComponent = pathForRow.getLastPathComponent();
			if(lastPathComponent instanceof IFixEntryNode) {
		        lst.add(pathForRow);	
			}       
		}
        
        TreePath[] arrTreePath = lst.toArray(new TreePath[0]);

		treeInstalledFixesArea.setSelectionPaths(arrTreePath);
    }

	/**
	 * Entry nodes fill the description panel and group nodes clear it; any other node type leaves
	 * the current text unchanged.
	 */
	protected void showFixTreeNodeData(AbstractFixNode fixNode) {

		if (fixNode instanceof FixEntryNode){
			FixEntryNode fixEntryNode = (FixEntryNode) fixNode;
			showFixTreeNodeDescription(fixEntryNode);
			return;

		}

		if (fixNode instanceof FixGroupNode){
			cleanDescriptionFields();
			return;

		}

	}

	/**
	 * Clears all labels first, then writes version and fix name. The empower label is hidden when
	 * the id is empty, and the support patch label is hidden when the CD key version is empty.
	 * getEmpowerID and getCDKeyVersion must not return null, since isEmpty is called on their
	 * results.
	 */
	private void showFixTreeNodeDescription(FixEntryNode fixEntryNode) {
		cleanDescriptionFields();
		this.descriptionFixVer.setText(resourcesMap.getString("version.text", new Object[0])+" "+fixEntryNode.getFixVersion().toString());
		String strFixName = fixEntryNode.getFixName();
		String strFixIdLabelTest = resourcesMap.getString("fixId.text", new Object[0]);

		StringBuilder sb = new StringBuilder(strFixIdLabelTest);
		sb.append(' ').append(strFixName);
		this.descriptionFixId.setText(sb.toString());

		
		sb = new StringBuilder(resourcesMap.getString("empowerId.text", new Object[0]));
		sb.append(' ');
		String strEmpowerID = fixEntryNode.getEmpowerID();

		if (strEmpowerID.isEmpty()){
			descriptionEmpowerId.setVisible(false);
		} else {
			sb.append(strEmpowerID);
			this.descriptionEmpowerId.setText(sb.toString());
			descriptionEmpowerId.setVisible(true);
		}

		String cdKeyVersion = CoreUtil.getCDKeyVersion(fixEntryNode.getIU());
		if (!cdKeyVersion.isEmpty()) {
			sb = new StringBuilder(resourcesMap.getString("support.patch.level", new Object[0]));
			sb.append(' ');
			// Underscores are dropped from the CD key version before display, so a value such as
			// 10_5 is shown as 105.
			cdKeyVersion = cdKeyVersion.replace("_","");
			sb.append(cdKeyVersion);
			this.descriptionSupportPatchLevel.setText(sb.toString());

			descriptionSupportPatchLevel.setVisible(true);
		} else {
			descriptionSupportPatchLevel.setVisible(false);
		}
	}

	private void cleanDescriptionFields() {
		this.descriptionFixVer.setText("");
		this.descriptionFixId.setText("");
		this.descriptionEmpowerId.setText("");
		this.descriptionSupportPatchLevel.setText("");
	}
	
	/**
	 * Sets the icon from the resource key and sizes the button to the icon plus 2 pixels, so a
	 * 16x16 icon gives an 18x18 button. Borders, focus and focus painting are turned off, so
	 * clicks do not pull focus from the tree.
	 */
	private void initImgBtn(ResourceMap resourceMap, String strImgResKey, String strBtnName, JButton btn) {
		ImageIcon icoExpandAll = resourceMap.getImageIcon(strImgResKey);
        btn.setIcon(icoExpandAll);		
        btn.setName(strBtnName); // NOI18N
        btn.setBorderPainted(false);
        Dimension dimIcon = new Dimension(icoExpandAll.getIconHeight()+2, icoExpandAll.getIconWidth()+2);
        btn.setSize(dimIcon);
        btn.setMinimumSize(dimIcon);
        btn.setPreferredSize(dimIcon);
        btn.setFocusable(false);
        btn.setFocusPainted(false);
	}

	/**
	 * Row count is re-read each pass, so collapsing an upper row shrinks the range; with the
	 * visible root at row 0, the first collapse hides all other rows and the loop ends.
	 */
	private void collapseAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
		for (int i = 0; i < treeInstalledFixesArea.getRowCount(); i++) {
			treeInstalledFixesArea.collapseRow(i);
		}
	}

	/**
	 * Expanding adds rows that later passes then reach, so one pass opens every level of the tree.
	 */
	private void expandAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
		for (int i = 0; i < treeInstalledFixesArea.getRowCount(); i++) {
			treeInstalledFixesArea.expandRow(i);
		}
	}

	/**
	 * Works only on the first selected path; with no selection, or a group selected, the same
	 * error is shown.
	 */
	private void fixContentButtonActionPerformed(ActionEvent evt) {
		TreePath selectionPath = treeInstalledFixesArea.getSelectionPath();

		if (null == selectionPath) {
			// No node selected.

			showErrorForNotSelectedFixContent(resourcesMap);
			return;
		}

		Object node = selectionPath.getLastPathComponent();
		if (node instanceof IFixEntryNode) {
			IFixEntryNode entryNode = (IFixEntryNode) node;

			AppResponse.FixContent response = null;
			String fixName;
			String fixVersion;

			fixName = entryNode.getFixName();
			fixVersion = entryNode.getFixVersion().toString();
			
			// Fix content is looked up by fix name and version string; a non-OK status shows its
			// message in a dialog instead of opening the content view.
			response = application.getFixContent(fixName, fixVersion);

			if (!response.getStatus().isOK()) {
				displayDialog(new String[] { response.getStatus().getMessage() });
			} else {
				final FixContentDialog dialog = new FixContentDialog(this, entryNode.getDisplayName(), response);
				// On close, the dialog is disposed and focus returns to this window.
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						dialog.dispose();
						dialog.getParent().requestFocus();
					}
				});
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);
			}
		} else {
			showErrorForNotSelectedFixContent(resourcesMap);
		}
	}

	/**
	 * Delegates to the base class's readme display for the tree's current selection, with the
	 * installed-fix readme title.
	 */
	protected void readmeButtonActionPerformed(ActionEvent evt) {
		showReadmes(resourcesMap.getString("lblInstalledFixReadme", new Object[0]), treeInstalledFixesArea,
				resourcesMap);
	}

	/**
	 * The txt filter only limits what the chooser lists; the chosen name is used as typed, with no
	 * extension added. If the user cancels, nothing happens.
	 */
	protected void fixInfoButtonActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		FileFilter filter = new FileNameExtensionFilter("Fix List", "txt");
		chooser.setFileFilter(filter);

		int choice = chooser.showSaveDialog(this);

		String filename = "";

		if (choice == JFileChooser.APPROVE_OPTION) {
			filename = (chooser.getSelectedFile()).getAbsolutePath();
			File fixInfoFile = new File(filename);

			// Writes the fix tree's formatted text as UTF-8, then shows the same text in a dialog
			// titled with the file path. An IOException is only logged, so the user sees no error.
			try (FileOutputStream fos = new FileOutputStream(fixInfoFile);
					Writer fw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
				fw.write(application.getContext().getFixTree().toFormattedString());
				final DataDialog dialog = new DataDialog(this, true);
				dialog.setTitle(filename);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						dialog.dispose();
						dialog.getParent().requestFocus();
					}
				});
				dialog.setTxtData(application.getContext().getFixTree().toFormattedString());
				dialog.resetScrollBar();
				dialog.setLocationRelativeTo(this);
				dialog.setVisible(true);

			} catch (IOException e2) {
				logger.error(e2.getMessage(),e2);
			}
		}
	}

	/**
	 * Only after the user confirms: closes the application, hides and disposes this frame, then
	 * shuts down the UI.
	 */
	private void finishButtonActionPerformed(final ActionEvent evt) {
		if (displayOption(Messages.gui_20_wl)) {
			application.close();
			this.setVisible(false);
			dispose();
			shutdownUIApp();
		}
	}


	/**
	 * Starts a new application session before the base class navigates back, so the previous page
	 * starts from fresh state.
	 */
	@Override
	public void backButtonActionPerformed(ActionEvent evt) {
		this.application.newSession();
		super.backButtonActionPerformed(evt);
	}

	/**
	 * Queues an empty task on the event thread; no window is created here.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

    @Override
    public void onWindowOpen() {
    	
    }
    
	/**
	 * Replaces the model with one over the context's current fix tree, then expands every row with
	 * the same growing-row loop; always returns true.
	 */
	private boolean populateJTree() {
        IFixTree fixTree = application.getContext().getFixTree();
		treeInstalledFixesArea.setModel(new LocalFixTreeModel(fixTree));
		
		treeInstalledFixesArea.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		
		for (int i = 0; i < treeInstalledFixesArea.getRowCount(); i++) {
			treeInstalledFixesArea.expandRow(i);
		}
		return true;
	}

    /**
     * Returns an empty list when nothing is selected. For each selected path, it walks every
     * component from root to leaf and keeps entry nodes. Because entries are leaves, each selected
     * entry path adds that entry, and a selected group adds nothing.
     */
    protected ArrayList<IFixNode> getSelectedNodes(){
    	
    	ArrayList<IFixNode> arrNodesRet = new ArrayList<>();
    	
    	TreePath [] arrSelectionPaths = treeInstalledFixesArea.getSelectionPaths();
		if (null == arrSelectionPaths)
			return arrNodesRet;

		int iPathCount;
		TreePath tp;
		for( TreePath treePath : arrSelectionPaths) {
			tp = treePath;
			
			iPathCount = tp.getPathCount();
			
			for(int i =0;i<iPathCount;i++) {
			    	Object node = tp.getPathComponent(i);
			    	if(node instanceof IFixEntryNode) {
			    		arrNodesRet.add((IFixNode) node);
			    	}
			}
		}
		return arrNodesRet;
    }
			
	/**
	 * Stops with the print warning if no entry is selected; otherwise it resolves one readme file
	 * per selected unit.
	 */
	protected void printReadmeFiles() {
		ArrayList<IFixNode> nodes = getSelectedNodes();
		String strFixPrintReadmeNoSelMess = "fix_print_readme_warn.text";
		if (!validateSelectedFixes(nodes, strFixPrintReadmeNoSelMess)) {
			return;
		}
		AppContext context = this.application.getContext();
		List<IInstallableUnit> lstSelectedFixesIusList = getSelectedIus(nodes);
		
		String strFixDisplayName;
		String strVer;
		String strName;
		String empowerFixId;
		File fileReadmeFile;
		
		ArrayList<File> lstReadmeFiles = new ArrayList<File>();
		
		for(IInstallableUnit iu : lstSelectedFixesIusList) {
			strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			strVer = iu.getVersion().toString();
			strName = iu.getId();
			empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			
			// The readme is located from the unit's display name, id, version and empower id
			// within the current context.
			fileReadmeFile =CoreUtil.getReadmeFile(strFixDisplayName, strName, strVer, empowerFixId, context);
			lstReadmeFiles.add(fileReadmeFile);
		}
		
		ConfigSession configSession = context.getConfigSession();
		String strFontPrintReadme = configSession.getFontPrintReadme();
		int iFontSizePrintReadme = configSession.getFontSizePrintReadme();
		// The font is set on PrintReadmes before printing; this order is needed because the font
		// properties are set separately from the print call.
		PrintReadmes.setFontProps(strFontPrintReadme, iFontSizePrintReadme);
		
		
		PrintReadmes.printReadmeFiles(lstReadmeFiles, logger, true);
			
	}


	/**
	 * Does nothing in silent install mode. It then needs at least one selected entry, and a
	 * destination from a directory-only chooser that starts at the readme directory.
	 */
	protected void saveReadmeButtonActionPerformed(ActionEvent evt) {
		boolean silentInstall = application.isSilentInstall();
		if (silentInstall) {
			return;
		}
		ArrayList<IFixNode> nodes = getSelectedNodes();
		String strFixSaveReadmeNoSelMess = "fix_save_readme_warn.text";
		if (!validateSelectedFixes(nodes, strFixSaveReadmeNoSelMess)) {
			return;
		}
		
		String strTargetDirOrZip = CoreUtil.getDollarSagReadmeDir(application);
		String strTitleKey = "Select destination dir or zip file";
		String fileChooserText = CoreUtil.launchFileChooserDialog(strTargetDirOrZip, strTitleKey, strTitleKey, "Select", JFileChooser.DIRECTORIES_ONLY, rootPane);
		strTargetDirOrZip = fileChooserText;
		// A null chooser result means the user cancelled, so nothing is saved.
		if (null == strTargetDirOrZip) {
			return;
		}


		List<IInstallableUnit> lstSelectedFixesIusList = getSelectedIus(nodes);
		// A non-OK status from saving is shown to the user, with its message quoted.
		IStatus stat = CoreUtil.saveReadmes(lstSelectedFixesIusList, strTargetDirOrZip, application.getContext(), logger);
		if (!stat.isOK()) {
			String[] arrstr = { "Could not save readmes :'" + stat.getMessage() + "'" };
			displayDialog(arrstr);
		}
	}


	/**
	 * Keeps only entry nodes and returns their installable units in the same order as the input
	 * list.
	 */
	public List<IInstallableUnit> getSelectedIus( List<IFixNode> nodes) {
		ArrayList<IInstallableUnit> lstSelectedFixesIusList = new ArrayList<>();
		 
		for(IFixNode node : nodes) {
			if(node instanceof IFixEntryNode) {
				IFixEntryNode entr = (IFixEntryNode) node;
				lstSelectedFixesIusList.add(entr.getIU());
				
			}
		}
		return lstSelectedFixesIusList ;
	}
	      
	/**
	 * An empty list shows the message stored under the given resource key and returns false; any
	 * non-empty list passes.
	 */
	public boolean validateSelectedFixes(List<IFixNode> nodes, String strFixNoSelMess) {
		if (nodes.isEmpty()) { 
			displayDialog(new String[] { resourcesMap.getString(strFixNoSelMess, new Object[0]) });
			return false;
		}
		
		return true;
	}
	
	/**
	 * Read-only TreeModel over an IFixTree. Listener registration is ignored, so the JTree is
	 * never told about changes; populateJTree must install a new model for a changed tree to
	 * appear.
	 */
	private static class LocalFixTreeModel implements TreeModel{
		
		private IFixTree fixTree;

		public LocalFixTreeModel(IFixTree fixTree) {
			this.fixTree = fixTree;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
		}

		@Override
		public Object getChild(Object parent, int index) {
			// Each call copies the group's children into a new list, so the index refers to the
			// order returned by getChildren at the time of the call.
			return getChildrenNodes((IFixNode) parent).get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return getChildrenNodes((IFixNode)parent).size();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			// indexOf compares with equals and returns -1 when the child is not under this parent.
			return getChildrenNodes((IFixNode)parent).indexOf(child);
		}

		@Override
		public Object getRoot() {
			return fixTree.getRootNode();
		}

		@Override
		public boolean isLeaf(Object node) {
			// Only entry nodes are leaves; every other node is treated as a group whose children
			// can be asked for.
			return node instanceof IFixEntryNode;
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
		
		/**
		 * The cast means JTree may ask for children only of non-entry nodes; a non-entry node that
		 * is not an IFixGroupNode would cause a ClassCastException.
		 */
		private List<IFixNode>  getChildrenNodes(IFixNode node){
				return new ArrayList<>(((IFixGroupNode) node).getChildren());
		}
	}
}
