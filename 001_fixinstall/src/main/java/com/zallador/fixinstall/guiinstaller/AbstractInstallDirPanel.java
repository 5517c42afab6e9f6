/*
 * Base Swing page for installer pages that take an install directory and start a fix operation.
 * Subclasses build their widgets in initComponents and handle the Next button; this class supplies
 * the shared button, label and field factories and the validation of the chosen action and the
 * user's inputs. Long work runs through launchSwingWorker. It creates a progress dialog, runs
 * performAppOperations on a SwingWorker, and stores the result in an AppResponseWrapper when the
 * worker reaches DONE. showNextFrame then opens the page that matches the current action.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixProgressListener;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public abstract class AbstractInstallDirPanel extends UpdateManagerAbstractClass {

	private static final long serialVersionUID = 4279464892719454677L;

	/**
	 * Stages of performAppOperations: FIRST_PASS covers login and the self-update check,
	 * SECOND_PASS runs the self update, and THIRD_PASS fetches the fix tree.
	 */
	protected enum AppOperationType {
		FIRST_PASS, SECOND_PASS, THIRD_PASS
	}

	protected static final String SELECT_SCRIPT_FILE = Messages.UserInputPage_4;
	protected static final String SELECT_INSTALLATION_DIRECTORY = Messages.UserInputPage_7;
	protected static final String SELECT = Messages.UserInputPage_6;

	/**
	 * Values written to the "installSP" user input by validateInputs, depending on whether a
	 * diagnoser code was entered.
	 */
	protected static final String N = Messages.UserInputPage_0;
	protected static final String Y = Messages.UserInputPage_1;

	/**
	 * These fields are assigned by subclasses in initComponents. nextButton must be set before
	 * onWindowOpen runs in silent or restart mode, because that method clicks it.
	 */
	protected JTextField installDirTextField;
	protected JButton nextButton;
	protected JButton homeButton;
	protected JTextField textCustomDiagnoserCode;

	/**
	 * When the application asks to exit now, no components are built and the fields stay null.
	 * Exceptions from initComponents are logged, not rethrown, so the page object is still
	 * created.
	 */
	protected AbstractInstallDirPanel(IFixApplication application) {
		super(application);
		try {
			if (application.isExitNow())
				return;
			initComponents();
		} catch (Exception e) {
			logger.err(getClass(), "Exception in init of user input page:" + e.getMessage(), e);
		}
	}

	/**
	 * A new application session starts each time the page opens. The automatic click is queued
	 * behind the repaint on the event thread, so it runs after the window has been painted.
	 */
	@Override
	public void onWindowOpen() {
		application.newSession();

		// fix for blank windows
		SwingUtilities.invokeLater(AbstractInstallDirPanel.this::repaint);

		// advance automatically for silent actions, silent installs and restarts
		if (application.getContext().isSilentAction() || application.isSilentInstall() || application.isRestart()) {
			SwingUtilities.invokeLater(() -> nextButton.doClick());
		}
	}

	protected abstract void initComponents() throws Exception;

	protected abstract void nextButtonActionPerformed();

	/**
	 * Validation has two stages, and each stops at the first failure. In interactive mode the
	 * failure is shown in a dialog and the method returns false. In silent mode the status is
	 * marked with a detailed error, logged, and the UI is shut down. The user inputs are validated
	 * only after the action itself is valid.
	 */
	protected boolean validateInputs() {

		// get app from fw
		AppContext applicationContext = application.getContext();

		// validate current action
		IStatus status = application.validateAction().getStatus();

		if (!status.isOK()) {
			if (!applicationContext.isSilentInstall()) {
				showMessage(status.getMessage());
				return false;
			} else {// dialog not required for silent ops
				CoreUtil.markDetailedError(status, 50);
				logger.error(getClass(), status);
				shutdownUIApp();
				return false;
			}
		}

		// validate user's inputs

		// take user and password from the shadow values
		application.setUserAndPassFromShadow();

		// Only interactive runs overwrite the diagnoser key and "installSP" from the text field;
		// silent runs keep the values they already have. An empty field gives N, and any other
		// text, even a single space, gives Y.
		if (!getFixApplication().isSilentInstall()) {
			application.getUserInput("diagnoserKey").setValue(textCustomDiagnoserCode.getText());
			if (!textCustomDiagnoserCode.getText().isEmpty()) {
				application.getUserInput("installSP").setValue(Y);
			} else {
				application.getUserInput("installSP").setValue(N);
			}
		}

		status = application.validateUserInputs().getStatus();

		if (!status.isOK()) {
			if (!applicationContext.isSilentInstall()) {
				showMessage(status.getMessage());
				return false;
			} else {// dialog not required for silent op
				logger.error(status.getMessage());
				CoreUtil.markDetailedError(status, 50);
				shutdownUIApp();
				return false;
			}
		}
		return true;
	}

	/**
	 * Hovering shows a two-pixel border and the black icon; leaving hides the border and restores
	 * the normal icon. Going home is wired to the mouse press through a MouseListener, not an
	 * ActionListener, so it fires on press rather than on click.
	 */
	protected JButton createHomeButton() {
		homeButton = new JButton(HOME_ICON);
		homeButton.setPreferredSize(new Dimension(44, 40));
		homeButton.setMinimumSize(new Dimension(44, 40));
		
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
				backToHome();
			}
		});

		homeButton.setVisible(true);

		return homeButton;
	}

	/**
	 * Creates the store directory and a "showLauncher" marker file, then saves the frame's size
	 * and position into that file. It deletes any "restart_script", shows a wait cursor for one
	 * second, shuts down the UI and ends the JVM with status 65. If createNewFile returns false
	 * because the file already exists, the result is only logged and the steps continue. An
	 * IOException or an interrupt is logged, and the application stays open.
	 */
	protected void backToHome() {

		Path storeDir = Paths.get(Settings.getSumHomeDir() + "/store");
		File showLauncherFile = new File(storeDir + "/showLauncher");

		try {
			Files.createDirectories(storeDir);
			logger.debug("Creating " + showLauncherFile.toString() + ": " + showLauncherFile.createNewFile());
			GuiUtils.storeSizeAndLocationOfFrame(showLauncherFile, getWidth(), getHeight(), getX(), getY());
			Path restartScriptPath = Paths.get(Settings.getSumHomeDir(), "restart_script");
			if (Files.exists(restartScriptPath)) {
				Files.delete(restartScriptPath);
			}
			homeButton.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			TimeUnit.SECONDS.sleep(1);
			shutdownUIApp();
			System.exit(Integer.parseInt("65"));

		} catch (IOException | InterruptedException e1) {
			logger.error(e1.getMessage(), e1);

		}

	}

	/**
	 * The bounds put the button at x=510, y=677 and make it 5 pixels wider than its preferred
	 * width. GuiUtils.setButtonSize is applied after that.
	 */
	protected JButton createNextButton() {
		JButton button = new JButton();
		button.setName(Messages.NextButton);
		button.setText(Messages.NextButton);
		button.setFont(new Font(Messages.FontStyle, Font.PLAIN, 12));
		button.setBounds(510, 677, button.getPreferredSize().width + 5, button.getPreferredSize().height);
		GuiUtils.setButtonSize(button);
		button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		button.addActionListener(l -> nextButtonActionPerformed());

		return button;

	}

	/**
	 * isItCloseButton changes only the visible text. The component name and the action,
	 * cancelButtonActionPerformed, stay the same, and the caller chooses the x position on the
	 * shared y=677 row.
	 */
	protected JButton createCancelButton(int xCoordinates, boolean isItCloseButton) {
		JButton button = new JButton();
		button.setName(Messages.CancelButton);
		button.setText(isItCloseButton ? Messages.CloseButton : Messages.CancelButton);
		button.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		button.setBounds(xCoordinates, 677, button.getPreferredSize().width + 5, button.getPreferredSize().height);
		GuiUtils.setButtonSize(button);
		button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		button.addActionListener(l -> cancelButtonActionPerformed());

		return button;
	}

	protected JLabel createInstallDirLabel() {
		return createInstallDirLabel(Messages.InstallDirLabel);
	}

	protected JLabel createInstallDirLabel(String msg) {
		JLabel label = new JLabel();
		label.setText(msg);
		label.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		return label;
	}

	protected JTextField createInstallDirTextField() {
		return createInstallDirTextField(35);
	}

	/**
	 * size is the column count; the no-argument overload uses 35.
	 */
	protected JTextField createInstallDirTextField(int size) {
		JTextField field = new JTextField(size);
		field.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		field.setUI(new DeliteTextFieldUI());
		return field;
	}

	protected JButton createInstallDirBrowseButton() {
		JButton button = new JButton();
		button.setText(Messages.BrowseButton);
		button.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		GuiUtils.setButtonSize(button);
		button.setBorder(BorderFactory.createLineBorder(GuiUtils.DEFAULT_DELITE_COLOR, 1));
		button.addActionListener(e -> installDirBrowseButtonActionPerformed());

		return button;

	}

	/**
	 * The dialog starts indeterminate, is centred on this page's root pane, and ignores the
	 * window's close button, so it goes away only when disposed.
	 */
	protected ProgressBarDialog getGUIMonitor(String title) {
		ProgressBarDialog guiMonitor = new ProgressBarDialog(this, title);
		guiMonitor.setIndeterminate(true);
		guiMonitor.setLocationRelativeTo(getRootPane());
		guiMonitor.setFont(new Font(Messages.FontName, Font.BOLD, 13));
		guiMonitor.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		return guiMonitor;
	}

	/**
	 * doInBackground runs performAppOperations off the event thread. The monitor's listener
	 * publishes task names, task starts and subtasks, and process shows them in the dialog on the
	 * event thread. worked() sets the progress only when the dialog is not indeterminate, so with
	 * the indeterminate dialog from getGUIMonitor no progress events fire. done() disposes the
	 * dialog and returns focus to its parent.
	 */
	protected SwingWorker<AppResponse, String> getAppWorker(ProgressBarDialog guiMonitor, AppOperationType type) {

		SwingWorker<AppResponse, String> appWorker = new SwingWorker<AppResponse, String>() {
			@Override
			protected AppResponse doInBackground() throws Exception {
				return performAppOperations(type,
						new FixProgressMonitor(new IFixProgressListener() {

							@Override
							public void worked(int completedWorks) {
								if (!guiMonitor.isIndeterminate()) {
									// SwingWorker.setProgress accepts only 0 to 100 and throws
									// IllegalArgumentException otherwise, so completedWorks has to
									// be a percentage.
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
                            public void subTask(String subTask) {
                                publish(subTask);
                            }
						}));
			}

			@Override
			protected void process(List<String> list) {
				// publish can combine several messages into one call. Each is set in turn, so the
				// last one stays visible.
				for (String msg : list) {
					guiMonitor.setString(msg);
				}
			}

			@Override
			protected void done() {
				guiMonitor.dispose();
				guiMonitor.getParent().requestFocus();
			}
		};

		return appWorker;
	}

	protected JLabel createActionLabel(String actionName) {
		JLabel actionLabel = new JLabel();
		actionLabel.setText(actionName);
		actionLabel.setFont(new Font(Messages.FontName, Font.PLAIN, 12));
		return actionLabel;
	}

	/**
	 * Seven actions lead to FixesDisplayPage and VIEW_INSTALLED leads to ViewInstalledFixesPage;
	 * any other action leaves this page showing. The new page takes this page's location and is
	 * shown before this one is hidden. The page is then moved into the visible area, and this page
	 * is passed to insertFrame.
	 */
	protected void showNextFrame() {
		AppAction action = application.getContext().getAction();
		UpdateManagerAbstractClass page = null;
		if (action == AppAction.INSTALL_ONLINE || action == AppAction.UNINSTALL || action == AppAction.CREATE_IMAGE
				|| action == AppAction.INSTALL_IMAGE || action == AppAction.CREATE_SCRIPT
				|| action == AppAction.VIEW_AVAILABLE_FIXES || action == AppAction.CACHE_INSTALL) {
			page = new FixesDisplayPage(application);
			preserveLocation(page);
			page.setVisible(true);
			setVisible(false);
			page.adjustFrameToVisibleLocation();
			insertFrame(this);
		} else if (action == AppAction.VIEW_INSTALLED) {
			page = new ViewInstalledFixesPage(application);
			preserveLocation(page);
			page.setVisible(true);
			setVisible(false);
			page.adjustFrameToVisibleLocation();
			insertFrame(this);
		}
	}

	/**
	 * Show a simple dialog
	 * 
	 * @param strMess
	 */
	protected void showMessage(String strMess) {

		// The info icon comes from the bundle's classpath resources. The return value of the
		// dialog has no effect.
		JPanel panel = GuiUtils.setupDialog("/com/zallador/fixinstall/guiinstaller/resources/icon-info.png", strMess);

		int retVal = JOptionPane.showConfirmDialog(getRootPane(), panel, UPDATE_MANAGER_TITLE, JOptionPane.CLOSED_OPTION,
				JOptionPane.INFORMATION_MESSAGE);

		if (JOptionPane.OK_OPTION == retVal) {
			return;
		}
	}
	
	/**
	 * Mutable holder handed back to the caller before the worker finishes. Its response stays null
	 * until the state listener sees DONE, and stays null if worker.get() throws.
	 */
	static class AppResponseWrapper {
		AppResponse response;

		public AppResponse getResponse() {
			return response;
		}

		public void setResponse(AppResponse response) {
			this.response = response;
		}
		
	}

	/**
	 * Wires a new dialog and worker together, starts the worker, then shows the dialog.
	 */
	protected AppResponseWrapper launchSwingWorker(AppOperationType type) {

		ProgressBarDialog guiMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);
		SwingWorker<AppResponse, String> worker = getAppWorker(guiMonitor, type);
		AppResponseWrapper responseWrapper = new AppResponseWrapper();
		worker.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// On DONE, worker.get() returns the result or throws when doInBackground threw;
				// the exception is logged and the wrapper stays empty. A "progress" event copies
				// the percentage into the dialog and turns on its percentage text.
				if (evt.getPropertyName().equals("state")) {
					SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
					if (state == SwingWorker.StateValue.DONE) {
						try {
							AppResponse response = worker.get();
							responseWrapper.setResponse(response);
							guiMonitor.dispose();
						} catch (Exception e) {
							logger.error(e.getMessage(), e);

						}
					}
				} else if (evt.getPropertyName().equals("progress")) {
					Integer progress = (Integer) evt.getNewValue();
					guiMonitor.setValue(progress);
					guiMonitor.setStringPainted(true);
				}
			}

		});

		// The listener is attached before execute, so no state change is missed.
		worker.execute();
		guiMonitor.setVisible(true);
		return responseWrapper;
	}

	/**
	 * Perform first pass or second pass application operations.
	 * 
	 * 1st pass will perform login, check for a SUM self update and, if one is
	 * available and silent, run the SUM update.
	 * 
	 * Otherwise the fix tree is fetched.
	 * 
	 * @param type
	 * @return
	 */
	protected AppResponse performAppOperations(AppOperationType type, FixProgressMonitor monitor) {
		// Flow: FIRST_PASS logs in (except for INSTALL_IMAGE) and checks for a self update. No
		// update switches to THIRD_PASS, which fetches the fix tree. A non-silent update returns
		// to the caller. A silent update or SECOND_PASS runs updateSUM. Returns null after an
		// incompatible-Java shutdown, or the shutdown of a self update run with no update.
		AppResponse response = null;
		AppAction action = application.getContext().getAction();

		// UNINSTALL skips login and the update check entirely and reaches the fix-tree branch
		// below.
		if (type == AppOperationType.FIRST_PASS && action != AppAction.UNINSTALL) {

			if (action != AppAction.INSTALL_IMAGE) {

				logger.debug("Executing loginEmpower call");
				// INSTALL_IMAGE skips login but still checks for an update. A failed login status
				// is returned as is.
				response = application.loginEmpower(monitor);
				if (!response.getStatus().isOK()) {

					return response;
				}
			}

			logger.debug("Executing checkForSumUpdate call");
			response = application.checkForSumUpdate(monitor);
			if (!response.getStatus().isOK()) {

				return response;
			}

			// The cast relies on checkForSumUpdate returning a SelfUpadteCheck whenever its status
			// is OK.
			AppResponse.SelfUpadteCheck respSelfUpd = (AppResponse.SelfUpadteCheck) response;
			if (respSelfUpd.isSelfupdateAvailable() && !respSelfUpd.isSumUpdateCompatibleWithJava()) {
				int iClassFileMajorVersion = respSelfUpd.getClassVersionRequired();
				// class file major version to Java version
				String strReqVer = Integer.toString(iClassFileMajorVersion - 44);

				// Worked example: a required class-file major version of 61 gives 61 - 44 = 17,
				// and "17" appears twice in the message next to the running java.runtime.version.
				StringBuilder sb = new StringBuilder();

				sb.append(Messages.JavaClassVerBad).append(strReqVer).append(' ').append(Messages.JavaClassVerBad1)
						.append(' ').append(System.getProperty("java.runtime.version")).append(' ')
						.append(Messages.JavaClassVerBad2).append(strReqVer).append(' ')
						.append(Messages.JavaClassVerBad3);

				String strMess = sb.toString();

				// Silent runs log the message at debug and at error level; interactive runs show
				// it in a dialog.
				if (application.isSilentInstall()) {
					logger.debug(strMess);
					logger.error(strMess);

				} else {
					showDialog(strMess);
				}

				// The update-check status is marked with -1 before shutdown. The null return means
				// callers must handle a missing response.
				CoreUtil.markDetailedError(response.getStatus(), -1);
				shutdownUIApp();

				return null; // no point continuing further
			}
			if (!respSelfUpd.isSelfupdateAvailable() && application.isSelfUpdate()) {
				// a self update run (-selfUpdate) has nothing to update and ends, as on the command line
				shutdownUIApp();
				return null;
			} else if (!respSelfUpd.isSelfupdateAvailable()) {
				// Switching to THIRD_PASS makes the branch below fetch the fix tree instead of
				// running updateSUM.
				type = AppOperationType.THIRD_PASS;
			} else if (respSelfUpd.isSelfupdateAvailable() && !respSelfUpd.isSilentSelfUpdate()) {
				// firing selfUpdate
				return response;
			}
		}

		// FIRST_PASS (a silent update) and SECOND_PASS reach updateSUM; UNINSTALL skipped the
		// update check above and gets the fix tree.
		if ((type == AppOperationType.FIRST_PASS || type == AppOperationType.SECOND_PASS)
				&& action != AppAction.UNINSTALL) {
			logger.debug("Executing updateSUM call");
			response = application.updateSUM(monitor);
		} else {
			// The fix tree is fetched with a NullProgressMonitor, so no task messages reach the
			// progress dialog during this step.
			response = application.getFixTree(new NullProgressMonitor());
		}

		return response;

	}

	/**
	 * Passes installDirTextField and the directory-selection title to the shared browse handler in
	 * directories-only mode.
	 */
	private void installDirBrowseButtonActionPerformed() {
		browseButtonActionPerformed(installDirTextField, SELECT_INSTALLATION_DIRECTORY, JFileChooser.DIRECTORIES_ONLY);
	}
}
