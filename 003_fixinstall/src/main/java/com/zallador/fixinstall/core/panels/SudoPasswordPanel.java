/*
 * Asks whether to use sudo and for the sudo password, as two installer inputs, and checks that the
 * password works before going on. validatePanel passes when another sudo panel is set or sudo is
 * declined. Otherwise it checks that which finds sudo, then runs sudo with the password written to
 * its stdin, and the exit code decides the result. The panel is hidden on Windows and for the GUI
 * app type.
 */
package com.zallador.fixinstall.core.panels;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.framework.ui.IUIControl;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SudoPasswordPanel implements IProductPanel {
	
	/**
	 * Keyed by input name. LinkedHashMap keeps the checkbox ahead of the password box when the
	 * inputs are listed.
	 */
	Map<String, IProductInput> inputs = null;
	String panelName = "";

	public SudoPasswordPanel() {
		inputs = new LinkedHashMap<>();

		IProductInput input = FixFrameworkUtil.createProductInput("sudoConfirm", true);
		input.setErrorMessage("Please Check/Uncheck 'Use Sudo'");
		IUIControl control = FixFrameworkUtil.createUIControl("sudoConfirm", IUIControl.Type.CHECKBOX);
		control.setLabelGUI("Use Sudo:");
		control.setLabelCmdline("Use Sudo:");
		control.setSizeHint(IUIControl.SizeHint.SMALL);
		input.setUIControl(control);
		inputs.put(input.getName(), input);

		input = FixFrameworkUtil.createProductInput("sudoPassword", true);
		input.setErrorMessage("Please Enter sudo Password");
		control = FixFrameworkUtil.createUIControl("isPassword", IUIControl.Type.PASSWORDBOX);
		control.setLabelCmdline("Sudo Password:");
		control.setLabelGUI("Sudo Password:");
		control.setSizeHint(IUIControl.SizeHint.MEDIUM);
		// The password control is nullable, and validatePanel sets this value to null whenever
		// sudo is declined.
		control.setNullable(true);
		input.setUIControl(control);
		inputs.put(input.getName(), input);
	}

	@Override
	public String getPanelName() {
		return (!panelName.isEmpty() ? panelName : "sudo.panel");
	}

	public String setPanelName(String name) {
		panelName = name;
		return name;
	}

	@Override
	public Collection<IProductInput> getProductInputs() {
		return inputs.values();
	}

	@Override
	public IProductInput getProductInput(String name) {
		return inputs.get(name);
	}

	@Override
	public String getPanelTitle() {
		return "Sudo Input";
	}

	@Override
	public IStatus validatePanel(Collection<IFixProduct> targetProducts, Collection<IFixProduct> affectedProducts, ISharedContext sharedContext,
			IProgressMonitor monitor, AppContext appContext) {
		IStatus status = null;

		/* If a new sudo panel has been set, skip the validation of this panel. */
		if (appContext.getSudoNewPanel() != null) {
			return Status.OK_STATUS;
		}

		try {
			String sudoConfirm = inputs.get("sudoConfirm").getValue();
			// Only Y, in any letter case, means sudo is wanted. Any other value, or null, clears
			// the stored password and passes the panel.
			if (sudoConfirm == null || !sudoConfirm.equalsIgnoreCase("Y")) {
				inputs.get("sudoPassword").setValue(null);
				return Status.OK_STATUS;
			}
			if (!isSudoInstalled(sharedContext.getLogger())) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "SUDO is not installed");
				return status;
			}

			String password = inputs.get("sudoPassword").getValue();

			// validateSudoPassword also returns false when sudo could not be started or an
			// exception occurred, so those cases are reported here as an invalid password too.
			if (validateSudoPassword(password.toCharArray(), sharedContext)) {
				status = Status.OK_STATUS;
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Invalid sudo password");
			}
		} catch (Exception ex) {
			// Any exception from the inputs or the checks becomes an ERROR status that carries it,
			// rather than reaching the caller.
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error occurred in validating panel", ex);
		}
		return status;
	}

	/**
	 * getAppType is compared with equals, so it must not return null on non-Windows systems.
	 */
	@Override
	public boolean hide(ISharedContext sharedContext, AppContext appContext) {

		// no need to show this panel in case we don't have *NIX OS
		return DistManUtils.isWindows() || DistManUtils.isWindows64() || appContext.getAppType().equals("app_gui");

	}

	private boolean isSudoInstalled(IFixLogger logger) {

		String[] cmdArray = new String[] { "which", "sudo" };
		Object[] cmdResult = null;
		try {
			cmdResult = DistManUtils.executeCommand(cmdArray, null, true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		// The result is read by position: index 2 is the exit code, and index 0 is the output,
		// which must contain /sudo.
		if (((Integer) cmdResult[2]).intValue() != 0) {
			return false;
		} else {
			return ((String) cmdResult[0]).indexOf("/sudo") >= 0;
		}
	}

	private boolean validateSudoPassword(char[] password, ISharedContext sharedContext) {
		IFixLogger logger = sharedContext.getLogger();

		/* Convert char array to String */
		String strPassword = new String(password);

		/* Clear the current user sudo cache */
		try {
			// sudo -K drops cached credentials, so sudo prompts for the password below. The flag
			// records whether the clearing worked.
			DistManUtils.executeCommand(new String[] { "sudo", "-K" }, null, true);
			sharedContext.setSudoCacheClearable(Boolean.TRUE);
		} catch (Exception e) {
			sharedContext.setSudoCacheClearable(Boolean.FALSE);
			logger.warn("SPWP" + "> " + "Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K", e);
		}

		/*
		 * Execute a 'sudo -S ls' (the password will be piped in as soon as
		 * the 'password:' is detected on stderr)
		 */
		String[] cmdArray;
		Process p = null;
		try {
			// -p fixes the prompt text that the loop looks for on stderr, and -S makes sudo read
			// the password from stdin. The exit code of ls then shows whether authentication
			// succeeded.
			cmdArray = new String[] { "sudo", "-p", "password:", "-S", "ls" };
			p = Runtime.getRuntime().exec(cmdArray, null);
		} catch (IOException e1) {
			logger.error("Failed the execution of following sudo command: \"sudo -p password: -S ls\"", e1);
			return false;
		}

		/* Prepare the streams, IO buffers and status variables */
		boolean isPasswordAlreadySent = false;
		boolean isRunning = true;
		int byteRead;
		int exitCode = -1;
		InputStream pOut = p.getInputStream();
		InputStream pErr = p.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		String errorText;

		/* While underlying process is running: */
		try {
			// Each pass drains the bytes now available on stdout and stderr, reacts to a prompt,
			// and then asks for the exit value. While sudo is still running, exitValue throws
			// IllegalThreadStateException, which waits 500 ms and loops again.
			while (isRunning) {
				try {
					/* Read available data from standard output */
					byteRead = 0;
					while (pOut.available() > 0) {
						byteRead = pOut.read();
						if (out != null) {
							out.write(byteRead);
						}
					}

					/* Read available data from standard error */
					while (pErr.available() > 0) {
						byteRead = pErr.read();
						if (err != null) {
							err.write(byteRead);
						}
					}

					errorText = new String(err.toByteArray(), StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH);

					// The first prompt gets the password and clears the stderr buffer. A second
					// prompt is taken as a rejected password: exitCode is never set from the
					// process, so it stays -1 and the method returns false.
					if (strPassword != null && errorText.indexOf("password:") >= 0) {

						BufferedWriter pIn = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));
						try {
							// The password is sent with a CRLF line end, and closing the writer
							// also closes sudo's stdin.
							pIn.append(strPassword).append("\r\n");
						} finally {
							pIn.flush();
							pIn.close();
						}

						logger.info(" Password piped to stdin.");

						/*
						 * If the password has already been sent but the message
						 * is repeated once more, it means that it failed.
						 */
						if (isPasswordAlreadySent) {
							break;
						} else {
							isPasswordAlreadySent = true;
							/*
							 * Reset the 'error' buffer, not wanting to detect
							 * 'password:' more than once
							 */
							err.reset();
						}
					}

					// Reached only after the process has ended. An exit value of 0 means the
					// password was accepted.
					exitCode = p.exitValue();
					isRunning = false;

				} catch (IllegalThreadStateException e) {
					Thread.sleep(500);
				}
			}
		} catch (Exception e) {
			logger.error("SPWP" + "> " + "An exception has occurred in validateSudoPassword(): " + e.getMessage(), e);
			return false;
		} finally {
			try {
				pOut.close();
				pErr.close();
				if (out != null) {
					out.flush();
					out.close();
				}
				if (err != null) {
					err.flush();
					err.close();
				}
			} catch (IOException ex) {
			}
		}

		return (exitCode == 0);
	}

	@Override
	public boolean noUI() {
		return false;
	}
}
