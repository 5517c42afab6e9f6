/*
 * Shows the create-image page of a Swing install wizard, where the user picks one of three image
 * sources: an installation directory, an inventory file, or all licensed content. initComponents
 * builds and lays out the controls and restores the last choice from the "createEmpowerImage" and
 * "installDir" user inputs. vallidateInputs writes the choice back to those same inputs. The three
 * radio handlers keep the enabled state of the fields in step with the selection. When Next is
 * pressed, the page runs the application in background passes, handles self-update, directory
 * locks and empty fix trees, and then moves to the next frame.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IUserInput;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class CreateImagePanel extends AbstractInstallDirPanel {

	private static final String ACTION = "action";	
	private static final long serialVersionUID = 4279464892719454677L;

	private JRadioButton installDirRadioButton;
	private JLabel installDirLabel;
	private JButton installDirBrowseButton;

	private JRadioButton inventoryFileRadioButton;
	private JLabel inventoryFileLabel;
	private JTextField inventoryFileTextField;
	private JButton inventoryFileBrowseButton;

	private JRadioButton allLicensedRadioButton;
	private JLabel allLicensedLabel;

	private JButton cancelButton;

	public CreateImagePanel(IFixApplication application) {
		super(application);
	}

	/**
	 * Method to render the UI.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void initComponents() throws Exception {

		// Change the resizable property to true.
		setResizable(true);

		// The install directory lock is released whenever this page is built, so coming back to
		// the page never leaves a lock held from an earlier pass.
		CoreUtil.releaseInstallDirLock();

		setBounds((int) GuiUtils.createAppropriateLocationOfMainFrame(application).getX(),
				(int) GuiUtils.createAppropriateLocationOfMainFrame(application).getY(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getWidth(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getHeight());

		JButton homeButton = createHomeButton();

		// This button starts out selected. The stored option read further down can move the
		// selection to another button.
		installDirRadioButton = new JRadioButton();
		installDirRadioButton.setActionCommand(Messages.InstalledProductImage);
		installDirRadioButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		installDirRadioButton.setSelected(true);

		installDirLabel = createInstallDirLabel();
		installDirTextField = createInstallDirTextField();
		installDirBrowseButton = createInstallDirBrowseButton();

		inventoryFileRadioButton = new JRadioButton();
		inventoryFileRadioButton.setActionCommand(Messages.InventoryImage);
		inventoryFileRadioButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));

		inventoryFileLabel = new JLabel();
		inventoryFileLabel.setText("Inventory file:");
		inventoryFileLabel.setFont(new java.awt.Font(Messages.FontName, 0, 12));

		inventoryFileTextField = new JTextField(35);
		inventoryFileTextField.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		inventoryFileTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DISABLED_COLOR, 1));
		// The inventory field and its browse button start out disabled, because the install
		// directory option is the default. inventoryFileButtonAction turns them on.
		inventoryFileTextField.setEnabled(false);

		inventoryFileBrowseButton = new JButton();
		inventoryFileBrowseButton.setText(Messages.BrowseButton);
		inventoryFileBrowseButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		inventoryFileBrowseButton.setEnabled(false);
		GuiUtils.setButtonSize(inventoryFileBrowseButton);
		inventoryFileBrowseButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));

		inventoryFileBrowseButton.addActionListener(this::inventoryFileBrowseButtonActionPerformed);

	// This field sits alone in customDiagPanel below the radio options. It is created enabled and
	// does not depend on which image option is chosen.
	textCustomDiagnoserCode = new JTextField(35);
	textCustomDiagnoserCode.setName(Messages.txtCustomCodeRef);
	textCustomDiagnoserCode.setFont(new java.awt.Font(Messages.FontName, 0, 12));
	textCustomDiagnoserCode.setEnabled(true);
	textCustomDiagnoserCode.setUI(new DeliteTextFieldUI());
		allLicensedLabel = new JLabel();
		allLicensedLabel.setText("All licensed");
		allLicensedLabel.setFont(new java.awt.Font(Messages.FontName, 0, 12));

		allLicensedRadioButton = new JRadioButton();
		allLicensedRadioButton.setActionCommand(Messages.EmpowerImage);
		allLicensedRadioButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));

		// Putting the three buttons in one group makes them mutually exclusive, so vallidateInputs
		// can check them in turn and know that only one is selected.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(allLicensedRadioButton);
		buttonGroup.add(installDirRadioButton);
		buttonGroup.add(inventoryFileRadioButton);

		nextButton = createNextButton();
		// The x offset is the next button's current x plus its preferred width plus 7. For
		// example, a next button at x 0 with a preferred width of 80 gives 87.
		cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, false);

		// The listener dispatches on the action command, not on the button object, and it does not
		// check whether the event is a select or a deselect. Each handler sets the state of every
		// field, so whichever handler runs last decides what the page shows.
		ItemListener listener = new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				JRadioButton button = (JRadioButton) arg0.getSource();
				if (button.getActionCommand().equals(Messages.InstalledProductImage)) {
					installDirButtonAction();
				} else if (button.getActionCommand().equals(Messages.EmpowerImage)) {
					allLicensedButtonAction();
				} else if (button.getActionCommand().equals(Messages.InventoryImage)) {
					inventoryFileButtonAction();
				}
			}
		};

		installDirRadioButton.addItemListener(listener);
		allLicensedRadioButton.addItemListener(listener);
		inventoryFileRadioButton.addItemListener(listener);

		// check if SUM is restart after self update
		application.checkIfSUMIsRestartAfterSelfUpdate();
		String installDir = application.getUserInput("installDir").getValue();

		if ("installDir" != null && !"installDir".isEmpty()) {

			// The stored codes mirror vallidateInputs: "C" selects the inventory file and fills
			// its field, Y selects all licensed, and N selects the install directory and fills
			// that field. Any other value leaves the default selection as it is.
			String createImageOption = application.getUserInput("createEmpowerImage").getValue();

			if ("C".equals(createImageOption)) {
				inventoryFileRadioButton.setSelected(true);
				inventoryFileTextField.setText(installDir);
			} else if (Y.equals(createImageOption)) {
				allLicensedRadioButton.setSelected(true);
			} else if (N.equals(createImageOption)) {
				installDirRadioButton.setSelected(true);
				installDirTextField.setText(installDir);
			}
		}

		JLabel actionLabel = createActionLabel(application.getAppArgs().getArgValue(ACTION));

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());

		((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
		GridBagLayout mgrGridBagLayout = new GridBagLayout();
		mainPanel.setLayout(mgrGridBagLayout);

		MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, homeButton, null);

		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

		JPanel customDiagPanel = new JPanel(new GridBagLayout());

		// A gridwidth of 0 (REMAINDER) makes this label and the section labels span the whole row.
		// Rows 3 and 5 place radio button, text field and browse button side by side.
		pnlComponents.add(actionLabel, new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 20, 5), 0, 0));

		pnlComponents.add(installDirLabel, new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(15, 30, 0, 5), 0, 0));
		pnlComponents.add(installDirRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirTextField, new GridBagConstraints(GridBagConstraints.RELATIVE, 3,
				GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirBrowseButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 3,
				GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(inventoryFileLabel, new GridBagConstraints(0, 4, 0, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(30, 30, 0, 5), 0, 0));
		pnlComponents.add(inventoryFileRadioButton, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(inventoryFileTextField, new GridBagConstraints(GridBagConstraints.RELATIVE, 5,
				GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(inventoryFileBrowseButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 5,
				GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(allLicensedRadioButton, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(30, 5, 0, 5), 0, 0));
		pnlComponents.add(allLicensedLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 6, 0, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(30, 5, 0, 5), 0, 0));

		JLabel customerDiagnoserCodeLabel = new JLabel();
		customerDiagnoserCodeLabel.setText(Messages.Customdiagnoserkey);
		customerDiagnoserCodeLabel.setFont(new java.awt.Font(Messages.FontName, 0, 12));

		Canvas tempCanvas = new Canvas();

		customDiagPanel.add(customerDiagnoserCodeLabel, new GridBagConstraints(0,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 10, 290), 0, 0));
		customDiagPanel.add(textCustomDiagnoserCode,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(0, 30, 0, 5), 0, 0));

		// The empty canvas takes all vertical weight in this panel, which pushes the label and
		// field above it to the top.
		customDiagPanel.add(tempCanvas,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 5), 0, 0));

		mainPanel.add(pnlComponents,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(20, 0, 0, 0), 0, 0));

		mainPanel.add(customDiagPanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 65), 0, 0));

		Image iconImage = ImageIO.read(
				FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl));
		setIconImage((new ImageIcon(iconImage).getImage()));

		// The same 682 by 685 size is used as both minimum and preferred size, for the content
		// pane and for the frame.
		final Dimension minimumSize = new Dimension(682, 685);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		setMinimumSize(minimumSize);
		setPreferredSize(minimumSize);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		CoreUtil.logVitals(logger, Activator.class);

		// A saved non-default location and size, when there is one, overrides the size computed
		// above.
		if (!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize());
		}

		setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		setVisible(true);

	}

	/**
	 * If the typed path does not exist, the chooser opens at its parent instead. For example, a
	 * missing "/opt/app/inv.xml" opens at "/opt/app". An empty field gives a null parent. A null
	 * result from the chooser, such as after a cancel, leaves the field unchanged.
	 */
	private void inventoryFileBrowseButtonActionPerformed(ActionEvent event) {
		String fieldText = inventoryFileTextField.getText();
		File fieldFile = new File(fieldText);
		if (!fieldFile.exists())
			fieldText = fieldFile.getParent();
		String fileChooserText = launchFileChooser(fieldText, SELECT_INSTALLATION_DIRECTORY,
												   SELECT_INSTALLATION_DIRECTORY, SELECT, 0);
		if (fileChooserText != null)
			inventoryFileTextField.setText(fileChooserText);
	}

	@Override
	protected void nextButtonActionPerformed() {

		// The current thread is recorded before any worker is launched. When this handler runs as
		// a Swing event, that thread is the event dispatch thread.
		UpdateManagerApplication.setSwingDispatchThread(Thread.currentThread());

		// If validation fails or throws, the method returns before the dialog listener is
		// registered and before the next button is disabled.
		try {

			// Validate the user input.
			if (!vallidateInputs() == true)
				return;

		} catch (Exception e) {
			logger.error("Exiting Update Manager...", e);
			return;
		}

		// Any dialog the application raises while the worker runs is routed to openAppDialog,
		// which gives the answer back to the application.
		application.registerDialogListener(new IFixDialogListener() {
			public IFixDialog.Response onDialog(IFixDialog dialog) {
				return openAppDialog(dialog);
			}
		});

		// The next button is disabled during the worker passes. The finally block re-enables it on
		// every exit path, including the early returns below.
		try {
			nextButton.setEnabled(false);
			AppResponseWrapper responseWrapper;
			AppResponse response = null;

			logger.debug(Messages.ExecuteWorker);

			// get response, use it if there's an error
			responseWrapper = launchSwingWorker(AppOperationType.FIRST_PASS);
			response = responseWrapper.getResponse();

			if (response == null)
				return;

			// This exception comes from the first-pass response. If a second or third pass
			// replaces response below, this variable still holds the first-pass exception.
			Throwable exception = response.getStatus().getException();

			// The user is asked about an update only when the first pass succeeded, an update is
			// available and it is not silent. Yes runs SECOND_PASS, no runs THIRD_PASS, and either
			// result replaces the response.
			if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpadteCheck
				&& ((AppResponse.SelfUpadteCheck) response).isSelfupdateAvailable()
				&& !(((AppResponse.SelfUpadteCheck) response).isSilentSelfUpdate())) {

				boolean responseYes = displayOption(Messages.NewVersionAvailableText);

				if (responseYes == true) {
					responseWrapper = launchSwingWorker(AppOperationType.SECOND_PASS);
					response = responseWrapper.getResponse();
				} else {
					responseWrapper = launchSwingWorker(AppOperationType.THIRD_PASS);
					response = responseWrapper.getResponse();
				}
			}

			// A successful self-update response closes the UI at once, skipping every check below.
			if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpdate) {
				shutdownUIApp();
				return;
			}

			// Check if the selected install directory is already in use
			AppContext contxt = application.getContext();

			String installDir = installDirTextField.getText();
			// The in-use check runs only for the install directory option, with the field enabled
			// and not empty. The inventory and all-licensed choices skip it.
			if (installDirRadioButton.isSelected() && installDirTextField.isEnabled()
				&& !(installDir == null || installDir.equals(""))) {

				CoreUtil.releaseInstallDirLock();

				if (CoreUtil.isInstallDirAlreadyInUse(logger, installDir)) {

					String strMess = NLS.bind(Messages.InstallDirInUse, new Object[] { installDir });
					logger.error(strMess);
					if (contxt.isSilentInstall()) {
						// Silent runs record detailed error code 110, and interactive runs show
						// the message instead. Both paths turn off restart and close the UI.
						CoreUtil.markDetailedError(null, /* Code */110);
					}
					if (!application.getContext().isSilentInstall()) {
						showMessage(strMess);
					}
					application.setRestart(false);

					shutdownUIApp();
					return;
				}
			}

			AppAction action = contxt.getAction();
			if (response.getStatus().isOK() && response instanceof AppResponse.Tree) {
				IFixTree fixTree = contxt.getFixTree();
				// An empty fix tree yields a message chosen by action. The dialog branches do not
				// return, so control continues to the status check and can still reach
				// showNextFrame. Only a silent run with an install or view-available action shuts
				// down here.
				if (fixTree.getRootNode().getChildren().isEmpty()) {
					if (action == AppAction.VIEW_INSTALLED || action == AppAction.UNINSTALL) {
						String[] fixMessage = { Messages.FixNotInstalled };
						displayDialog(fixMessage); 
					} else if (action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE
							   || action == AppAction.INSTALL_SCRIPT || action == AppAction.VIEW_AVAILABLE_FIXES) {
						if (application.isSilentInstall()) {
							logger.console(Messages.FixUnavailableError);
							shutdownUIApp();
							return;
						} else {
							String[] fixMessage = { Messages.FixUnavailableError };
							displayDialog(fixMessage);
						}
					} else if (action == AppAction.UNINSTALL) {
				   		application.newSession();
				   		return;
					}
				}
			}

			IStatus status = response.getStatus();
			// In a silent run, only status code 0 logs, prints and shuts down, and code 1 shows a
			// dialog. Any other code shows nothing. Every failed status returns before
			// showNextFrame.
			if (!status.isOK()) {
				if(exception != null) {
					logger.err(getClass(), exception.getMessage(), exception);
				}
				if (contxt.isSilentInstall()) {
					if (status.getCode() == 0) {
						String strMess = status.getMessage();
						logger.err(getClass(), strMess);
						logger.console("Error: " + strMess);
						shutdownUIApp();

					} else if (status.getCode() == 1) {
						String[] fixMessage = { status.getMessage() };
						displayDialog(fixMessage);
					}
				} else {
					String[] fixMessage = { status.getMessage() };
					displayDialog(fixMessage);
				}
				return;
			}

			showNextFrame();

		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage(), ex);
		} finally {
			try {
				nextButton.setEnabled(true);
			} catch (Exception e) {
				logger.error("Exception while trying to enable next button ." , e);
			}
		}
	}    

	/**
	 * Method used to validate the user input.
	 * 
	 * @return true or false
	 */
	private boolean vallidateInputs() {

		// The action value is normalised first. Silent runs trim the stored user input, and
		// interactive runs copy it from the command-line argument of the same name. A null stored
		// value throws here, and nextButtonActionPerformed catches that and returns.
		AppContext applicationContext = application.getContext();

		if (applicationContext.isSilentInstall()) {
			IUserInput objUserInput = application.getUserInput(ACTION);
			String strAction = objUserInput.getValue();
			strAction = strAction.trim();
			application.getUserInput(ACTION).setValue(strAction);
		} else {
			String actionName = application.getAppArgs().getArgValue(ACTION);
			application.getUserInput(ACTION).setValue(actionName);
		}

		String strInstallDir = "";
		// The radio choice is stored as Y, "C" or N together with the inventory-file flag, and
		// initComponents reads these codes back. installDir gets the text of the active field, or
		// an empty string for all licensed, so no stale path carries over.
		if (allLicensedRadioButton.isSelected()) {
			application.getUserInput("createEmpowerImage").setValue(Y);
			applicationContext.useInventoryFile(false);
		} else if (inventoryFileRadioButton.isSelected()) {
			application.getUserInput("createEmpowerImage").setValue("C");
			applicationContext.useInventoryFile(true);
			strInstallDir = inventoryFileTextField.getText();
		} else {
			application.getUserInput("createEmpowerImage").setValue(N);
			applicationContext.useInventoryFile(false);
			strInstallDir = installDirTextField.getText();
		}
		application.getUserInput("installDir").setValue(strInstallDir);

		// The shared base validation runs only after the user inputs above are filled in, so it
		// checks the values just stored.
		return super.validateInputs();
		

	}

	/**
	 * Enables the install directory field and browse button. Disables and clears the inventory
	 * field so its old path is not stored. The labels stay enabled in every mode.
	 */
	private void installDirButtonAction() {
		installDirTextField.setEnabled(true);
		installDirTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		installDirBrowseButton.setEnabled(true);
		installDirLabel.setEnabled(true);
		inventoryFileTextField.setEnabled(false);
		inventoryFileTextField.setText("");
		inventoryFileTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DISABLED_COLOR, 1));
		inventoryFileBrowseButton.setEnabled(false);
		inventoryFileLabel.setEnabled(true);
		allLicensedLabel.setEnabled(true);
	}

	/**
	 * Disables and clears both path fields, because the all-licensed choice stores no directory.
	 */
	private void allLicensedButtonAction() {
		allLicensedLabel.setEnabled(true);
		installDirTextField.setEnabled(false);
		installDirTextField.setText("");
		installDirTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DISABLED_COLOR, 1));
		installDirBrowseButton.setEnabled(false);
		installDirLabel.setEnabled(true);
		inventoryFileTextField.setEnabled(false);
		inventoryFileTextField.setText("");
		inventoryFileTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DISABLED_COLOR, 1));
		inventoryFileBrowseButton.setEnabled(false);
		inventoryFileLabel.setEnabled(true);
	}

	/**
	 * The inverse of installDirButtonAction: it enables the inventory field and browse button, and
	 * disables and clears the install directory field.
	 */
	private void inventoryFileButtonAction() {
		inventoryFileTextField.setEnabled(true);
		inventoryFileTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		inventoryFileBrowseButton.setEnabled(true);
		inventoryFileLabel.setEnabled(true);
		allLicensedLabel.setEnabled(true);
		installDirTextField.setEnabled(false);
		installDirTextField.setText("");
		installDirTextField.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DISABLED_COLOR, 1));
		installDirBrowseButton.setEnabled(false);
		installDirLabel.setEnabled(true);
	}
}
