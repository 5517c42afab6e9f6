/*
 * Checks the values a user gives for a run and turns each check into an Eclipse IStatus: the
 * action, the install directory, the image file, the script confirmation and script file, the
 * image-creation option and diagnoser codes. Most checks also store what they accept in the shared
 * AppContext, and later checks branch on that state. validateAction sets the action the other
 * checks test, validateCreateEmpowerImage sets the flags validateInstallDirectory reads, and
 * validateScriptConfirmation sets the record flag validateScriptFile needs. Most methods catch
 * exceptions into ERROR statuses and pass their result to logStatus.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ScriptingSession;
import com.zallador.fixinstall.app.UserInput;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.inventory.InventoryFile;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class UserInputValidations {

	private static final IFixLogger logger = LoggerFactory.getLogger(UserInputValidations.class);

	/**
	 * Throwing here blocks instances even when the constructor is reached through reflection.
	 */
	private UserInputValidations() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Validation for Install Directory.
	 *
	 * @param appContext
	 *            application context
	 * @param inputs
	 *            the Map of user inputs holding the install directory
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateInstallDirectory(AppContext appContext, Map<String, UserInput> inputs) {
		logger.debug("->validateInstallDir"); //$NON-NLS-1$
		String message = null;
		Activator.getContext().getBundle().getSymbolicName();
		IStatus status = Status.OK_STATUS;
		try {
			// Creating an image with the create-image flag set skips every directory check and
			// returns OK before the input is read.
			if (skipValidationAction(appContext)) {
				return Status.OK_STATUS;
			}
			// The install directory comes back normalized and absolute, and the same value is
			// written back into the inputs map.
			String installDir = normalizeDirInput(inputs, appContext);

			if (StringUtility.isBlank(installDir)) {
				message = Messages.App_Installdir_Empty;
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
			}
			File installDirFile = new File(installDir);
			// In inventory mode the path names a file, so a missing path gets the inventory-file
			// message instead.
			if (!installDirFile.exists()) {
				message = Messages.App_Installdir_Notexist;
				if (appContext.isInventoryFile()) {
					message = Messages.App_InventoryFile_NotExist;
				}
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
			}
			// In inventory mode the path is a file, not an install tree, so loadInventoryFile
			// decides the status and the install/products checks are skipped. The name and file
			// are stored first so they are already in the context passed to InventoryFile.
			if (appContext.isInventoryFile()) {
				appContext.setInstallDirectoryName(installDirFile.getAbsolutePath());
				appContext.setInstallDirectory(installDirFile);
				InventoryFile invFile = new InventoryFile(appContext);
				return invFile.loadInventoryFile();
			}
			File child = null;
			// A valid tree needs both install and install/products under the root. Only existence
			// is tested, so a plain file with either name would also pass.
			child = new File(installDirFile, "install"); //$NON-NLS-1$
			if (!child.exists()) {
				message = Messages.App_Installdir_Invalid_wl;
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
			}
			child = new File(installDirFile, "install/products"); //$NON-NLS-1$
			if (!child.exists()) {
				message = Messages.App_Installdir_Invalid_wl;
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
			}

			// The directory is stored before the symlink check, so a failing symlink check still
			// leaves these values in the context.
			appContext.setInstallDirectoryName(installDirFile.getAbsolutePath());
			appContext.setInstallDirectory(installDirFile);

			// An OK result returns at once. A non-OK result drops out of the try, and the return
			// after finally hands it back. An exception instead yields an ERROR carrying the
			// exception as its cause.
			status = validateSymLinkDirectory(installDirFile);
			if(status.isOK()) {
				return status;
			}
			
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Installdir_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, ex); //$NON-NLS-1$
		} finally {
			logStatus(status);
			logger.debug("<-validateInstallDir"); //$NON-NLS-1$
		}
		return status;
	}
	
	/**
	 * Validates the symbolic links of the installation against the install root
	 * recorded in the first profile's config.ini.
	 *
	 * @param installDirFile
	 *            the installation directory
	 * @return the <code>IStatus</code> object
	 */
	private static IStatus validateSymLinkDirectory(File installDirFile) {
		logger.debug("->validateSymLinkDirectory"); //$NON-NLS-1$
		// listFiles returns null when profiles is missing or not a directory, and the check below
		// treats that the same as having no profiles.
		File profilesDir = new File(installDirFile + File.separator + "profiles"); //$NON-NLS-1$
		File[] profiles = profilesDir.listFiles();
		// The check runs only with more than one entry. With zero or one profile, or no profiles
		// directory, control goes to the skip message and an OK status.
		if ((profiles != null) && (profiles.length > 1)) {
			ArrayList<String> profilesNames = new ArrayList<>();
			for(File prof: profiles) {
				profilesNames.add(prof.toString());
			}
			logger.debug("Found profiles in " + installDirFile.toString() + " are ->" + profilesNames); //$NON-NLS-1$ //$NON-NLS-2$
			// Looking in the first profile config.ini
			String configIniStr = profiles[0].toString() + File.separator + "configuration" + File.separator //$NON-NLS-1$
					+ "config.ini"; // SAG_root/profiles/IS/configuration/config.ini //$NON-NLS-1$
			File configIniFile = new File(configIniStr);
			if (configIniFile.exists()) {
				// First read from config.ini and then get the
				// com.zallador.install.root
				try (FileInputStream configIni = new FileInputStream(configIniStr)) {
					Properties configIniProps = new Properties();
					configIniProps.load(configIni);
					// A config.ini without this property yields null, which is passed on to
					// CoreUtil unchanged.
					String rootInstallDir = configIniProps.getProperty("com.zallador.install.root"); //$NON-NLS-1$
					// When config.ini can be read, the result of CoreUtil's symlink comparison
					// becomes the result of this method.
					return CoreUtil.validateSymLinkFiles(rootInstallDir, installDirFile);
				} catch (Exception e) {
					// A failed read or a failed comparison is only logged. Control then falls
					// through to the OK status below, as if the check had been skipped.
					logger.error("Failed to validate symlink directory ", e); //$NON-NLS-1$
				}
			}
			// This line is reached both when config.ini is absent and when reading it threw.
			logger.debug("Profile " + profiles[0] + " is corrupted, because " + configIniFile.toString() //$NON-NLS-1$ //$NON-NLS-2$
					+ " is missing. Skipping the SymLink validation!"); //$NON-NLS-1$
		}
		String msg = "Not found profiles in " + installDirFile.toString() + ". Skipping the SymLink validation!"; //$NON-NLS-1$ //$NON-NLS-2$
		logger.debug(msg);
		// A skipped check is reported as OK, so the caller accepts the install directory.
		IStatus status = new Status(IStatus.OK, "com.zallador.fixinstall.core", msg); //$NON-NLS-1$
		logger.debug("<-validateSymLinkDirectory"); //$NON-NLS-1$
		return status;
	}

	/**
	 * True only when the action is CREATE_IMAGE and the create-image flag is set. The Boolean
	 * result of the conditional is unboxed to the boolean return value.
	 */
	private static final boolean skipValidationAction(AppContext appContext) {
		return ((appContext.getAction() == AppAction.CREATE_IMAGE && appContext.isCreateEmpowerImage()) ? Boolean.TRUE
				: Boolean.FALSE);

	}
	
	private static String normalizeDirInput(Map<String, UserInput> inputs, AppContext appContext) {
		// The map must hold an installDir entry. A missing entry throws NullPointerException,
		// which validateInstallDirectory catches into an ERROR. A null value becomes an empty
		// string, which the caller reports as empty.
		String installDir = inputs.get("installDir").getValue() != null ? inputs.get("installDir").getValue() : "";  //$NON-NLS-1$
		
		// Validate and reformat the user input whether right or wrong to pick the absolute path
		logger.debug("InstallDir: " + installDir); //$NON-NLS-1$
		if (StringUtility.isNotBlank(installDir)) {
			// URI normalization removes dot segments. For example, /opt/app/../app/ becomes
			// /opt/app after getAbsolutePath. A relative path is resolved against the working
			// directory by toURI.
			URI normalized = new File(installDir).toURI().normalize();
			inputs.get("installDir").setValue(new File(normalized).getAbsolutePath());
			installDir = inputs.get("installDir").getValue();
		}
		// With the internal flag the value can be a semicolon-separated list of directories, and
		// only the first is checked. For example, /a;/b gives /a. Normalization runs on the whole
		// string before this split.
		if (appContext.isInternalFlag()) {
			installDir = installDir.split(";")[0]; 
		}
		return installDir;
	}

	/**
	 * Validation for Create Empower Image.
	 *
	 * @param option
	 *            the selected image creation option
	 * @param appContext
	 *            application context
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateCreateEmpowerImage(String option, AppContext appContext) {
		logger.debug("->validateCreateEmpowerImage"); //$NON-NLS-1$
		IStatus status = null;
		try {
			// The option matters only for CREATE_IMAGE with a non-null option; every other case
			// returns OK without touching the context.
			if (appContext.getAction() != AppAction.CREATE_IMAGE || option == null) {
				return Status.OK_STATUS;
			}
			if (option.equalsIgnoreCase("L") || option.equalsIgnoreCase("Y")) { //$NON-NLS-1$ //$NON-NLS-2$
				appContext.setCreateEmpowerImage(true);
			} else if (option.equalsIgnoreCase("I") || option.equalsIgnoreCase("N")) { //$NON-NLS-1$ //$NON-NLS-2$
				appContext.setCreateEmpowerImage(false);
			} else if (option.equalsIgnoreCase("C")) {//$NON-NLS-1$ // inventory file
				appContext.useInventoryFile(true);
				appContext.setCreateEmpowerImage(false);
			}
		} catch (Exception ex) {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in validateCreateEmpowerImage", ex); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			logStatus(status);
			logger.debug("<-validateCreateEmpowerImage"); //$NON-NLS-1$
		}

		// The result is OK on every path, including after an exception. The error status built in
		// the catch is only logged by the finally block.
		status = Status.OK_STATUS;
		return status;
	}

	/**
	 * Validation for Script confirmation.
	 *
	 * @param option
	 *            the script confirmation option
	 * @param appContext
	 *            application context
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateScriptConfirmation(String option, AppContext appContext) {
		logger.debug("->validateScriptConfirmation"); //$NON-NLS-1$
		String message = null;
		IStatus status = null;

		// Silent mode returns before the action is checked, so recordScript keeps whatever value
		// it already had.
		if (appContext.isSilentInstall()) {
			logger.debug("Skip validation in silent mode!"); //$NON-NLS-1$
			logger.debug("<-validateScriptConfirmation"); //$NON-NLS-1$
			return Status.OK_STATUS;
		}

		try {
			// A confirmation is asked for only in the install, uninstall and create-script
			// actions; any other action passes.
			if (appContext.getAction() != AppAction.INSTALL_IMAGE && appContext.getAction() != AppAction.INSTALL_ONLINE
					&& appContext.getAction() != AppAction.UNINSTALL
					&& appContext.getAction() != AppAction.CREATE_SCRIPT) {
				status = Status.OK_STATUS;
				return status;
			}
			if (option == null || option.equals("")) { //$NON-NLS-1$
				message = Messages.App_Scriptconfirm_Empty;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}
			// Y or N, in any case, sets the record flag that validateScriptFile reads. Any other
			// text is an ERROR that quotes the option.
			if (option.equalsIgnoreCase("Y")) { //$NON-NLS-1$
				appContext.setRecordScript(true);
			} else if (option.equalsIgnoreCase("N")) { //$NON-NLS-1$
				appContext.setRecordScript(false);
			} else {
				message = NLS.bind(Messages.App_Scriptconfirm_Invalid, option);
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Scriptconfirm_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in validateScriptConfirmation", ex); //$NON-NLS-1$ //$NON-NLS-2$
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateScriptConfirmation"); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * Validation for update confirmation.
	 *
	 * @param option
	 *            the update confirmation option
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateUpdateConfirmation(String option) {
		logger.debug("->validateUpdateConfirmation"); //$NON-NLS-1$
		IStatus status = null;
		try {
			// Any non-empty value is accepted; only null or an empty string fails.
			if (option == null || option.equals("")) { //$NON-NLS-1$
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "update cofirm option is empty"); //$NON-NLS-1$ //$NON-NLS-2$
				return status;
			}
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error validateUpdateConfirmation", ex); //$NON-NLS-1$ //$NON-NLS-2$
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateUpdateConfirmation"); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * validate empower credentials
	 *
	 * @param appContext
	 *            the context
	 * @return IStatus
	 */
	public static IStatus validateEmpowerCredentials(AppContext appContext, Map<String, UserInput> inputs) {
		// Every path through this method returns OK. The action and session-ID tests do not change
		// the result; the session ID is read only for the three listed actions.
		if (!(appContext.getAction() == AppAction.INSTALL_ONLINE || appContext.getAction() == AppAction.CREATE_IMAGE
				   || appContext.getAction() == AppAction.CREATE_SCRIPT)) { // If action is not INSTALL_ONLINE || CREATE_IMAGE || CREATE_SCRIPT
				return Status.OK_STATUS;
			}

			if (!Settings.getSPMSessionID().isEmpty()) { // If SPM session_id is provided
				return Status.OK_STATUS;
			}
		return Status.OK_STATUS;
	}

	/**
	 * Validation for Image File Name.
	 *
	 * @param appContext
	 *            Application context
	 * @param imageFile
	 *            Image File name
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateImageFile(AppContext appContext, String imageFile) {
		logger.debug("->validateImageFile"); //$NON-NLS-1$
		// A launcher image replaces the argument, and this happens before the action is checked.
		if (appContext.getLauncherImage() != null) {
			logger.debug("Validate image file from launcher call..."); //$NON-NLS-1$
			imageFile = appContext.getLauncherImage().toString();
		}
		String message = null;
		IStatus status = null;

		try {
			// Only INSTALL_IMAGE and CREATE_IMAGE check the image file; other actions pass.
			if (appContext.getAction() != AppAction.INSTALL_IMAGE && appContext.getAction() != AppAction.CREATE_IMAGE) {
				return Status.OK_STATUS;
			}
			if (imageFile == null || imageFile.trim().equals("")) { //$NON-NLS-1$
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Imagefile_Empty); //$NON-NLS-1$
			}

			imageFile = imageFile != null ? imageFile.trim() : imageFile;
			File file = new File(imageFile);

			// A path that names an existing directory is rejected for both actions.
			if (file.isDirectory()) {
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Imagefile_NotDir); //$NON-NLS-1$
			}

			File parent = file.getParentFile();
			// A bare name such as fix.zip has no parent. It is then resolved against the user.dir
			// working directory, so the parent checks below have a directory to test.
			if (parent == null) {
				File defaultDir = new File(System.getProperty("user.dir") + File.separator + imageFile);//$NON-NLS-1$
				file = defaultDir;
			}
			if (appContext.getAction() == AppAction.CREATE_IMAGE) {
				// For image creation the target file need not exist yet, but its parent must be an
				// existing directory. The image becomes the destination repository.
				if (file.getParentFile().isDirectory() && file.getParentFile().exists()) {
					appContext.setImageFile(file);
					appContext.setImageFileName(file.getAbsolutePath());
					appContext.setDestinationRepo(
							RepositoryFactory.createFixRepo(FixRepo.RepoType.IMAGE, file.getAbsolutePath()));
				} else {
					return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Imagefile_Dirnotexist); //$NON-NLS-1$
				}
			} else if (appContext.getAction() == AppAction.INSTALL_IMAGE) {
				// An http or https image path throws here. The catch below turns it into an ERROR
				// with the image-file error message.
				if ((imageFile == null) || imageFile.startsWith("http:") || imageFile.startsWith("https:")) { //$NON-NLS-1$

					throw new Exception(Messages.App_Imagefile_Error);
				}

				// For installation the file must exist and be a zip with both content.jar and
				// artifacts.jar at its root. A file that is not a zip makes ZipFile throw, which
				// the catch reports as an ERROR.
				if (!file.exists()) {
					return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Imagefile_Notexist); //$NON-NLS-1$

				}

				ZipFile zipFile = new ZipFile(file);
				boolean invalid = false;
				try {
					ZipEntry entry = zipFile.getEntry("content.jar"); //$NON-NLS-1$
					if (entry == null) {
						invalid = true;
					}
					entry = zipFile.getEntry("artifacts.jar"); //$NON-NLS-1$
					if (entry == null) {
						invalid = true;
					}
				} finally {
					// Closing in finally releases the zip handle even if getEntry throws.
					zipFile.close();
				}

				if (invalid) {
					return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Imagefile_Invalid); //$NON-NLS-1$
				}
				appContext.setImageFile(file);
				appContext.setImageFileName(file.getAbsolutePath());
				// Installing sets the image as the source fix repository, while creating sets it
				// as the destination repository.
				appContext.setFixRepo(RepositoryFactory.createFixRepo(FixRepo.RepoType.IMAGE, file.getAbsolutePath()));
			}
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Imagefile_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, ex); //$NON-NLS-1$
			// The exception is logged here with its stack trace, in addition to the ERROR status
			// that the finally block logs.
			logger.err(UserInputValidations.class, ex.getMessage(), ex);
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateImageFile"); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * Validation for Action.
	 *
	 * @param appContext
	 *            application context
	 * @param actionName
	 *            action name
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateAction(AppContext appContext, String actionName) {
		logger.debug("->validateAction"); //$NON-NLS-1$
		String message = null;
		IStatus status = null;
		try {
			if (actionName == null || actionName.equals("")) { //$NON-NLS-1$
				message = Messages.App_Action_Empty;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}
			AppAction match = null;
			// Both names are trimmed and compared case-sensitively, and the first matching
			// AppAction wins. For example, " install " matches an action whose name trims to
			// install, but "Install" does not.
			for (AppAction action : AppAction.values()) {
				if (action.getActionName().trim().equals(actionName.trim())) {
					match = action;
					break;
				}
			}
			if (match == null) {
				message = NLS.bind(Messages.App_Action_Invalid, actionName);
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}

			if (match.equals(AppAction.CREATE_IMAGE) || match.equals(AppAction.INSTALL_IMAGE)) {
				appContext.setAction(match);
			}
			// The raw name is stored untrimmed, while the action itself is the matched enum
			// constant.
			appContext.setActionRaw(actionName);// TODO is need to set actionRaw?
			appContext.setAction(match);
			status = Status.OK_STATUS;
			return status;
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Action_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, ex); //$NON-NLS-1$
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateAction"); //$NON-NLS-1$
		}
	}

	/**
	 * Check whether parallel executions and action name
	 *
	 * @param appContext
	 *            application context
	 * @param inputs
	 *            the Map which has values
	 * @param scriptingSession
	 *            the scripting session, may be null
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateActionForParallelExecutions(AppContext appContext, Map<String, UserInput> inputs, // NOSONAR
			ScriptingSession scriptingSession) {
		logger.debug("->validateActionForParallelExecutions"); //$NON-NLS-1$
		String message = null;
		IStatus status = null;
		try {
			// When the run targets several installations, only the two install actions are
			// allowed; any other action is an ERROR.
			if (isParallelExecutions(appContext, inputs, scriptingSession)
					&& (appContext.getAction() != AppAction.INSTALL_ONLINE
							&& appContext.getAction() != AppAction.INSTALL_IMAGE)) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", //$NON-NLS-1$
						"Only install action is supported for parallel executions");
				return status;
			}

			return Status.OK_STATUS;
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Action_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, ex); //$NON-NLS-1$
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateActionForParallelExecutions"); //$NON-NLS-1$
		}
	}

	private static boolean isParallelExecutions(AppContext appContext, Map<String, UserInput> inputs,
			ScriptingSession scriptingSession) {

		// With the internal flag, a semicolon after the first character marks a list of targets.
		// For example, /a;/b has one at index 2, so it counts as parallel; a semicolon at index 0
		// does not. A null value would throw, and the caller catches that into an ERROR.
		if (appContext.isInternalFlag()) {
			String installDir = inputs.get("installDir").getValue(); // NOSONAR
			if (installDir.indexOf(';') > 0) { // $NON-NLS-1$ //NOSONAR
				return true;
			}
		}

		// A scripting session with at least one sub-session also counts as a parallel run. A null
		// session, or null or empty sub-sessions, does not.
		if ((scriptingSession != null) && (scriptingSession.getSubSessions() != null)
				&& (!scriptingSession.getSubSessions().isEmpty())) {
			return true;
		}

		return false;
	}

	/**
	 * Validation for script file
	 *
	 * @param scriptFile
	 *            the script path
	 * @param appContext
	 *            application context
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateScriptFile(String scriptFile, AppContext appContext) {// NOSONAR //$NON-NLS-1$
		logger.debug("->validateScriptFile"); //$NON-NLS-1$
		String message = null;
		IStatus status = null;
		try {
			// A script file is needed only when validateScriptConfirmation has turned recording
			// on; otherwise any value passes.
			if (appContext.isRecordScript() == false) {
				status = Status.OK_STATUS;
				return status;
			}
			if (scriptFile == null || scriptFile.equals("")) { //$NON-NLS-1$
				message = Messages.App_Scriptfile_Empty;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}

			File file = new File(scriptFile);

			// The directory test runs on the name as given, before .txt is added.
			if (file.isDirectory()) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.App_Scriptfile_NotDir); //$NON-NLS-1$
				return status;
			}

			// The suffix test is case-sensitive. For example, out becomes out.txt, run.txt is
			// unchanged, and run.TXT becomes run.TXT.txt.
			if (!scriptFile.endsWith(".txt")) { //$NON-NLS-1$
				scriptFile += ".txt"; //$NON-NLS-1$
			}
			file = new File(scriptFile);
			File parent = file.getParentFile();
			// A bare name such as out.txt has no parent and is rejected, unlike image files, which
			// fall back to the working directory.
			if (parent == null) {
				message = Messages.App_Scriptfile_Dirnotexist;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}

			if (parent.isDirectory() && parent.exists()) {
				appContext.setScriptFile(file);
				appContext.setScriptFileName(file.getAbsolutePath());
			} else {
				message = Messages.App_Scriptfile_Dirnotexist;
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				return status;
			}

			status = Status.OK_STATUS;
		} catch (Exception ex) {
			message = NLS.bind(Messages.App_Scriptfile_Error, ex.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, ex); //$NON-NLS-1$
			return status;
		} finally {
			logStatus(status);
			logger.debug("<-validateScriptFile"); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * Validation for code to run diagnoser.
	 *
	 * @param value
	 *            Code from user
	 * @param appContext
	 *            application context
	 * @return the <code>IStatus</code> object
	 */
	public static IStatus validateDiagnoserKey(String value, AppContext appContext) {
		Collection<String> allCDs = new ArrayList<>();
		// A null or empty value passes without touching the context, so any codes stored earlier
		// are kept.
		if (value != null && !value.isEmpty()) {
			// Each code must be digits, an underscore, letters, a hyphen, digits and an
			// underscore. Up to two groups of letters, digits or hyphens may follow, each ending
			// in an underscore, and then one to four digits. For example, 12_abc-3_x_7 matches.
			Pattern p = Pattern.compile("[0-9]+[_]{1}[a-zA-Z]+[-]{1}[0-9]+[_]{1}([-A-Za-z0-9]+[_]){0,2}[0-9]{1,4}"); //$NON-NLS-1$

			// Codes are separated by commas and trimmed. The first invalid code fails the whole
			// input, and nothing is stored. An empty middle entry such as a,,b fails, while a
			// trailing comma is dropped by split.
			for (String singleCD : value.split(",")) { //$NON-NLS-1$
				singleCD = singleCD.trim();

				if (!p.matcher(singleCD).matches()) {
					String message = Messages.App_DiagnoserKey_Invalid;
					return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message); //$NON-NLS-1$
				}
				allCDs.add(singleCD);
			}
			// The stored collection is replaced only after every code has matched.
			appContext.setCustomDiagnoserCode(allCDs);
			return Status.OK_STATUS;
		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * This is utility function which would log an {@link IStatus} object in the
	 * log file.
	 *
	 * @param status
	 *            the status object to be logged
	 */
	public static void logStatus(IStatus status) {
		// A null status is ignored; methods that return before assigning their status pass null
		// here.
		if (status == null) {
			return;
		}
		// Every message is logged at info level, and a non-OK status is also logged as an error.
		logger.info(status.getMessage());
		if (!status.isOK()) {
			logger.err(UserInputValidations.class, status);
		}
	}
}
