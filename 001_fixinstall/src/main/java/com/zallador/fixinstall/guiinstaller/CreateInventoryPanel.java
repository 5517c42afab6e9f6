/*
 * Builds a resizable frame where the user picks a product install directory and generates an
 * Update Manager inventory for it. initComponents lays out the frame and pre-fills the directory
 * field from the application's installDir user input. Next runs validateInputs, which writes the
 * field back to that input and checks it, and only then calls launchSwingWorker for FIRST_PASS.
 * performAppOperations is this panel's operation for that run: it points the shared application
 * context at the directory, attaches an installer session and runs the inventory generator. The
 * resulting status decides whether an error or a success message is shown.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.inventory.InventoryGenerator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;

/**
 * Text panel for the update profile generation.
 *
 *
 */
public class CreateInventoryPanel extends AbstractInstallDirPanel {

	private static final long serialVersionUID = 4279464892719454677L;

	public CreateInventoryPanel(IFixApplication application) {

		super(application);
	}

	@Override
	protected void initComponents() throws Exception {
		this.setResizable(true);
		CoreUtil.releaseInstallDirLock();

		// Position and size the frame like the main frame of the GUI
		setBounds((int) GuiUtils.createAppropriateLocationOfMainFrame(super.application).getX(),
				(int) GuiUtils.createAppropriateLocationOfMainFrame(super.application).getY(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(super.application).getWidth(),
				(int) GuiUtils.createAppropriateDimensionOfMainFrame(super.application).getHeight());

		// Create all of the buttons and labels

		JButton homeButton = createHomeButton();
		JLabel installDirLabel = createInstallDirLabel();
		this.installDirTextField = createInstallDirTextField();
		JButton installDirBrowseButton = createInstallDirBrowseButton();
		JButton nextButton = createNextButton();
		// The cancel button's x is the Next button's x plus its preferred width plus 7, so
		// nextButton must be created first; e.g. x 400 and width 80 give 487.
		JButton cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, true);
		JLabel actionLabel = createActionLabel(application.getAppArgs().getArgValue("action"));

		// The field is pre-filled only when the stored installDir input is non-null and non-empty;
		// otherwise it keeps what createInstallDirTextField gave it.
		String installDir = application.getUserInput("installDir").getValue();

		if (installDir != null && !installDir.isEmpty()) {
			this.installDirTextField.setText(installDir);
		}

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());
		((JPanel) mainPanel).setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 2));
		GridBagLayout mgrGridBagLayout = new GridBagLayout();
		mainPanel.setLayout(mgrGridBagLayout);

		MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, homeButton, null);

		// Create the actual components that need to appear in the panel
		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

		pnlComponents.add(actionLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 20, 5), 0, 0));
		pnlComponents.add(installDirLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirTextField, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirBrowseButton,
				new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(15, 5, 0, 5), 0, 0));

		// Add the created component panel to the main frame container
		mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(20, 0, 0, 0), 0, 0));

		// ImageIO.read can throw IOException, which leaves this method through its throws clause
		// before the frame is sized or shown.
		setIconImage(new ImageIcon(
				ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/"
						+ com.zallador.fixinstall.guiinstaller.resources.Messages.InstallerIcon_wl))).getImage());
		// The same 682 by 685 size is both the minimum and the preferred size of the content pane
		// and of the frame, so the window cannot be shrunk below it.
		Dimension minimumSize = new Dimension(682, 685);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		setMinimumSize(minimumSize);
		setPreferredSize(minimumSize);

		// Closing this frame ends the whole JVM rather than only hiding the window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		CoreUtil.logVitals(logger, Activator.class);

		// A stored non-default geometry replaces the main-frame bounds set at the top of this
		// method.
		if (!hasDefaultDimmension()) {
			Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
			setLocation(rectNonDefaultDimmension.getLocation());
			setSize(rectNonDefaultDimmension.getSize());
		}
		setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
		setVisible(true);
	}

	@Override
	protected void nextButtonActionPerformed() {

		// Records the thread running this handler as the application's Swing dispatch thread.
		UpdateManagerApplication.setSwingDispatchThread(Thread.currentThread());
		// Validation also stores the field text into the installDir user input.
		boolean allInputsValid = validateInputs();
		if (allInputsValid == false) {
			return;
		}

		// The dialog listener is registered before the operation starts, so requests raised during
		// generation reach openAppDialog.
		application.registerDialogListener(this::openAppDialog);
		IStatus responseWrapper = launchSwingWorker(AppOperationType.FIRST_PASS).getResponse().getStatus();

		// A non-OK status is logged and shown, and the handler stops; only an OK status reaches
		// the success dialog.
		if (responseWrapper.isOK() == false) {
			logger.debug("Something went wrong with generate profile - " + responseWrapper.getMessage());
			showMessage("Could not create Update Manager profile - " + responseWrapper.getMessage());
			return;
		}

		// On success the generator's own status message is shown in a plain dialog with no parent.
		JOptionPane.showMessageDialog(null, responseWrapper.getMessage());

	}

	/**
	 * Performs Update Manager profile generation operations.
	 */
	@Override
	protected AppResponse performAppOperations(AppOperationType type, FixProgressMonitor monitor) {

		String installDirTextFieldValue = installDirTextField.getText();
		logger.debug("Creating inventory for " + installDirTextFieldValue);
		File installDir = new File(installDirTextFieldValue);
		AppContext context = application.getContext();
		// The context belongs to the application, so this directory applies to every later user of
		// it; it is set before the generator is built from that context.
		context.setInstallDirectory(installDir);

		InventoryGenerator generateProfile = new InventoryGenerator(context);

		// A failure to create the installer session is only logged, and inventory generation still
		// runs.
		try {
			context.setInstallerSession(new InstallerSession(installDir));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// The generator's status is wrapped unchanged, so this method never returns null.
		IStatus status = generateProfile.inventoryGenerate();
		AppResponse response = new AppResponse();
		response.setStatus(status);

		return response;
	}

	@Override
	protected boolean validateInputs() {
		String installDir = installDirTextField.getText();
		application.getUserInput("installDir").setValue(installDir);
		IStatus status = application.validateInstallDir();

		// On a non-OK status the message is shown and Next stops; the user input still holds the
		// rejected text.
		if (!status.isOK()) {
			showMessage(status.getMessage());
			return false;
		}

		return true;
	}

}
