/*
 * Builds the landing window and turns its inputs into the next step. initComponents fills the
 * fields from the user inputs and lays them out; actionSelected then enables only the fields the
 * chosen action uses. On Next, an interactive run writes the fields back into the user inputs and
 * the action into the app arguments, while a silent run reads the action from its user input
 * instead. Actions with a window of their own switch to it at once. The others pass validation and
 * run the first pass in a SwingWorker, possibly a self-update pass, then the install directory
 * lock check and the empty tree check before the next frame.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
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

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Landing window: the action, the installation directory, the image file and the fix server
 * credentials. Next opens the action's own window, or logs in, fetches the fix tree and shows it.
 */
public class InstallDirPanel extends AbstractInstallDirPanel {

	/**
	 * Shared key of the action in the app arguments, which preset the combo box, and in the user
	 * inputs.
	 */
	private static final String ACTION = "action";
	private static final long serialVersionUID = 4279464892719454677L;

	private JComboBox<String> actionComboBox;
	private JTextField imageFileTextField;
	private JButton imageFileBrowseButton;
	private JCheckBox scriptCheckBox;
	private JTextField scriptFileTextField;
	private JButton scriptFileBrowseButton;
	private JTextField empowerUserTextField;
	private JPasswordField empowerPasswordField;

	public InstallDirPanel(IFixApplication application) {
		super(application);
	}

	/**
	 * Method to render the UI.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void initComponents() throws Exception {

		setResizable(true);

		// Released again in Next just before the directory is checked, so this page itself does
		// not hold the lock.
		CoreUtil.releaseInstallDirLock();

		// Takes the location and size the launcher stored, else a frame centred on screen. For
		// example, an 800 by 700 frame on a 1920 by 1080 screen lands at 560, 190.
		setBounds((int) GuiUtils.createAppropriateLocationOfMainFrame(application).getX(),
				(int) GuiUtils.createAppropriateLocationOfMainFrame(application).getY(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getWidth(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getHeight());

		JButton homeButton = createHomeButton();

		// check if SUM is restart after self update
		application.checkIfSUMIsRestartAfterSelfUpdate();

		JLabel actionLabel = createActionLabel(Messages.UserOptionLabel);
		actionComboBox = new JComboBox<>(AppAction.getAllActionNames(application.getContext()));
		actionComboBox.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		// A name that is not in the list leaves the first entry selected, as the combo box ignores
		// unknown items.
		String actionName = application.getAppArgs().getArgValue(ACTION);
		if (actionName != null) {
			actionComboBox.setSelectedItem(actionName);
		}
		// Added after the preset, so setting the selection does not run actionSelected before the
		// other fields exist.
		actionComboBox.addActionListener(e -> actionSelected());

		JLabel installDirLabel = createInstallDirLabel();
		installDirTextField = createInstallDirTextField();
		JButton installDirBrowseButton = createInstallDirBrowseButton();

		JLabel imageFileLabel = createInstallDirLabel(Messages.ImageFileNameLabel);
		imageFileTextField = createInstallDirTextField();
		imageFileBrowseButton = new JButton();
		imageFileBrowseButton.setText(Messages.BrowseButton);
		imageFileBrowseButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		GuiUtils.setButtonSize(imageFileBrowseButton);
		imageFileBrowseButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		imageFileBrowseButton.addActionListener(e -> browseButtonActionPerformed(imageFileTextField,
				UserInputUtils.SELECT_IMAGE_FILE, JFileChooser.FILES_ONLY));

		scriptCheckBox = new JCheckBox(Messages.ScriptCreate);
		scriptCheckBox.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		// Ticking or clearing the box reruns actionSelected, which enables the script file field
		// and its button only while the box is ticked.
		scriptCheckBox.addActionListener(e -> actionSelected());
		JLabel scriptFileLabel = createInstallDirLabel(Messages.ScriptFileNameLabel);
		scriptFileTextField = createInstallDirTextField();
		scriptFileBrowseButton = new JButton();
		scriptFileBrowseButton.setText(Messages.BrowseButton);
		scriptFileBrowseButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		GuiUtils.setButtonSize(scriptFileBrowseButton);
		scriptFileBrowseButton.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		scriptFileBrowseButton.addActionListener(e -> browseButtonActionPerformed(scriptFileTextField,
				SELECT_SCRIPT_FILE, JFileChooser.FILES_ONLY));

		JLabel empowerUserLabel = createInstallDirLabel(Messages.EmpowerUserNameLabel);
		empowerUserTextField = createInstallDirTextField();
		JLabel empowerPasswordLabel = createInstallDirLabel(Messages.EmpowerPasswordLabel);
		empowerPasswordField = new JPasswordField(35);
		empowerPasswordField.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		empowerPasswordField.setUI(new DelitePasswordFieldUI());

		textCustomDiagnoserCode = new JTextField(35);
		textCustomDiagnoserCode.setName(Messages.txtCustomCodeRef);
		textCustomDiagnoserCode.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		textCustomDiagnoserCode.setUI(new DeliteTextFieldUI());
		JLabel customerDiagnoserCodeLabel = createInstallDirLabel(Messages.Customdiagnoserkey);

		nextButton = createNextButton();
		// The cancel button is placed 7 pixels to the right of the next button's preferred width.
		JButton cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, false);

		// The fields start with the values given on the command line or in the script.
		setTextIfAny(installDirTextField, application.getUserInput("installDir").getValue());
		setTextIfAny(imageFileTextField, application.getUserInput("imageFile").getValue());
		// Ticked only when the script confirm input equals Y, ignoring case; any other value or
		// null leaves it clear.
		scriptCheckBox.setSelected(Y.equalsIgnoreCase(application.getUserInput("scriptConfirm").getValue()));
		setTextIfAny(scriptFileTextField, application.getUserInput("scriptFile").getValue());
		setTextIfAny(empowerUserTextField, application.getUserInput("empowerUser").getValue());
		setTextIfAny(empowerPasswordField, application.getUserInput("empowerPwd").getValue());
		// A key already in the context wins over the diagnoserKey user input.
		String spKey = application.getContext().getSPKey() != null ? application.getContext().getSPKey()
				: application.getUserInput("diagnoserKey").getValue();
		setTextIfAny(textCustomDiagnoserCode, spKey);

		Container mainPanel = getContentPane();
		((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
		mainPanel.setLayout(new GridBagLayout());

		MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, homeButton, null);

		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Each label row spans both columns. A field and its browse button share a row, because
		// row only advances on the button.
		int row = 0;
		pnlComponents.add(actionLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		pnlComponents.add(actionComboBox, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(installDirLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(20, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirTextField, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirBrowseButton, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(imageFileLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(imageFileTextField, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(imageFileBrowseButton, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(scriptCheckBox, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(scriptFileLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(scriptFileTextField, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(scriptFileBrowseButton, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(empowerUserLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(empowerUserTextField, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(empowerPasswordLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(empowerPasswordField, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		pnlComponents.add(customerDiagnoserCodeLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(textCustomDiagnoserCode, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		// Takes up the spare height so the inputs stay at the top.
		pnlComponents.add(new Canvas(), new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Placed in row 1 of the content pane, under what initMainFrame laid out, taking all spare
		// space.
		mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(50, 20, 0, 20), 0, 0));

		Image iconImage = ImageIO.read(
				FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl));
		setIconImage((new ImageIcon(iconImage).getImage()));

		final Dimension minimumSize = new Dimension(682, 685);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		setMinimumSize(minimumSize);
		setPreferredSize(minimumSize);

		CoreUtil.logVitals(logger, Activator.class);

		// Stored bounds, when present, override those set at the start of the method.
		if (!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize());
		}

		// Called once all fields exist, so their enabled state matches the preset action from the
		// start.
		actionSelected();

		setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
	}

	private static void setTextIfAny(JTextField field, String value) {
		// A null or empty value keeps the field as it is. The password field also passes, since it
		// is a JTextField.
		if (value != null && !value.isEmpty()) {
			field.setText(value);
		}
	}

	/**
	 * The image file is an input of the image actions, the credentials of the actions that go to
	 * the fix server, the script of the install and uninstall actions.
	 */
	private void actionSelected() {
		AppAction action = getSelectedAction();
		boolean script = action == AppAction.INSTALL_IMAGE || action == AppAction.INSTALL_ONLINE
				|| action == AppAction.UNINSTALL;
		// For UNINSTALL with the script box ticked, the box and script fields are enabled while
		// the image and credential fields are off. For an action not named here, or null, all of
		// them are off. The diagnoser key field is never changed here.
		scriptCheckBox.setEnabled(script);
		scriptFileTextField.setEnabled(script && scriptCheckBox.isSelected());
		scriptFileBrowseButton.setEnabled(script && scriptCheckBox.isSelected());
		boolean image = action == AppAction.INSTALL_IMAGE || action == AppAction.CREATE_IMAGE;
		boolean online = action == AppAction.INSTALL_ONLINE || action == AppAction.CREATE_IMAGE
				|| action == AppAction.VIEW_AVAILABLE_FIXES;
		imageFileTextField.setEnabled(image);
		imageFileBrowseButton.setEnabled(image);
		empowerUserTextField.setEnabled(online);
		empowerPasswordField.setEnabled(online);
	}

	private AppAction getSelectedAction() {
		return getAction((String) actionComboBox.getSelectedItem());
	}

	private static AppAction getAction(String actionName) {
		for (AppAction action : AppAction.values()) {
			// Matching ignores case. A null or unknown name gives null, so Next takes the fix-tree
			// path.
			if (action.getActionName().equalsIgnoreCase(actionName)) {
				return action;
			}
		}
		return null;
	}

	/**
	 * The window that takes over an action with inputs of its own, as the startup opens it for the
	 * action given on the command line; null for the actions that go on to the fix tree.
	 */
	private UpdateManagerAbstractClass createActionPage(AppAction action) {
		if (action == AppAction.CREATE_IMAGE) {
			return new CreateImagePanel(application);
		} else if (action == AppAction.CREATE_INVENTORY) {
			return new CreateInventoryPanel(application);
		} else if (action == AppAction.REVERT) {
			return new RevertInstallDirPage(application);
		} else if (action == AppAction.UTILITY_PASSWORD_ENCRYPTION) {
			return new PasswordEncryptPage(application);
		} else if (action == AppAction.DELETE_BACKUP) {
			return new DeleteBackupPanel(application);
		}
		return null;
	}

	@Override
	protected void nextButtonActionPerformed() {

		UpdateManagerApplication.setSwingDispatchThread(Thread.currentThread());

		AppContext contxt = application.getContext();
		String actionName;
		// A silent run leaves the fields untouched and uses the trimmed action input. An
		// interactive run copies every field into the user inputs, the password as a plain String.
		if (contxt.isSilentInstall()) {
			actionName = application.getUserInput(ACTION).getValue();
			actionName = actionName == null ? null : actionName.trim();
		} else {
			actionName = (String) actionComboBox.getSelectedItem();
			application.getUserInput("installDir").setValue(installDirTextField.getText());
			application.getUserInput("imageFile").setValue(imageFileTextField.getText());
			application.getUserInput("scriptConfirm").setValue(scriptCheckBox.isSelected() ? Y : N);
			application.getUserInput("scriptFile").setValue(scriptFileTextField.getText());
			application.getUserInput("empowerUser").setValue(empowerUserTextField.getText());
			application.getUserInput("empowerPwd").setValue(String.valueOf(empowerPasswordField.getPassword()));
		}
		// The next windows read the action from the arguments, as when it is given on the command
		// line.
		application.getAppArgs().setArgValue(ACTION, actionName);
		IUserInput actionInput = application.getUserInput(ACTION);
		actionInput.setValue(actionName);

		UpdateManagerAbstractClass actionPage = createActionPage(getAction(actionName));
		// These actions return before validation and before any worker runs; the action page does
		// the rest.
		if (actionPage != null) {
			preserveLocation(actionPage);
			actionPage.setVisible(true);
			setVisible(false);
			actionPage.adjustFrameToVisibleLocation();
			insertFrame(this);
			return;
		}

		try {
			// A false result stops here. A thrown exception is only logged, and the flow goes on
			// as if validation passed.
			if (!validateInputs())
				return;
		} catch (Exception e) {
			logger.error("Exiting Update Manager...", e);
		}

		application.registerDialogListener(this::openAppDialog);

		try {
			// Disabled while the worker runs. The finally block enables it again on every return
			// below, the early ones included.
			nextButton.setEnabled(false);
			logger.debug(Messages.ExecuteWorker);

			AppResponseWrapper responseWrapper = launchSwingWorker(AppOperationType.FIRST_PASS);
			AppResponse response = responseWrapper.getResponse();
			if (response == null)
				return;

			Throwable exception = response.getStatus().getException();

			// A self update is offered only for a successful check with an update available that
			// is not marked silent. Yes runs the second pass, no the third, and the new response
			// replaces the old one.
			if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpadteCheck
				&& ((AppResponse.SelfUpadteCheck) response).isSelfupdateAvailable()
				&& !(((AppResponse.SelfUpadteCheck) response).isSilentSelfUpdate())) {

				if (displayOption(Messages.NewVersionAvailableText)) {
					responseWrapper = launchSwingWorker(AppOperationType.SECOND_PASS);
				} else {
					responseWrapper = launchSwingWorker(AppOperationType.THIRD_PASS);
				}
				response = responseWrapper.getResponse();
				if (response == null)
					return;
			}

			// A successful self-update response ends this UI at once.
			if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpdate) {
				shutdownUIApp();
				return;
			}

			String installDir = installDirTextField.getText();
			if (!(installDir == null || installDir.equals(""))) {
				CoreUtil.releaseInstallDirLock();
				// If another run holds the directory, a silent run records detailed error 110,
				// while an interactive run shows the message. In both cases restart is turned off
				// and the UI shuts down.
				if (CoreUtil.isInstallDirAlreadyInUse(logger, installDir)) {
					String strMess = NLS.bind(Messages.InstallDirInUse, new Object[] { installDir });
					logger.error(strMess);
					if (contxt.isSilentInstall()) {
						CoreUtil.markDetailedError(null, 110);
					} else {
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
				// Nothing to show: the message depends on whether installed or available fixes
				// were asked for.
				if (fixTree.getRootNode().getChildren().isEmpty()) {
					if (action == AppAction.VIEW_INSTALLED || action == AppAction.UNINSTALL) {
						displayDialog(new String[] { Messages.FixNotInstalled });
					} else if (application.isSilentInstall()) {
						logger.console(Messages.FixUnavailableError);
						shutdownUIApp();
					} else {
						displayDialog(new String[] { Messages.FixUnavailableError });
					}
					return;
				}
			}

			IStatus status = response.getStatus();
			if (!status.isOK()) {
				if (exception != null) {
					logger.err(getClass(), exception.getMessage(), exception);
				}
				// A silent failure with code 0 logs and shuts down, code 1 shows a dialog, and any
				// other code returns with nothing shown.
				if (contxt.isSilentInstall()) {
					if (status.getCode() == 0) {
						String strMess = status.getMessage();
						logger.err(getClass(), strMess);
						logger.console("Error: " + strMess);
						shutdownUIApp();
					} else if (status.getCode() == 1) {
						displayDialog(new String[] { status.getMessage() });
					}
				} else {
					displayDialog(new String[] { status.getMessage() });
				}
				return;
			}

			showNextFrame();

		} catch (Exception ex) {
			// Any exception from the steps above is only logged, and the window stays for another
			// try.
			logger.error("Exception: " + ex.getMessage(), ex);
		} finally {
			try {
				nextButton.setEnabled(true);
			} catch (Exception e) {
				logger.error("Exception while trying to enable next button .", e);
			}
		}
	}
}
