/*
 * Entry point for a desktop application built on the Swing Application Framework. main launches
 * it, blocks on EXIT_LOCK until shutdown notifies, and then joins the recorded Swing dispatch
 * thread if one was registered. initialize obtains an IFixApplication from an OSGi service,
 * installs a Synth look and feel, refuses to run when another instance is detected, and processes
 * the arguments. startup then opens a single window chosen by the action name. Any failure goes
 * through shutItDown, which flags the request so startup does nothing and queues shutdown on the
 * event thread.
 */
package com.zallador.fixinstall.guiinstaller;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppInfoService;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.application.Activator;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixApplicationProvider;
import com.zallador.fixinstall.framework.IFixLogger;

import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jdesktop.application.Application;
import org.osgi.framework.ServiceReference;

/**
 * The Class UpdateManagerApplication.
 */
@SuppressWarnings("restriction")
public class UpdateManagerApplication extends Application {

	/**
	 * Monitor that main waits on after launch; shutdown calls notify, which wakes a single waiter,
	 * and main is that waiter.
	 */
	public static final Object EXIT_LOCK = new Object();

	/** The application. */
	private IFixApplication application;

	/**
	 * Set by shutItDown, so a startup that follows a failed initialize returns without opening a
	 * window.
	 */
	private boolean shutdownRequested;

	/**
	 * Stays null unless setSwingDispatchThread is called, in which case main returns right after
	 * being woken instead of joining threads.
	 */
	private static Thread swingDispatchThread;
	/**
	 * Set at the end of shutdown and read through isShuttingDown, so startup also stops after the
	 * exit-now path.
	 */
	private static boolean shuttingDown;
	private static boolean rebootedSession;

	/*
	 * (non-Javadoc)
	 *
	 * @see org.jdesktop.application.Application#initialize(java.lang. String[])
	 */
	@Override
	public void initialize(String[] args) {
		CoreUtil.checkTempDirectory();
		try {
			// Returns false when the provider's createApplication status is not OK; application
			// then stays null, which printError handles by printing to stdout.
			if (initializeP2ServerData()) {
				SynthLookAndFeel laf = new SynthLookAndFeel();

				// laf.xml is read from the classpath, and any resource paths inside it resolve
				// relative to this class.
				laf.load(
						UpdateManagerApplication.class
								.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/laf.xml"),
						UpdateManagerApplication.class);
				UIManager.setLookAndFeel(laf);


                AppInfoService infoService = application.getContext().getAppInfoService();
				UpdateManagerAbstractClass.setVersion(infoService.getVersion());
				System.out.println("Software AG Update Manager Version:"
						+ UpdateManagerAbstractClass.version);
				IFixLogger logger = application.getLogger();
				// A restarted session skips the running-instance check.
				if (!application.isRestart() && CoreUtil.isSumAlreadyRunning(logger)) {
					String strMess = "Update Manager detects that an instance is already running from this directory and cannot start.";
					CoreUtil.markDetailedError(
							new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMess), 110);
					System.out
							.println(strMess
									+ "If you do not have an instance running, a file might be locked. Delete the file:"
									+ CoreUtil.getSumLockFile().getAbsolutePath() + " and try again.");
					// The frame only parents the message dialog; the dialog is modal, so shutdown
					// is queued only after the user dismisses it.
					JFrame parentComponent = new JFrame();
					JOptionPane.showMessageDialog(parentComponent,
							strMess);
					parentComponent.setVisible(false);
					shutItDown();
					return;
				}

				IStatus status = this.application.processAppArgs(args).getStatus();
				if (!status.isOK()) {
					printErrorAndExit(status.getMessage());
					return;
				}

				// Calls shutdown directly instead of shutItDown; shutdown itself sets
				// shuttingDown, so startup still returns early.
				if (application.isExitNow()) {
					shutdown();
					return;
				}
			} else {
			    printErrorAndExit("P2 initialization failed");
			    return;
			}
			// Reached only when every check passed; the restart flag is stored statically for
			// isRebootedSession.
			boolean booRestart = this.application.isRestart();
			setRebootedSession(booRestart);

		} catch (Exception ex) {
			// Application is null when the failure happens before initializeP2ServerData assigns
			// it, so the trace goes to stderr instead.
			if (this.application != null) {
				this.application.getLogger().error(ex.getMessage(), ex);
			} else {
				ex.printStackTrace();
			}
			shutItDown();
		}
	}

	public IFixApplication getFixApp() {
		return this.application;
	}

	private void printErrorAndExit(String message) {
		printError(message);
		shutItDown();
	}

	private void printError(String message) {
		if (this.application != null) {
			this.application.getLogger().error(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * The flag is set synchronously, so a startup that runs before the queued shutdown still sees
	 * it and returns.
	 */
	private void shutItDown() {
		shutdownRequested = true;
		SwingUtilities.invokeLater(this::shutdown);
	}

	public static void setRebootedSession(boolean rebootedSession) {

		UpdateManagerApplication.rebootedSession = rebootedSession;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.jdesktop.application.Application#shutdown()
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		synchronized (EXIT_LOCK) {
			try {
				EXIT_LOCK.notify();
			} catch (Exception ex) {
				this.application.getLogger().error("Exception in shutdown method : ", ex);
			}
		}

		shuttingDown = true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.jdesktop.application.Application#startup()
	 */
	@Override
	public void startup() {
		if (shutdownRequested || isShuttingDown()) {
			return;
		}
		try {

			// The action argument (a silent run's action input) picks the first window; any other
			// value, or none, opens the install-directory panel, whatever action the preferences saved.
			String actionName = this.application.getContext().isSilentInstall()
					? this.application.getUserInput("action").getValue()
					: this.application.getAppArgs().getArgValue("action");

			// Action names are compared case-insensitively and the first match wins; two of the
			// branches compare against string literals rather than AppAction names.
			if (AppAction.CREATE_IMAGE.getActionName().equalsIgnoreCase(actionName)) {
				CreateImagePanel page = new CreateImagePanel(this.application);
				page.setVisible(true);
			} else if ("Create inventory".equalsIgnoreCase(actionName)) {
				CreateInventoryPanel page = new CreateInventoryPanel(this.application);
				page.setVisible(true);
			} else if (AppAction.REVERT.getActionName().equalsIgnoreCase(actionName)) {
				RevertInstallDirPage page = new RevertInstallDirPage(this.application);
				page.setVisible(true);

			} else if (AppAction.UTILITY_PASSWORD_ENCRYPTION.getActionName().equalsIgnoreCase(actionName)) {
				PasswordEncryptPage page = new PasswordEncryptPage(this.application);
				page.setVisible(true);

			} else if ("fixBackupCleanup".equalsIgnoreCase(actionName)) {
				DeleteBackupPanel page = new DeleteBackupPanel(this.application);
				// Of all the windows opened here, only this one is explicitly centered on screen.
				page.setLocationRelativeTo(null);
				page.setVisible(true);
			}

			else {
				InstallDirPanel page = new InstallDirPanel(this.application);
				page.setVisible(true);
			}
		} catch (HeadlessException headlsExc) {
		    // A HeadlessException means no display is available, so the user is pointed to the
		    // command-line variant before exiting.
		    CoreUtil.markDetailedError(null, -1);
		    printErrorAndExit("Please use graphical command (UpdateManagerGUI) only in graphical environment. For console only environment you can use UpdateManagerCMD");
		}
		catch (Exception e) {
            if (this.application != null) {
                this.application.getLogger().err(getClass(), e.getMessage(), e);
            } else {
                e.printStackTrace();
            }
            printErrorAndExit(e.getMessage());
		}
	}

	/**
	 * Left empty, so the framework's default window configuration is not applied.
	 */
	protected void configureWindow(Window root) {
	}

	public static UpdateManagerApplication getApplication() {
		return Application.getInstance(UpdateManagerApplication.class);
	}

	public static void main(String[] args) {
		launch(UpdateManagerApplication.class, args);
		synchronized (EXIT_LOCK) {
			try {
                EXIT_LOCK.wait();
            } catch (Exception e) {
                // Interrupted while waiting; continue with the exit sequence.
            }
		}
		// With no dispatch thread registered there is nothing to join, so main ends as soon as it
		// is woken.
		if (swingDispatchThread == null) {
			return;
		}
		ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
		joinThreads(threadGroup);
	}

	/**
	 * Walks this group and its subgroups recursively and joins only the registered dispatch
	 * thread, so main returns only after that thread ends; activeCount is an estimate, and
	 * enumerate reports how many entries it actually filled.
	 */
	private static void joinThreads(ThreadGroup threadGroup) {
		int cnt = threadGroup.activeCount();
		if (cnt > 0) {
			Thread[] threads = new Thread[cnt];
			int actualCnt = threadGroup.enumerate(threads);
			if (actualCnt > 0) {
				for (int i = 0; i < actualCnt; i++) {
					if (threads[i] != null && threads[i] == swingDispatchThread) {
						try {
                            threads[i].join();
                        } catch (Exception e) {
                            // Ignore sometimes this may be interrupted exception
                        }
					}
				}

			}
		}
		cnt = threadGroup.activeGroupCount();
		if (cnt > 0) {
			ThreadGroup[] threadgroups = new ThreadGroup[cnt];
			int actualCnt = threadGroup.enumerate(threadgroups);
			if (actualCnt > 0) {
				for (int i = 0; i < actualCnt; i++) {
					if (threadgroups[i] != null) {
						joinThreads(threadgroups[i]);
					}
				}
			}
		}

	}

	private boolean initializeP2ServerData() {
		ServiceReference reference = Activator.getContext()
				.getServiceReference(IFixApplicationProvider.class.getName());
		IFixApplicationProvider appProvider = (IFixApplicationProvider) Activator.getContext()
				.getService(reference);
		// Requests the application under the "app_gui" identifier from the OSGi-registered
		// provider.
		AppResponse.Application response = appProvider.createApplication("app_gui");
		if (response.getStatus().isOK()) {
			this.application = response.getApplication();
			return true;
		}
		return false;
	}

	public static synchronized void setSwingDispatchThread(Thread t) {
		swingDispatchThread = t;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	public static boolean isRebootedSession() {
		return rebootedSession;
	}
}
