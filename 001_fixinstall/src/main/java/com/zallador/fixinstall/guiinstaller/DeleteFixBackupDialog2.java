package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixProgressListener;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.eclipse.core.runtime.IStatus;

/**
 * This class provides the second page of a wizard which enables us to delete
 * fix's backup.
 * 
 */
public class DeleteFixBackupDialog2 extends DeleteBackupAbstractPanel {

	private static final long serialVersionUID = 50210010907424556L;
	final static String DELETING_FIX_BACKUP_PLEASE_WAIT = Messages.DeleteFixBackupProgressMsg;
	private transient DeleteBackupFixes fixesForDeleteBackup;

	/**
	 * This constructor initializes data
	 * 
	 * @param application
	 *            - object which lets us perform fix operation
	 */
	public DeleteFixBackupDialog2(IFixApplication application) {
		super(application);
	}

	/** Initializes form components. */
	@Override
	protected void initComponents() throws Exception {
		this.setResizable(true);
		this.setBounds(0, 0, 692, 685);
		this.fixesForDeleteBackup = this.application.getContext()
				.getFixesForDeleteBackup();

		final JButton homeButton = createHomeButton();
		nextButton = createNextButton();
		
		// With an empty set there is nothing to delete, so the Delete button starts disabled; the
		// other buttons stay usable.
		if (fixesForDeleteBackup.getSetOfFixesForDeleteBackup().isEmpty()) {
			nextButton.setEnabled(false);
		}
		
		// The next button is reused as the Delete action, so its name and text are changed after
		// creation.
		nextButton.setName(Messages.DeleteButton);
		nextButton.setText(Messages.DeleteButton);

		// The cancel button is placed 7 pixels to the right of the next button's preferred width,
		// which depends on the Delete text set just above.
		final JButton cancelButton = createCancelButton(nextButton.getX()
				+ nextButton.getPreferredSize().width + 7, false);

		final JButton backButton = new JButton();
		GuiUtils.setCertainButtonSize(backButton, nextButton.getSize());
		backButton.setBorder(BorderFactory.createLineBorder(
				GuiUtils.DEFAULT_DELITE_COLOR, 1));
		// Back goes through the superclass handler, which returns to the previous wizard page.
		backButton.addActionListener(super::backButtonActionPerformed);

		Container mainPanel = getContentPane();

		mainPanel.setLayout(new GridBagLayout());

		final GridBagLayout mgrGridBagLayout = new GridBagLayout();

		mainPanel.setLayout(mgrGridBagLayout);

		MainFrameComponents.initMainFrame(mainPanel, this, nextButton,
				cancelButton, homeButton, backButton);

		// The home button is created for the shared frame layout but is never shown on this page.
		homeButton.setVisible(false);

		JPanel pnlComponents = new JPanel(new GridBagLayout());

		// The fixes to delete go in row 0 and stretch in both directions; the immutable fixes go
		// in row 1 and only stretch horizontally.
		pnlComponents.add(
				createFixesForDeletePanel(),
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
						.2, 1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(20, 0, 0, 0),
						0, 0));

		pnlComponents.add(createImmutableFixesPanel(),
				new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1,
						.8, 1, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

		mainPanel.add(pnlComponents, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						30, 15, 0, 15), 0, 0));

		// Icon loading reads a classpath resource; a missing resource makes initComponents throw.
		this.setIconImage(new ImageIcon(ImageIO.read(FinishPage.class
				.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/resources/" + Messages.InstallerIcon_wl)))
				.getImage());

		// The window cannot be sized below 682x685, even though the initial bounds are 692 wide.
		Dimension minimumSize = new Dimension(682, 685);
		mainPanel.setMinimumSize(minimumSize);
		mainPanel.setPreferredSize(minimumSize);
		this.setMinimumSize(minimumSize);
		this.setPreferredSize(minimumSize);

		// log application parameters
		CoreUtil.logVitals(logger, Activator.class);

		// A stored non-default position and size overrides the bounds set at the top of this
		// method.
		if (!hasDefaultDimmension()) {
			final Rectangle rectNonDefaultDimmension = getNonDefaultDimmension();

			this.setLocation(rectNonDefaultDimmension.getLocation());
			this.setSize(rectNonDefaultDimmension.getSize());
		}

		this.setBackground(GuiUtils.DEFAULT_DELITE_COLOR);

		this.setVisible(true);
	}

	/**
	 * This method creates a panel that contains a label and the table with
	 * the immutable fixes for backup deletion
	 * 
	 * @return A panel that contains the table with the immutable fixes
	 */
	private JPanel createImmutableFixesPanel() {

		final JLabel imlabel = new JLabel();
		imlabel.setText(Messages.DeleteFixBackupImutableLabel);
		final JScrollPane infoAboutFixesFrame = infoAboutFixesFrame(fixesForDeleteBackup
				.getImutableFixesForDeleteBackup());
		infoAboutFixesFrame.setBorder(BorderFactory.createLineBorder(
				GuiUtils.DEFAULT_DELITE_COLOR, 1));

		JPanel pnlComponents2 = new JPanel(new BorderLayout(5, 5));

		pnlComponents2.add(imlabel, BorderLayout.PAGE_START);

		pnlComponents2.add(infoAboutFixesFrame, BorderLayout.CENTER);

		return pnlComponents2;
	}

	/**
	 * This method creates a panel that contains a warning label and the table
	 * with the fixes whose backup will be deleted
	 * 
	 * @return A panel that contains the table with the fixes for backup
	 *         deletion
	 */
	private JPanel createFixesForDeletePanel() {

		final JScrollPane infoAboutFixesFrame = infoAboutFixesFrame(fixesForDeleteBackup
				.getFixesForDeleteBackup());
		infoAboutFixesFrame.setBorder(BorderFactory.createLineBorder(
				GuiUtils.DEFAULT_DELITE_COLOR, 1));
		final JLabel label = new JLabel();
		label.setText(Messages.DeleteBackupWarning);

		final JPanel pnlComponents1 = new JPanel(new BorderLayout(5, 5));

		pnlComponents1.add(label, BorderLayout.PAGE_START);

		pnlComponents1.add(infoAboutFixesFrame, BorderLayout.CENTER);

		return pnlComponents1;
	}

	/**
	 * This method run the remove operation on a specific fixes by which the
	 * fixes are selected to be deleted
	 */
	@Override
	protected void nextButtonActionPerformed() {
		// running the delete backup operation in the swing worker thread
		AbstractInstallDirPanel.AppResponseWrapper responseWrapper = launchSwingWorker(AbstractInstallDirPanel.AppOperationType.FIRST_PASS);
		// The wrapper is filled once the worker has finished, so its response is read only after
		// the progress dialog returns.
		AppResponse response = responseWrapper.getResponse();
		// no response when the deletion failed; the error was already shown
		if (response == null) {
			return;
		}

		IStatus status = response.getStatus();
		// A non-OK status never reaches here, because performAppOperations returns null for it.
		if (status.isOK()) {
			showNextFrame(new FinishDeleteBackupPage(application, status));
		}
	}

	@Override
	public AbstractInstallDirPanel.AppResponseWrapper launchSwingWorker(
			final AbstractInstallDirPanel.AppOperationType type) {

		// Runs the operation on a SwingWorker while a progress dialog is shown; the returned
		// wrapper holds the result once the worker finishes.
		final ProgressBarDialog guiMonitor = getGUIMonitor(UPDATE_MANAGER_TITLE);

		final SwingWorker<AppResponse, String> worker = getAppWorker(
				guiMonitor, type);

		final AbstractInstallDirPanel.AppResponseWrapper responseWrapper = new AbstractInstallDirPanel.AppResponseWrapper();

		worker.addPropertyChangeListener(e -> {
			if (e.getPropertyName().equals("state")) {
				SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
				if (state == SwingWorker.StateValue.DONE) {
					try {
						// get() does not block here because the state is already DONE; an
						// exception from the background task is logged and leaves the response
						// null.
						AppResponse response = worker.get();
						responseWrapper.setResponse(response);
						guiMonitor.dispose();
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			} else if (e.getPropertyName().equals("progress")) {
				Integer progress = (Integer) e.getNewValue();
				guiMonitor.setValue(progress);
				guiMonitor.setStringPainted(true);
			}
		});

		// The worker starts before the monitor is shown, so showing the dialog cannot delay the
		// work from starting.
		worker.execute();
		guiMonitor.setVisible(true);

		// The worker's done() may close the dialog before the DONE listener runs, so the result
		// is taken here as well once the worker has finished.
		if (worker.isDone()) {
			try {
				responseWrapper.setResponse(worker.get());
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

		return responseWrapper;
	}

	/**
	 * Progress listener calls from the fix application are forwarded to the progress dialog: work
	 * counts become worker progress and messages are published.
	 */
	@Override
	public SwingWorker<AppResponse, String> getAppWorker(
			final ProgressBarDialog guiMonitor,
			final AbstractInstallDirPanel.AppOperationType type) {
		return new SwingWorker<AppResponse, String>() {

			@Override
			protected AppResponse doInBackground() throws Exception {
				return performAppOperations(type,
						new FixProgressMonitor(new IFixProgressListener() {

							@Override
							public void worked(int completedWorks) {
								// Progress is only pushed when the bar has a set range; an
								// indeterminate bar ignores numbers.
								if (!guiMonitor.isIndeterminate()) {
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
								// Each subtask name is replaced with one fixed wait message.
								publish(DeleteFixBackupDialog2.DELETING_FIX_BACKUP_PLEASE_WAIT);
							}
						}));
			}

			@Override
			protected void process(final List<String> msgs) {
				// Messages are batched by SwingWorker; each one overwrites the last, so only the
				// newest stays visible.
				for(String msg: msgs) {
					guiMonitor.setString(msg);
				}
			}

			@Override
			protected void done() {
				// The dialog is disposed here and in the DONE listener; both paths run on the
				// event thread.
				guiMonitor.dispose();
				guiMonitor.getParent().requestFocus();
			}
		};
	}

	/**
	 * Only FIRST_PASS does anything; any other type returns null. Errors are shown to the user
	 * here, and a null response is returned for them.
	 */
	@Override
	protected AppResponse performAppOperations(
			final AbstractInstallDirPanel.AppOperationType type,
			final FixProgressMonitor monitor) {

		AppResponse response = null;
		if (AbstractInstallDirPanel.AppOperationType.FIRST_PASS == type) {
			logger.debug(Messages.DeleteBackupExecutingMsg);
			try {

				// removing backup fix
				IStatus status = this.application.deleteFixBackup(
						application.getUserInput("installDir").getValue(),
						fixesForDeleteBackup, monitor);
				if (!status.isOK()) {
					// A failed status is reported and gives no response, so the caller will not
					// move to the finish page.
					showMessage(status.getMessage());
				} else {
					response = new AppResponse(status);
				}
			} catch (Exception e) {
				logger.err(this.getClass(),
						Messages.DeleteBackupExecutingPerformAppOpr
								+ e.getMessage(), e);
				showMessage(Messages.DeleteBackupCannotDeleteBackup);
			}

		}

		return response;
	}

	/**
	 * This method show frame and close this frame
	 * 
	 * @param frame
	 *            object which extends from frame
	 */
	public void showNextFrame(UpdateManagerAbstractClass frame) {
		// The next frame is centered and shown before this one is hidden, so there is always a
		// visible window during the switch.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		this.setVisible(false);
		frame.adjustFrameToVisibleLocation();
	}
}
