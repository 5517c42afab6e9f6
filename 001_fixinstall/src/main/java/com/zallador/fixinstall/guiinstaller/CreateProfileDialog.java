/*
 * Runs a modal dialog that asks for a product directory and generates an Update Manager inventory
 * for it on a background thread. The constructor builds the form, wires OK and Cancel and
 * pre-fills the directory field from the application's installDir user input. OK stores the field
 * text back into that input and validates the directory and its SUM compatibility. Only then does
 * launchSwingWorker show a progress dialog and run performAppOperations in a SwingWorker,
 * forwarding progress and task names to that monitor. The oked flag records the outcome: true only
 * after a successful generation, false after Cancel or closing the window.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.core.inventory.InventoryGenerator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProgressListener;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A modal dialog that asks for the product directory and creates the Update
 * Manager inventory for it.
 *
 *
 */
public class CreateProfileDialog extends javax.swing.JDialog {

	/**
	 * Shown on the progress monitor for every subTask call, whatever message the generator passes.
	 */
	private static final String CREATING_UPDATE_MANAGER_PROFILE = "Creating Update Manager inventory file...";

	private static final long serialVersionUID = 1L;

	Frame parentFrame;
	IFixApplication application;
	/**
	 * Set to true only after a successful generation and to false after Cancel or a window close;
	 * it stays false if neither happens.
	 */
	boolean oked;
	/**
	 * Editable text field holding the directory path that OK, Browse and onWindowOpen read or
	 * write.
	 */
	private javax.swing.JTextField installDirLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JButton cancelButton;
	private IFixLogger logger;

	public CreateProfileDialog(Frame parent, String label, IFixApplication application) {
		// The third argument makes the dialog modal.
		super(parent, label, true);
		parentFrame = parent;
		this.application = application;
		logger = application.getLogger();
		// Order matters: initButtons attaches listeners to the buttons created by initComponents,
		// and onWindowOpen writes into the field created there.
		initComponents();
		initButtons();
		onWindowOpen();
	}

	private void initButtons() {
		okButton.addActionListener(this::oKButtonActionPerformed);
		cancelButton.addActionListener(this::cancelButtonActionPerformed);

		// Pressing Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(okButton);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		installDirLabel = new javax.swing.JTextField();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		JLabel productDirectoryLabel = new javax.swing.JLabel();
		JButton installDirBrowseButton = new javax.swing.JButton();
		installDirBrowseButton.setText(com.zallador.fixinstall.guiinstaller.resources.Messages.BrowseButton);
		installDirBrowseButton.setFont(new java.awt.Font(Messages.FontName, 0, 12));
		installDirBrowseButton.setEnabled(true);
		installDirBrowseButton.addActionListener(this::installDirBrowseButtonActionPerformed);

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setName("Form");

		okButton.setText("OK");
		okButton.setName("okButton");

		cancelButton.setText("Cancel");
		cancelButton.setName("cancelButton");

		productDirectoryLabel.setName("productDir");
		productDirectoryLabel.setText("Product directory:");

		getContentPane().setLayout(new java.awt.GridBagLayout());

		// Create the actual components that need to appear in the panel
		JPanel pnlComponents = new JPanel(new GridBagLayout());
		pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));

		// The field is fixed at 400 by 20 pixels, with the same minimum, preferred and maximum
		// size.
		Dimension minimumSize = new Dimension(400, 20);
		installDirLabel.setMinimumSize(minimumSize);
		installDirLabel.setPreferredSize(minimumSize);
		installDirLabel.setMaximumSize(minimumSize);
		getContentPane().add(pnlComponents, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		pnlComponents.add(productDirectoryLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		pnlComponents.add(installDirBrowseButton,
				new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 5, 0, 5), 0, 0));

		JPanel pnlButtons = new JPanel();
		pnlButtons.add(okButton);
		pnlButtons.add(cancelButton);
		pnlComponents.add(pnlButtons, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		setResizable(false);
		// pack sizes the non-resizable dialog to fit the components laid out above.
		pack();
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing with the window control takes the Cancel path, so oked becomes false;
				// the handler ignores its null event.
				cancelButtonActionPerformed(null);
			}
		});
	}

	private void oKButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The text is stored before validation, so the user input keeps it even when validation
		// fails.
		application.getUserInput("installDir").setValue(installDirLabel.getText());
		IStatus status = application.validateInstallDirAndSUMCompatibility(installDirLabel.getText());
		if (!status.isOK()) {
			showMessage(status.getMessage());
			return;
		}
		// Generation runs only after validation passes; a non-OK status shows a message and leaves
		// the dialog open for another try.
		status = launchSwingWorker(AppOperationType.FIRST_PASS).getResponse().getStatus();

		if (status.isOK() == false) {
			logger.debug("Something went wrong with generate profile - " + status.getMessage());
			showMessage("Could not create Update Manager profile - " + status.getMessage());
			return;
		}

		JOptionPane.showMessageDialog(null, status.getMessage());
		dispose();
		oked = true;
	}

	public void showMessage(String strMess) {
		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", strMess);

		int value = JOptionPane.showConfirmDialog(getRootPane(), panel, UpdateManagerAbstractClass.UPDATE_MANAGER_TITLE,
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (value == JOptionPane.OK_OPTION) {
			return;
		}

	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
		oked = false;
	}

	private void onWindowOpen() {
		installDirLabel.setText(application.getUserInput("installDir").getValue());
	}

	private void installDirBrowseButtonActionPerformed(ActionEvent event) {
		String fieldText = installDirLabel.getText();
		File fieldFile = new File(fieldText);
		// For a path that does not exist, the chooser opens at its parent, e.g. /opt/app/missing
		// opens /opt/app; File.getParent gives null for a single-segment or empty path.
		if (!fieldFile.exists()) {
			fieldText = fieldFile.getParent();
		}
		String fileChooserText = launchFileChooser(fieldText, "Select Installation Directory",
				"Select Installation Directory", "Select", JFileChooser.DIRECTORIES_ONLY);
		// A null result, as from cancelling the chooser, leaves the field unchanged.
		if (fileChooserText != null) {
			installDirLabel.setText(fileChooserText);
		}

	}

	public String launchFileChooser(String initText, String titleKey, String toolTipKey, String approveKey, int mode) {
		return CoreUtil.launchFileChooserDialog(initText, titleKey, toolTipKey, approveKey, mode, rootPane);
	}

	/**
	 * The wrapper is filled only when the worker reaches DONE. If worker.get() throws, the error
	 * is logged and the wrapper gets a response with an error status.
	 */
	private AbstractInstallDirPanel.AppResponseWrapper launchSwingWorker(AppOperationType type) {
		final ProgressBarDialog guiMonitor = getGUIMonitor(UpdateManagerAbstractClass.UPDATE_MANAGER_TITLE);

		final SwingWorker<AppResponse, String> worker = getAppWorker(guiMonitor, type);
		AbstractInstallDirPanel.AppResponseWrapper responseWrapper = new AbstractInstallDirPanel.AppResponseWrapper();

		// SwingWorker fires property-change events on the event dispatch thread, so worker.get()
		// on DONE returns without blocking.
		worker.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				if (e.getPropertyName().equals("state")) {
					SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
					if (state == SwingWorker.StateValue.DONE) {
						try {

							AppResponse response = worker.get();
							responseWrapper.setResponse(response);
							guiMonitor.dispose();
						} catch (Exception ex) {
							// The monitor is not disposed on this path; the worker's done() method
							// disposes it.
							logger.error(ex.getMessage(), ex);
							AppResponse failed = new AppResponse();
							// String.valueOf turns a null exception message into the text "null"
							// instead of passing null to Status.
							failed.setStatus(new Status(IStatus.ERROR, CreateProfileDialog.class.getName(),
									String.valueOf(ex.getMessage()), ex));
							responseWrapper.setResponse(failed);
						}
					}
				} else if (e.getPropertyName().equals("progress")) {
					// Progress events arrive only when worked() calls setProgress, and it does so
					// only while the monitor is not indeterminate; getGUIMonitor starts it
					// indeterminate.
					final Integer progress = (Integer) e.getNewValue();
					guiMonitor.setValue(progress);
					guiMonitor.setStringPainted(true);
				}
			}
		});
		// The worker starts before the monitor is shown, and the returned wrapper holds a response
		// only once the DONE event has been handled.
		worker.execute();
		guiMonitor.setVisible(true);

		return responseWrapper;
	}

	enum AppOperationType {
		/**
		 * performAppOperations acts only on FIRST_PASS; the other two values give a null response.
		 */
		FIRST_PASS, SECOND_PASS, THIRD_PASS
	}

	private ProgressBarDialog getGUIMonitor(String title) {
		final ProgressBarDialog guiMonitor = new ProgressBarDialog(parentFrame, title);

		guiMonitor.setIndeterminate(true);
		guiMonitor.setLocationRelativeTo(getRootPane());
		guiMonitor.setFont(new Font(Messages.FontName, Font.BOLD, 13));
		// The user cannot close the monitor, so it goes away only when the worker disposes it.
		guiMonitor.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		return guiMonitor;
	}

	private SwingWorker<AppResponse, String> getAppWorker(final ProgressBarDialog guiMonitor,
			final AppOperationType type) {

		SwingWorker<AppResponse, String> worker = new SwingWorker<AppResponse, String>() {

			@Override
			protected AppResponse doInBackground() throws Exception {
				// The listener bridges generator callbacks to the SwingWorker: task names are
				// published to process, and work counts become setProgress values.
				AppResponse objAppResponse = performAppOperations(type, new FixProgressMonitor(new IFixProgressListener() {

					@Override
					public void worked(int completedWorks) {
						if (guiMonitor.isIndeterminate() == false) {
							// SwingWorker.setProgress accepts only 0 to 100, so completedWorks
							// must stay in that range.
							setProgress(completedWorks);
						}
					}

					@Override
					public void setTaskName(String msg) {
						publish(msg);
					}

					@Override
					public void done() {

					}

					@Override
					public void beginTask(String msg, int totalWorks) {
						publish(msg);
					}

					@Override
					public void subTask(String msg) {
						publish(CREATING_UPDATE_MANAGER_PROFILE);
					}
				}));
				return objAppResponse;
			}

			@Override
			protected void process(List<String> msgs) {
				// Published messages can arrive in batches; each is set in turn, so the last one
				// stays visible.
				for (String msg : msgs) {
					guiMonitor.setString(msg);
				}
			}

			@Override
			protected void done() {
				guiMonitor.dispose();
				// After the monitor is disposed, focus goes to its parent component.
				guiMonitor.getParent().requestFocus();
			}
		};
		return worker;
	}

	/**
	 * Performs Update Manager profile generation operations.
	 * 
	 * @throws Exception
	 */
	final AppResponse performAppOperations(AppOperationType type, FixProgressMonitor monitor) throws Exception {

		AppResponse response = null;

		// The generator uses the application context as it stands, since this method sets no
		// install directory on it; any type other than FIRST_PASS returns null.
		if (type == AppOperationType.FIRST_PASS) {
			logger.debug("Executing create Update Manager profile");
			InventoryGenerator generateProfile = new InventoryGenerator(application.getContext());
			IStatus status = generateProfile.inventoryGenerate();
			response = new AppResponse();
			response.setStatus(status);
		}

		return response;
	}

}
