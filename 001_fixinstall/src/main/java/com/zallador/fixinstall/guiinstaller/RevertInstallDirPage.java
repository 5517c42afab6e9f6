/*
 * A Swing frame in the revert flow where the user picks the product installation directory and
 * starts the background operation passes. initComponents releases the install directory lock, lays
 * out the label, text field and browse button, and restores saved window geometry. When Next is
 * clicked, validateInputs stores the action and directory in the application's user inputs and
 * asks the application to validate them. The page then runs worker passes, which may include a
 * self-update step, and checks whether another instance is using the directory. It either reports
 * the failure or moves on to RevertViewSessionsPage through showNextFrame.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IUserInput;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class RevertInstallDirPage extends AbstractInstallDirPanel {

  private static final long serialVersionUID = 4272464892711454677L;

  public RevertInstallDirPage(IFixApplication application) {
    super(application);
  }

  @Override
  protected void initComponents() throws Exception {
    setResizable(true);
    // Release the install directory lock first, before anything else is done on this page.
    CoreUtil.releaseInstallDirLock();
    // The GuiUtils helpers are called once per coordinate, so the location and dimension are each
    // computed twice; these bounds are replaced at the end of initComponents when non-default
    // geometry has been saved.
    setBounds((int) GuiUtils.createAppropriateLocationOfMainFrame(application).getX(),
        (int) GuiUtils.createAppropriateLocationOfMainFrame(application).getY(), (int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getWidth(),
        (int) GuiUtils.createAppropriateDimensionOfMainFrame(application).getHeight());
    JButton homeButton = createHomeButton();

    JLabel installDirLabel = createInstallDirLabel();
    installDirLabel.setText("Product installation directory");
    installDirTextField = createInstallDirTextField();

    JButton installDirBrowseButton = createInstallDirBrowseButton();
    nextButton = createNextButton();
    // Places Cancel 7 pixels to the right of Next's right edge, for example Next at x=400 with
    // preferred width 90 puts Cancel at x=497.
    JButton cancelButton = createCancelButton(nextButton.getX() + nextButton.getPreferredSize().width + 7, true);
    JLabel actionLabel = createActionLabel("");

    // Prefills the field with the directory already recorded in the "installDir" user input.
    String installDir = application.getUserInput("installDir").getValue();
    if (!("installDir" == null) && !"installDir".isEmpty()) {
      installDirTextField.setText(installDir);
    }
    Container mainPanel = getContentPane();
    mainPanel.setLayout(new GridBagLayout());

    // This second setLayout call replaces the one above, so mgrGridBagLayout is the manager in
    // effect when initMainFrame runs.
    GridBagLayout mgrGridBagLayout = new GridBagLayout();
    mainPanel.setLayout(mgrGridBagLayout);
    MainFrameComponents.initMainFrame(mainPanel, this, nextButton, cancelButton, homeButton, null);

    JPanel pnlComponents = new JPanel(new GridBagLayout());
    pnlComponents.setBorder(new EmptyBorder(0, 0, 0, 0));
    // The grid puts the action label in row 0, the directory label in row 2 and the text field in
    // row 3, column 0. The browse button sits in column 2 of row 3 and keeps its preferred size,
    // while the other components stretch horizontally.
    pnlComponents.add(actionLabel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 20, 5), 0, 0));
    pnlComponents.add(installDirLabel, new GridBagConstraints(0, 2, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
        new Insets(15, 5, 0, 5), 0, 0));
    pnlComponents.add(installDirTextField, new GridBagConstraints(0, 3, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
        new Insets(15, 5, 0, 5), 0, 0));
    pnlComponents.add(installDirBrowseButton, new GridBagConstraints(2, 3, 1, 1, 1d, 0d, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(15, 5, 0, 5), 0, 0));
    mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
        new Insets(20, 0, 0, 0), 0, 0));
    // The icon is read through FinishPage's class loader; an IOException from ImageIO.read
    // propagates out of initComponents.
    setIconImage(new ImageIcon(ImageIO.read(FinishPage.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl))).getImage());
    // The same 682x685 size is the minimum and preferred size of both the content pane and the
    // frame.
    Dimension minimumSize = new Dimension(682, 685);
    mainPanel.setMinimumSize(minimumSize);
    mainPanel.setPreferredSize(minimumSize);
    this.setMinimumSize(minimumSize);
    this.setPreferredSize(minimumSize);
    // Closing this window terminates the JVM rather than just disposing the frame.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    CoreUtil.logVitals(logger, Activator.class);
    if (!hasDefaultDimmension()) {
      Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();
      setLocation(rectNonDefaultDimmension.getLocation());
      this.setSize(rectNonDefaultDimmension.getSize());

    }
    this.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);
    this.setVisible(true);
  }

  @Override
  protected void nextButtonActionPerformed() {
    // Records the calling thread with UpdateManagerApplication before any worker is launched.
    UpdateManagerApplication.setSwingDispatchThread(Thread.currentThread());
    try {
      // validate user inputs
      if (!validateInputs())
        return; // stay in the current Frame
    } catch (Exception e) {
      logger.error("Exiting Update Manager...", e);
      return;
    }
    // Only interactive, non-restart runs are asked to confirm the backup instructions; declining
    // returns to the home page.
    if (!application.getContext().isSilentAction() && !application.isSilentInstall() && !application.isRestart()) {
      // let user confirm the backup instructions
      if (displayOptionHtml(Messages.RevertBackupInstructions) == false) {
        backToHome();
        return;
      }
    }
    // Lets the workers open dialogs on this page through openAppDialog.
    application.registerDialogListener(this::openAppDialog);
    try {
      nextButton.setEnabled(false);
      // disable next button to prevent user to click while worker is executing
      logger.debug(Messages.ExecuteWorker);
      // In offline mode the self-update check is skipped by going straight to THIRD_PASS; online
      // runs start with FIRST_PASS, whose response may be a SelfUpadteCheck.
      boolean isUpdateSkipped = !Settings.isInOnlineMode(logger, AppAction.REVERT);
      AppOperationType operationToDo = isUpdateSkipped ? AppOperationType.THIRD_PASS : AppOperationType.FIRST_PASS;
      AppResponseWrapper responseWrapper = launchSwingWorker(operationToDo);
      AppResponse response = responseWrapper.getResponse();
      // check for response
      if (response == null)
        return;
      // check for fatal error
      Throwable exception = response.getStatus().getException();
      // check if a new version of update manager is available
      if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpadteCheck) {
        // When a self-update is available and not silent, Yes runs SECOND_PASS and No runs
        // THIRD_PASS. For a silent self-update no further pass is launched here.
        if (((AppResponse.SelfUpadteCheck) response).isSelfupdateAvailable()) {
          boolean responseYes = false;
          if (!((AppResponse.SelfUpadteCheck) response).isSilentSelfUpdate()) {
            responseYes = displayOption(Messages.NewVersionAvailableText);
            if (responseYes) {
              responseWrapper = launchSwingWorker(AppOperationType.SECOND_PASS);
              response = responseWrapper.getResponse();
            } else {
              responseWrapper = launchSwingWorker(AppOperationType.THIRD_PASS);
              response = responseWrapper.getResponse();
            }
          }
        }
      }
      // A successful SelfUpdate response ends the UI immediately, skipping the directory and
      // status checks.
      if (response.getStatus().isOK() && response instanceof AppResponse.SelfUpdate) {
        shutdownUIApp();
        return;
      }
      AppContext contxt = application.getContext();
      // check if install directory is used by other instance
      String installDir = installDirTextField.getText();
      // The lock is released before the in-use check, and the check runs only for an enabled,
      // non-empty directory field. A busy directory marks detailed error 110 in silent installs or
      // shows a message otherwise, then clears restart and shuts down.
      if (installDirTextField.isEnabled() && !(installDir == null) && !installDir.equals("")) {
        CoreUtil.releaseInstallDirLock();
        if (CoreUtil.isInstallDirAlreadyInUse(logger, installDir)) {
          String strMess = NLS.bind(Messages.InstallDirInUse, installDir);
          logger.error(strMess);
          if (contxt.isSilentInstall()) {
            CoreUtil.markDetailedError(null, 110);
          }
          if (!application.getContext().isSilentInstall()) {
            showMessage(strMess);
          }
          application.setRestart(false);
          shutdownUIApp();
          return;
        }
      }
      IStatus status = response.getStatus();
      if (!status.isOK()) {
        if (exception != null) {
          // log stack trace to wrapper log
          logger.err(this.getClass(), exception.getMessage(), exception);
        }
        if (contxt.isSilentInstall()) {
          String strMess;
          // For a silent install, code 0 is logged, printed to the console with "Error: " and
          // followed by shutdown. Code 1 only shows a dialog, and any other code does nothing
          // further here.
          if (status.getCode() == 0) {
            strMess = status.getMessage(); // formatted message
            logger.err(getClass(), strMess);
            logger.console("Error: " + strMess);
            shutdownUIApp();
            return;
          } else if (status.getCode() == 1) {
            displayDialog(new String[] { status.getMessage() });
          }
        } else {
          displayDialog(new String[] { status.getMessage() });
          backToHome();
        }
      } else {
        showNextFrame();
      }
    } catch (Exception ex) { // NOSONAR
      logger.error("Exception: " + ex.getMessage(), ex);
    } finally {
      try {
        nextButton.setEnabled(true);
      } catch (Exception ex) {
        logger.error("Exception while trying to enable next button .", ex);
      }
    }
  }

  @Override
  protected boolean validateInputs() {
    // Silent installs take the action from the trimmed user input, so a null value throws and is
    // caught by the caller. Interactive runs take it from the command-line arguments.
    AppContext contxt = application.getContext();
    IUserInput userInputAction = application.getUserInput("action");
    String actionName = contxt.isSilentInstall() ? userInputAction.getValue().trim() : application.getAppArgs().getArgValue("action");
    userInputAction.setValue(actionName);
    contxt.setAction(getAppAction(actionName));
    // find install dir
    String installDir = installDirTextField.getText();
    // Both values are written to the application's user inputs before validateInstallDir runs,
    // since that call takes no arguments.
    application.getUserInput("scriptConfirm").setValue(N);
    application.getUserInput("installDir").setValue(installDir);
    // validate installation directory
    IStatus status = application.validateInstallDir();
    if (!status.isOK()) {
      showMessage(status.getMessage());
      return false;
    }
    return true;
  }

  private AppAction getAppAction(String actionName) {
    // Any action whose name does not match an AppAction falls back to REVERT, for example an empty
    // or misspelled name.
    AppAction actionToPerform = Arrays.stream(AppAction.values()).filter(action -> action.getActionName().equals(actionName)).findAny()
        .orElse(AppAction.REVERT);
    return actionToPerform;
  }

  @Override
  public void showNextFrame() {
    // The next page takes this frame's position and is shown before this one is hidden, then moved
    // fully on screen; this frame is passed to insertFrame afterwards.
    UpdateManagerAbstractClass page = new RevertViewSessionsPage(application);
    preserveLocation(page);
    page.setVisible(true);
    setVisible(false);
    page.adjustFrameToVisibleLocation();
    insertFrame(this);
  }

}
