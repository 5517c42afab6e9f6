/*
 * Builds the results window shown after a provisioning run. It lays out a banner, a home button
 * and a success tree, and when a failure message exists it adds two failure trees; each tree's
 * TreeModel filters the same fix tree by provision result and by an uninstallable property. The
 * constructor runs initComponents before populateJTree, so the label texts and layout rows are
 * fixed before the models are installed and empty sections are hidden. Clicking the
 * rollback-failure label opens the info log through OpenTextFile, whose process is kept in
 * logFileProcess and destroyed on Close. The home button writes a marker file with the frame
 * geometry and then exits the JVM.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil.ManualPhase;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.eclipse.core.runtime.IStatus;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Results frame; application, logger, the home icons, shutdownUIApp, displayOption and the
 * stored-geometry helpers come from UpdateManagerAbstractClass.
 */
public class FinishPage extends UpdateManagerAbstractClass
{
	private static final long serialVersionUID = 1L;
	private JPanel mainPanel;
	private JPanel postProvisioningPanel;
	private JButton closeButton;
	private JLabel installSuccessLabel;
	private JLabel installFailRollbackLabel;
	private JLabel installFailNoRollbackLabel;
	private JTree installSuccessTree;
	private JTree installFailRollbackTree;
	private JTree installFailNoRollbackTree;
	private JScrollPane installFailRollbackPane;
	private JScrollPane installFailNoRollbackPane;
	/**
	 * Processed tree whose fix tree feeds all three tree models and the check for
	 * post-provisioning instructions.
	 */
	AppResponse.ProcessedTree provResponse;
	/**
	 * Editor process started by OpenTextFile; each new open replaces it after destroying the
	 * previous one, and Close destroys it, so only the newest log viewer is tracked.
	 */
	Process logFileProcess;
	/**
	 * Any exception from building or populating is logged and swallowed, so the frame can appear
	 * half built; an exception in initComponents also skips populateJTree, while toFront runs
	 * either way.
	 */
	public FinishPage(IFixApplication application, AppResponse.ProcessedTree provResponse)
	{
		super(application);
		this.provResponse = provResponse;
		try {
			initComponents();
			// Must follow initComponents because it uses the trees, panes, labels and mainPanel
			// that method creates.
			populateJTree();
		} catch (Exception exFinishPageConstructor) {
			logger.error(exFinishPageConstructor.getMessage(), exFinishPageConstructor);
		}
		toFront();
	}

	/**
	 * Creates every widget, lays them out in one GridBag column, shows the frame, then restores
	 * stored geometry or packs; throws when a resource image cannot be read.
	 */
	private void initComponents() throws Exception
	{
		// Provisional bounds only; the minimum size of 634x721 set below and the stored geometry
		// or pack() decide the final size.
		setBounds(0, 0, 632, 685);

		JLabel bannerLabel = new JLabel();
		// The banner image is read from the classpath resources folder, under a file name supplied
		// by Messages.
		bannerLabel.setIcon(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.bannerLabel_wl))));
		bannerLabel.setBounds(0, 0, bannerLabel.getPreferredSize().width, bannerLabel.getPreferredSize().height);

		JButton homeButton = new JButton(HOME_ICON);
        homeButton.setPreferredSize(new Dimension(44, 40));
        homeButton.setMinimumSize(new Dimension(44, 40));
        
        // Hovering draws a 2px border and swaps to the black icon; leaving restores the icon and
        // stops painting the border without removing it.
        homeButton.addMouseListener(new MouseAdapter() {
		    	 @Override
		    	 public void mouseEntered(MouseEvent mouseEvent) {
		        	 homeButton.setBorderPainted(true);
		        	 homeButton.setBorder(new LineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
		        	 homeButton.setIcon(HOME_ICON_BLACK);
		         }
		    	 @Override
		    	 public void mouseExited(MouseEvent mouseEvent) {
		        	 homeButton.setBorderPainted(false);
		        	 homeButton.setIcon(HOME_ICON);
		         }
		    	 @Override
		    	 public void mousePressed(MouseEvent mouseEvent) {
		    		 // Sequence: create the store directory, create the showLauncher marker
		    		 // (createNewFile returns false if it already exists, and that result is
		    		 // logged), save the frame geometry into it, delete restart_script, show a
		    		 // wait cursor, pause, shut down and exit with status 65.
		    		 Path storeDir = Paths.get(Settings.getSumHomeDir() + "/store");
		    		 File showLauncherFile = new File(storeDir + "/showLauncher");
		    		 try {
						 Files.createDirectories(storeDir);
						 // The logged boolean is only informational; the geometry write below
						 // works on an existing marker too.
						 logger.debug("Created " + showLauncherFile.toString() + " : " + showLauncherFile.createNewFile());
						 GuiUtils.storeSizeAndLocationOfFrame(showLauncherFile, getWidth(), getHeight(), getX(), getY());
						 Path restartScriptPath = Paths.get(Settings.getSumHomeDir(), "restart_script");
						 if(Files.exists(restartScriptPath)) {
							 Files.delete(restartScriptPath);
						 }
						 homeButton.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						 // The one-second pause keeps the wait cursor on screen before the UI
						 // shuts down.
						 TimeUnit.SECONDS.sleep(1);
						 shutdownUIApp();
						 System.exit(Integer.parseInt("65"));
					} catch (IOException | InterruptedException e) {
						logger.warn("Unable to execute actions from Home button", e);
					}
		     	 }
		     });   

		/* Close button */
		closeButton = new JButton();
		closeButton.setName(Messages.CloseButton);
		closeButton.setText(Messages.CloseButton);
		closeButton.setFont(new Font("SansSerif", Font.PLAIN, 12));
		GuiUtils.setButtonSize(closeButton);
		closeButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		closeButton.setBounds(432, 610, closeButton.getPreferredSize().width, closeButton.getPreferredSize().height);
		closeButton.addActionListener(this::closeButtonActionPerformed);
		
		/* Separator */
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setPreferredSize(new Dimension(602, 5));
		// Positions the separator 7 pixels above the close button, at y = 610 - 7 = 603; both
		// components are later re-placed by their panels' layout managers.
		separator.setBounds(10, closeButton.getY()-7, separator.getPreferredSize().width, separator.getPreferredSize().height);

		/* Panel containing all components */
		mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));

		/* Installed Success Fixes Label & Tree */
		installSuccessLabel = new JLabel("Success");

		installSuccessTree = new JTree();
		
		JScrollPane installSuccessPane = new JScrollPane();
		installSuccessPane.setViewportView(installSuccessTree);

		installSuccessPane.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		installSuccessTree.setRootVisible(true);
		installSuccessTree.setVisible(true);
		// Discontiguous selection lets the user pick several fixes in a tree;
		// readmeButtonActionPerformed counts these selections against a maximum.
		installSuccessTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        ProvisionAction provisonAction = application.getContext().getProvisionAction();
        DefaultTreeCellRenderer renderer;
        // Only the success tree gets a phase-aware renderer: INSTALL marks POSTINSTALL entries and
        // UNINSTALL marks POSTUNINSTALL entries, while any other action uses the plain Swing
        // renderer.
        switch (provisonAction) {
            case INSTALL:
                renderer = new ManualPhaseCellRenderer(ManualPhase.POSTINSTALL);
                break;
            case UNINSTALL:
                renderer = new ManualPhaseCellRenderer(ManualPhase.POSTUNINSTALL);
                break;
            default:
                renderer = new DefaultTreeCellRenderer();
                break;
        }
        installSuccessTree.setCellRenderer(renderer);

		/* Failed Fixes (Rollback Success) Label & Tree */
        installFailRollbackLabel = new JLabel("FailRollback");
		
		installFailRollbackTree = new JTree();
		
        installFailRollbackPane = new JScrollPane();
        installFailRollbackPane.setViewportView(installFailRollbackTree);

        installFailRollbackTree.setRootVisible(true);
        installFailRollbackTree.setVisible(true);
        installFailRollbackTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		/* Partially Failed Fixes (Rollback Failed) Label & Tree */
        installFailNoRollbackLabel = new JLabel("FailNoRollback");
		
		installFailNoRollbackTree = new JTree();
		
        installFailNoRollbackPane = new JScrollPane();
        installFailNoRollbackPane.setViewportView(installFailNoRollbackTree);

        installFailNoRollbackTree.setRootVisible(true);
        installFailNoRollbackTree.setVisible(true);
        installFailNoRollbackTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		// Filled by setSuccessFailureLabels; whether failedBuffer ends up empty decides which
		// layout branch is used below.
		StringBuilder successBuffer = new StringBuilder();
		StringBuilder failedBuffer = new StringBuilder();
		StringBuilder noRollbackBuffer = new StringBuilder();

		// Resolves to <sum home>/logs/info/info.log with the platform separator; it is shown in
		// the failure text and opened by the label click.
		String logFileName = Settings.getSumHomeDir() + File.separator + "logs" + File.separator + "info" + File.separator + "info.log";
		
		// Registered a listener on label objects to open files related to those labels.
		installFailRollbackLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {    
				super.mousePressed(evt);
				if (!installFailRollbackTree.isVisible()) {
					return;
				}
				try {
					OpenTextFile otf = new OpenTextFile();
					otf.openFileWithEditor(application.getContext().isWindows(), logFileName);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		});
		
		// Must run before the failedBuffer length check further down, which picks the layout rows.
		setSuccessFailureLabels(successBuffer, failedBuffer, noRollbackBuffer, logFileName);
		installSuccessLabel.setText(successBuffer.toString());

		/* Panel used for Post Provisioning messages and content */
		postProvisioningPanel = new JPanel();
		// Hidden by default and shown only when the fix tree has post-provisioning instructions
		// for this action and the install is not silent; populateJTree later removes the panel if
		// nothing succeeded.
		postProvisioningPanel.setVisible(false);
		if (ManualInstructionsUtil.hasPostProvisioningInstructions(provResponse.getFixTree(), provisonAction) &&
				!application.isSilentInstall()) {
			initPostProvisionComponents();
			postProvisioningPanel.setVisible(true);
		}

		/* Layout of mainPanel */
		GridBagLayout mgrGridBagLayout = new GridBagLayout();
		// Single-column grid. Rows 0 to 4 hold the logo, home button, success label, success pane
		// and post-provisioning panel; the remaining rows depend on whether a failure message
		// exists.
		mainPanel.setLayout(mgrGridBagLayout);

		mainPanel.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));

		JSeparator separator2 = new JSeparator(SwingConstants.VERTICAL);
		separator2.setPreferredSize(new Dimension(200, 0));

		JPanel pnlLogo = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnlLogo.add(bannerLabel);
		pnlLogo.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		pnlLogo.add(separator2);
		
		// Panel with the home button
		JPanel hamburgerPanel = new JPanel(new GridBagLayout());
		hamburgerPanel.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		hamburgerPanel.add(homeButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		mainPanel.add(pnlLogo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(hamburgerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mainPanel.add(installSuccessLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 10, 5), 0, 0));
		// weighty 1.0 makes the pane take spare height; when the failure panes are added with the
		// same weight, the three panes share it equally.
		mainPanel.add(installSuccessPane, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		mainPanel.add(postProvisioningPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		pnlButtons.add(closeButton);

		// failedBuffer is non-empty only for INSTALL_ONLINE, INSTALL_IMAGE and UNINSTALL, so for
		// any other action the failure sections are never added, even if the failure trees have
		// rows.
		if (failedBuffer.length() != 0) {
			mainPanel.add(installFailRollbackLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
			mainPanel.add(installFailRollbackPane, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

			mainPanel.add(installFailNoRollbackLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
			mainPanel.add(installFailNoRollbackPane, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
			
			installFailRollbackLabel.setText(failedBuffer.toString());
			installFailNoRollbackLabel.setText(noRollbackBuffer.toString());
			
			// With failure sections the separator and buttons move down to rows 9 and 10; without
			// them they sit at rows 5 and 6.
			mainPanel.add(separator, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			mainPanel.add(pnlButtons, new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		} else {
			mainPanel.add(separator, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			mainPanel.add(pnlButtons, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		}
		add(mainPanel);

		setVisible(true);

		// Runs after setVisible so the repositioning applies to the realized frame.
		adjustFrameToVisibleLocation();

		/* Finish setup */
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent windowEvent)
			{
				cancelButtonActionPerformed();
			}
		});
		setEnabled(true);
		setTitle(Messages.FrameTitle_wl);
		setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());
		
		// Applied to both the panel and the frame; it is larger than the initial 632x685 bounds,
		// so the frame cannot shrink back to those.
		Dimension minimumSize = new Dimension(634, 721);

		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		
		setMinimumSize(minimumSize);
		setPreferredSize(minimumSize);

		setResizable(true);

		// check whether any previous preferred width/height is there and accordingly set it.
		
		if (!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize()); // sets width and height
		} else {
			pack();
		}
	}

	/**
	 * Builds a coloured message above a Readme button. The phase is read from the context's
	 * resolved tree rather than from provResponse, and the code expects that phase to be non-null.
	 */
	private void initPostProvisionComponents()
	{
		/* Post Provisioning Message */
		Font font = new Font("SansSerif", Font.PLAIN, 12);

		/* Readme Button */
		JButton readmeButton = new JButton();
		readmeButton.setName(Messages.ReadmeButton);
		readmeButton.setText(Messages.ReadmeButton);
		readmeButton.setFont(font);
		readmeButton.addActionListener(this::readmeButtonActionPerformed);

		JLabel postProvMsgLabel = new JLabel();
		postProvMsgLabel.setFont(font);
		
		ProvisionAction provAction = application.getContext().getProvisionAction();
		ManualPhase phase = ManualInstructionsUtil.getPostProvisioningInstruction(application.getContext().getResolvedTree(), provAction);
		// For INSTALL only a POSTINSTALL phase sets text, and for every other action only a
		// POSTUNINSTALL phase does; any other phase leaves the label empty while the button still
		// shows.
		if (provAction.equals(ProvisionAction.INSTALL)) {
			if (phase.equals(ManualPhase.POSTINSTALL)) {
				postProvMsgLabel.setText("<html><font color=\"red\">" + Messages.PostInstallMessage + "</font></html>");
			}
		} else {
			if (phase.equals(ManualPhase.POSTUNINSTALL)) {
				postProvMsgLabel.setText("<html><font color=\"red\">" + Messages.PostUninstallMessage + "</font></html>");
			}
		}
		
		/* Layout of Post Provisioning Panel */
		GroupLayout layout = new GroupLayout(postProvisioningPanel);
		postProvisioningPanel.setLayout(layout);

		// A parallel horizontal group left-aligns both components, and the sequential vertical
		// group stacks the label above the button.
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(postProvMsgLabel)
						.addComponent(readmeButton)
						));

		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addComponent(postProvMsgLabel)
				.addComponent(readmeButton)
				);
	}

	/**
	 * Writes label texts according to the context action. CREATE_IMAGE, CREATE_SCRIPT and REVERT
	 * fill only the success text, so the failure rows are never laid out. The two install actions
	 * wrap all three texts in html, and the rollback text ends with the log path on its own line
	 * after <br />. UNINSTALL leaves its success text unwrapped. Any other action appends only the
	 * trailing newline.
	 */
	private void setSuccessFailureLabels(StringBuilder successBuffer, StringBuilder failedRollbackBuffer, StringBuilder failedNoRollbackBuffer,
										 String logFileName) {
		if (application.getContext().getAction() == AppAction.CREATE_IMAGE) {
			successBuffer.append(Messages.ImageSuccessMessage);
		}
		else if (application.getContext().getAction() == AppAction.CREATE_SCRIPT) {
			successBuffer.append(Messages.ScriptSuccessMessage);
		}
		else if (application.getContext().getAction() == AppAction.REVERT) {
			successBuffer.append(Messages.TimeMachineSuccessMsg);
		}
		else if (application.getContext().getAction() == AppAction.INSTALL_ONLINE ||
				application.getContext().getAction() == AppAction.INSTALL_IMAGE) {
			successBuffer.append("<html>");
			successBuffer.append(Messages.InstallSuccessMessage);
			successBuffer.append("</html>");

			failedRollbackBuffer.append("<html>");
			failedRollbackBuffer.append(Messages.InstallFailMessage);
			failedRollbackBuffer.append(' ');
			failedRollbackBuffer.append(Messages.RollbackSuccessMessage);
			failedRollbackBuffer.append("<br />");
			failedRollbackBuffer.append(Messages.FailLogMessage);
			failedRollbackBuffer.append("<br />");
			failedRollbackBuffer.append(logFileName);
			failedRollbackBuffer.append("<html>");
			
			failedNoRollbackBuffer.append("<html>");
			failedNoRollbackBuffer.append(Messages.InstallPartialMessage);
			failedNoRollbackBuffer.append(' ');
			failedNoRollbackBuffer.append(Messages.GlobalSupportCall_wl);
			failedNoRollbackBuffer.append("<html>");
		} else if(application.getContext().getAction() == AppAction.UNINSTALL) {
			successBuffer.append(Messages.UninstallSuccessMessage);
			failedRollbackBuffer.append("<html>");
			failedRollbackBuffer.append(Messages.UninstallFailMessage);
			failedRollbackBuffer.append("<br />");
			failedRollbackBuffer.append(Messages.FailLogMessage);
			failedRollbackBuffer.append("<br />");
			failedRollbackBuffer.append(logFileName);
			failedRollbackBuffer.append("<html>");
			failedNoRollbackBuffer.append("<html>");
			failedNoRollbackBuffer.append(Messages.UninstallPartialFailMessage);
			failedNoRollbackBuffer.append("<html>");
		}
		// Appended for every action, so successBuffer is never empty after this call.
		successBuffer.append('\n');
	}

	/**
	 * In silent mode no confirmation is asked; otherwise displayOption must return true. Closes
	 * the application, disposes the frame, destroys any log viewer and shuts the UI down; a
	 * failure while destroying the process is logged and shutdown still proceeds.
	 */
	private void closeButtonActionPerformed(ActionEvent evt)
	{
		if (this.application.isSilentInstall() || displayOption(Messages.gui_20_wl)) {
			this.application.close();
			this.setVisible(false);
			this.dispose();
			try {
				if (logFileProcess != null) {
					logFileProcess.destroy();
				}
			} catch (Exception ex) {
				logger.error("Exception while trying to destroy process in closeButtonActionPerformed() ", ex);
			}
			shutdownUIApp();
		}
	}

	/**
	 * Label strings come from ShowDependenciesPage's resource map. For each tree, readmes open
	 * only when its selection count is between 1 and the maximum: with a maximum of 5, three
	 * selected successes open while seven selected rollbacks are skipped silently, and
	 * validateTree is not called because a count is non-zero.
	 */
	private void readmeButtonActionPerformed(ActionEvent evt)
	{
		ResourceMap resourceMap = Application.getInstance(UpdateManagerApplication.class).getContext().getResourceMap(ShowDependenciesPage.class);
		
		int iMaxReadmeToView = getMaxReadmeToView();
		
		int iSelCountInTree = getSelCountInTree(installSuccessTree);
		if(iSelCountInTree<=iMaxReadmeToView && iSelCountInTree>0) {
			showReadmes(resourceMap.getString("lblSuccessInstalledFixReadme"), installSuccessTree, resourceMap);
		}
		
		int iRolCountInTree = getSelCountInTree(installFailRollbackTree);
		if(iRolCountInTree<=iMaxReadmeToView && iRolCountInTree>0) {
			showReadmes(resourceMap.getString("lblFailRollInstalledFixReadme"), installFailRollbackTree, resourceMap);
		}
		
		int iNoRolCountInTree = getSelCountInTree(installFailNoRollbackTree);
		if(iNoRolCountInTree<=iMaxReadmeToView && iNoRolCountInTree>0) {
			showReadmes(resourceMap.getString("lblFailNoRollInstalledFixReadme"), installFailNoRollbackTree, resourceMap);
		}
		
		// Only when nothing is selected in any tree is the no-rollback tree passed to
		// validateTree.
		if(iSelCountInTree==0 && iRolCountInTree ==0 && iNoRolCountInTree == 0) {
			validateTree(installFailNoRollbackTree, resourceMap);
		}
	}

	/**
	 * Installs the three filtered models, expands them fully and hides empty sections. The return
	 * value is always true and the constructor ignores it.
	 */
	private boolean populateJTree()
	{
		IFixTree fixTree = provResponse.getFixTree();

		//Set the fixes under the correct label 
		installSuccessTree.setRootVisible(false);
		installFailRollbackTree.setRootVisible(false);
		installFailNoRollbackTree.setRootVisible(false);
		installSuccessTree.setModel(new PassedFixTreeModel(fixTree));
		installFailRollbackTree.setModel(new FailedRollbackFixTreeModel(fixTree));
		installFailNoRollbackTree.setModel(new FailedNoRollbackFixTreeModel(fixTree));

		// getRowCount is re-read on each pass, so rows added by expanding row i are expanded later
		// in the same loop, and the whole tree ends up open.
		for (int i = 0; i < installSuccessTree.getRowCount(); i++)
		{
			installSuccessTree.expandRow(i);
		}

		for (int i = 0; i < installFailRollbackTree.getRowCount(); i++)
		{
			installFailRollbackTree.expandRow(i);
		}

		for (int i = 0; i < installFailNoRollbackTree.getRowCount(); i++)
		{
			installFailNoRollbackTree.expandRow(i);
		}

		// With no successful fix the label is greyed and the post-provisioning panel is removed,
		// even if initComponents had shown it.
		if (installSuccessTree.getRowCount() <= 0)
		{
			installSuccessTree.setVisible(false);
			installSuccessLabel.setForeground(Color.GRAY);
			mainPanel.remove(postProvisioningPanel);
		}

		// An empty failure section hides its label and pane as well as its tree; the rollback
		// label's click handler checks this visibility.
		if (installFailNoRollbackTree.getRowCount() <= 0)
		{
			installFailNoRollbackTree.setVisible(false);
			installFailNoRollbackLabel.setVisible(false);
			installFailNoRollbackPane.setVisible(false);
		}

		if (installFailRollbackTree.getRowCount() <= 0)
		{
			installFailRollbackTree.setVisible(false);
			installFailRollbackLabel.setVisible(false);
			installFailRollbackPane.setVisible(false);
		}
		return true;
	}

	@Override
	public void onWindowOpen()
	{
		IFixDialog appDialog = application.getContext().getMergedPostProcessedTreeDialog();
		if (appDialog != null)
		{
			GUITextAppDialog dialog = new GUITextAppDialog(this, appDialog);
			String title = null;
			ProvisionAction action = application.getContext().getProvisionAction();
			if (action == ProvisionAction.INSTALL)
			{
				title = "Software AG Update Manager - Post Install Messages";
			}
			else if (action == ProvisionAction.UNINSTALL)
			{
				title = "Software AG Update Manager - Post UnInstall Messages";
			}
			dialog.setText(appDialog.getMessage(), title);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}
		
		// Both calls are queued on the event thread in order, so the frame repaints before Close
		// is clicked; silent mode skips the confirmation in closeButtonActionPerformed.
		if (application.isSilentInstall()) {
			SwingUtilities.invokeLater(this::repaint);
			SwingUtilities.invokeLater(() -> closeButton.doClick());
		}
	}

	/**
	 * Adapts an IFixTree to Swing's TreeModel. Each query rebuilds the filtered child list through
	 * getChildrenNodes, with no caching, and since the subclasses implement the listener methods
	 * as no-ops the tree never receives change events after setModel.
	 */
	private static abstract class LocalFixTreeModel implements TreeModel
	{
		private final IFixTree fixTree;

		public LocalFixTreeModel(IFixTree fixTree)
		{
			this.fixTree = fixTree;
		}

		@Override
		abstract public void addTreeModelListener(TreeModelListener l);

		@Override
		public Object getChild(Object parent, int index)
		{
			// Each call rescans the parent's subtree through the filter, so cost grows with
			// subtree size rather than being constant.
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
			// indexOf compares with equals, so returns -1 for a child the filter excludes.
			return getChildrenNodes((IFixNode) parent).indexOf(child);
		}

		@Override
		public Object getRoot()
		{
			return fixTree.getRootNode();
		}

		@Override
		public boolean isLeaf(Object node)
		{
			// Entry nodes are leaves and every other node is treated as a group; the subclasses
			// cast non-leaf parents to IFixGroupNode.
			return node instanceof IFixEntryNode;
		}

		@Override
		abstract public void removeTreeModelListener(TreeModelListener l);

		@Override
		abstract public void valueForPathChanged(TreePath path, Object newValue);

		/**
		 * Implement this method instead of TreeModel.getChild(Object, int) or TreeModel.getChildCount(Object).
		 */
		protected abstract List<IFixNode> getChildrenNodes(IFixNode parent);
	} // end class: LocalFixTreeModel


	//PassedFixTreeModel
	private static class PassedFixTreeModel extends LocalFixTreeModel
	{
		public PassedFixTreeModel(IFixTree fixTree)
		{
			super(fixTree);
		}

		/**
		 * Keeps an entry whose provision result is OK, and keeps a group when at least one OK
		 * entry exists anywhere below it. For example, a group holding a failed entry and a
		 * subgroup with one OK entry is listed.
		 */
		@Override
		protected List<IFixNode> getChildrenNodes(IFixNode parent)
		{
			List<IFixNode> children = new ArrayList<>();

			for (IFixNode node : ((IFixGroupNode) parent).getChildren())
			{
				if (node instanceof IFixEntryNode)
				{
					IFixEntryNode entryNode = (IFixEntryNode) node;
					if (entryNode.getProvisionResult().isOK())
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
		 * The list acts only as a found flag: recursion stops as soon as it holds one node, so at
		 * most one entry is ever collected.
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
				if (entryNode.getProvisionResult().isOK())
				{
					deepChildren.add(entryNode);
				}
			}
			else
			{
				for (IFixNode child : ((IFixGroupNode) node).getChildren())
				{
					getRecursiveChildrenNodes(child, deepChildren);
				}
			}
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}
	} // end class: PassedFixTreeModel


	//FailedRollbackFixTreeModel
	private static class FailedRollbackFixTreeModel extends LocalFixTreeModel
	{
		public FailedRollbackFixTreeModel(IFixTree fixTree)
		{
			super(fixTree);
		}

		/**
		 * Keeps failed entries unless their uninstallable value is "true". The uninstallable
		 * property is read first and notUninstallable only when that is null; for
		 * uninstallable="false" with notUninstallable="true", the value "false" is used and the
		 * entry is listed here.
		 */
		@Override
		protected List<IFixNode> getChildrenNodes(IFixNode parent)
		{
			List<IFixNode> children = new ArrayList<>();

			for (IFixNode node : ((IFixGroupNode) parent).getChildren())
			{
				if (node instanceof IFixEntryNode)
				{
					IFixEntryNode entryNode = (IFixEntryNode) node;
					IStatus stat = entryNode.getProvisionResult();
					if (!stat.isOK())
					{
						String notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.uninstallable");
						if (notUninstallable == null) {
							notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.notUninstallable");
						}
						if (notUninstallable != null && notUninstallable.equals("true")) {
							continue;
						}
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

		private void getRecursiveChildrenNodes(IFixNode node, List<IFixNode> deepChildren)
		{
			if (!deepChildren.isEmpty())
			{
				return;
			}

			if (node instanceof IFixEntryNode)
			{
				IFixEntryNode entryNode = (IFixEntryNode) node;
				IStatus stat = entryNode.getProvisionResult();
				if (!stat.isOK())
				{
					String notUninstallabe = entryNode.getIU().getProperty("com.zallador.wm.fix.uninstallable");
					if (notUninstallabe == null) {
						notUninstallabe = entryNode.getIU().getProperty("com.zallador.wm.fix.notUninstallable");
					}
					// Equivalent to the value not being "true", the exact complement of the check
					// in FailedNoRollbackFixTreeModel.
					if (notUninstallabe == null || (notUninstallabe != null && !notUninstallabe.equals("true"))) {
						deepChildren.add(entryNode);
					}
				}
			}
			else
			{
				for (IFixNode child : ((IFixGroupNode) node).getChildren())
				{
					getRecursiveChildrenNodes(child, deepChildren);
				}
			}
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}
	} // end class: FailedRollbackFixTreeModel


	//FailedNoRollbackFixTreeModel
	private static class FailedNoRollbackFixTreeModel extends LocalFixTreeModel
	{
		public FailedNoRollbackFixTreeModel(IFixTree fixTree)
		{
			super(fixTree);
		}

		/**
		 * Keeps failed entries whose uninstallable value is "true", the complement of the rollback
		 * filter, so each failed entry appears in exactly one failure tree; a group can still
		 * appear in several trees.
		 */
		@Override
		protected List<IFixNode> getChildrenNodes(IFixNode parent)
		{
			List<IFixNode> children = new ArrayList<>();

			for (IFixNode node : ((IFixGroupNode) parent).getChildren())
			{
				if (node instanceof IFixEntryNode)
				{
					IFixEntryNode entryNode = (IFixEntryNode) node;
					IStatus stat = entryNode.getProvisionResult();
					if (!stat.isOK())
					{
						String notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.uninstallable");
						if (notUninstallable == null) {
							notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.notUninstallable");
						}
						if (notUninstallable != null && notUninstallable.equals("true")) {
							children.add(node);
						}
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
		 * Same early-exit search as in the other models, using this model's "true" rule.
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
				IStatus stat = entryNode.getProvisionResult();
				if (!stat.isOK())
				{
					String notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.uninstallable");
					if (notUninstallable == null) {
						notUninstallable = entryNode.getIU().getProperty("com.zallador.wm.fix.notUninstallable");
					}
					
					if (notUninstallable != null && notUninstallable.equals("true")) {
						deepChildren.add(entryNode);
					}
				}
			}
			else
			{
				for (IFixNode child : ((IFixGroupNode) node).getChildren())
				{
					getRecursiveChildrenNodes(child, deepChildren);
				}
			}
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}
	} // end class: FailedNoRollbackFixTreeModel
	
	/**
	 * Inner class so it can set the outer frame's logFileProcess and use its logger.
	 */
	private class OpenTextFile {
		/**
		 * Windows always gets notepad.exe. Elsewhere gnome-terminal, konsole and xterm are tried
		 * in that order through `which`, and the first accepted one is returned as its standard
		 * output lines joined without separators.
		 */
		public StringBuilder getEditor(boolean isWindows) {
			StringBuilder editor = null;
			if (isWindows) {
				editor = new StringBuilder();
				editor.append("notepad.exe");
			} else {
				// Search for an installed terminal to open the file in.
				String line = null;
				BufferedReader stdInput = null;
				BufferedReader stdError = null;
				String[] editors = {"gnome-terminal", "konsole", "xterm"};
				for(String editorName: editors) {
					editor = new StringBuilder();
					Process process = null;
					try {
						// Passing an argument array runs `which` directly, without a shell.
						process = Runtime.getRuntime().exec(new String[] { "which", editorName });
						stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
						stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
						// A single line on standard error is enough to reject the candidate.
						if ((line = stdError.readLine()) != null) {
							// If there is any error stream then this editor is not installed.
							editor = null;
						}
						if (editor == null) {
							continue;
						}
						while ((line = stdInput.readLine()) != null) {
							editor.append(line);
						}
						if (editor.toString().contains("which")) {
							// Some lines carry the phrase "which". If that is the case then also this editor is not installed.
							editor = null;
							continue;
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
						continue;
					} finally {
						try {
							if (stdInput != null) {
								stdInput.close();
							}
							if (stdError != null) {
								stdError.close();
							}
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						}
					}
					//If we are reached here, then the found editor is fine.
					//So there is no need of further editors.
					return editor;
				}
			}
			return editor;
		}
		public void openFileWithEditor(boolean isWindows, String fileName) throws Exception {
			StringBuilder editor = getEditor(isWindows);
			if (editor == null) {
				throw new Exception("Could not find editor.");
			}
			ProcessBuilder processBuilder = null;
			// On Linux the found terminal runs vi on the file.
			// On Windows notepad opens the file.
			// Building the process using processBuilder
			try {
				if(isWindows) {
					processBuilder = new ProcessBuilder(editor.toString(), fileName);
				} else {
					processBuilder = new ProcessBuilder(editor.toString(), "-e", "vi " + fileName + " | less");
				}
				// If there is existing file process then have to destroy it.
				if (logFileProcess != null) {
					logFileProcess.destroy();
				}
				logFileProcess = processBuilder.start();
			} catch(Exception e) {
					logger.error(e.getMessage(), e);
			}
		}
	}
}
