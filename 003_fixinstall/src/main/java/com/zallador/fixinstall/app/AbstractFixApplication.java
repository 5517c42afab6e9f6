/*
 * Runs one session of the installer application. initialize builds an AppContext with
 * configuration, logging, a default remote repository and a map of named UserInput values, seeded
 * from the preferences file and the install directory. processAppArgs then layers script,
 * properties-file and command-line values on top, and some options instead run a one-shot cleanup
 * and return. The later steps share a provision session created on first use: validation and login
 * come first, then getFixTree, resolveFixTree and processFixTree in that order. Clones built for
 * other install directories or script sub-sessions share most sessions with the original and are
 * walked through nextApp.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.CoreDialog;
import com.zallador.fixinstall.core.FixProvisionProvider;
import com.zallador.fixinstall.core.ProductPanelWrapper;
import com.zallador.fixinstall.core.ProvResponse;
import com.zallador.fixinstall.core.SelfUpdateSession;
import com.zallador.fixinstall.core.inventory.InventoryFile;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.panels.SudoPasswordPanel;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.ssl.SSLContextManager;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.core.utils.RepositoryFactory;
import com.zallador.fixinstall.core.utils.UserInputValidations;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProvisionSession;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISelfUpdateSession;
import com.zallador.fixinstall.framework.IUserInput;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.osgi.util.NLS;

/*
 * The abstract class provides implementation of the common functionality of the application.
 */
public abstract class AbstractFixApplication implements IFixApplication {

	/**
	 * Key of the input that holds the chosen action name. The same string names the command-line
	 * argument and the script parameter.
	 */
	private static final String ACTION = "action";
	/**
	 * On the command line a true value runs the backup deletion at once and returns. In the GUI
	 * the name becomes the action value instead.
	 */
	public static final String FIX_BACKUP_CLEANUP = "fixBackupCleanup";
	/**
	 * Stands for "no usable version" in a script entry. prepareTreeForSilentInstall then takes the
	 * latest matching node and does not report the entry as unknown.
	 */
	private static final Version ZERO_VERSION = Version.create("0.0.0.0000-0000");

	/**
	 * 8 * 1024 * 1024 * 48 = 402,653,184 bytes (384 MiB). checkFreeRam compares the JVM heap limit
	 * against this value.
	 */
	private static final long MIN_MEMORY= 8 * 1024 * 1024 * 48;
	
	/** Provision provider type, IE the provisioning technology used. **/
	private static String P2_PROVISION_PROVIDER_TYPE = "P2";
	/**
	 * Set by processAppArgs and shared by reference with every clone, so a value set on it is seen
	 * by all of them.
	 */
	protected AppArgs appArgs = null;
	/**
	 * Created in initialize. Nearly every other method reads or writes run state through it, so
	 * none of them can run before initialize has succeeded.
	 */
	protected AppContext appContext = null;
	/**
	 * Provision session, created on demand.
	 */
	IFixProvisionSession session = null;
	
	/** User inputs keyed by their name. */
	protected Map<String, UserInput> inputs = null;

	/**
	 * The script currently in effect: the silent script read in processAppArgs, the restart
	 * script, or the file being written by recordScript. Each of those replaces it.
	 */
	protected ScriptingSession scriptingSession = null;

	/**
	 * Static, so all instances and clones share one logger. It stays null until initialize sets up
	 * logging, which is why initialize falls back to System.out when it fails early.
	 */
	protected static IFixLogger logger;
	/**
	 * Panels come from the provision session in getProductPanels. newSession resets this to null,
	 * and clones start with null.
	 */
	protected Set<ProductPanelWrapper> panels = null;

	/**
	 * Set once a self-update has been found, or found incompatible with the running Java. After
	 * that, checkForSumUpdate only answers OK without asking again.
	 */
	protected boolean selfupdatePrompted = false;
	/**
	 * processServerArgument writes a new repository straight into this session's fixRepo, so login
	 * follows a changed server.
	 */
	EmpowerSession empowerSession = null;

	/** Proxy preferences. */
	boolean systemProxiesEnabled = false;
	boolean hasManualProxies = false;
	boolean promptProxy = false;
	/**
	 * Supplies the log level, the stored privacy response and the self-update mode. Clones share
	 * the same instance.
	 */
	ConfigSession configSession = null;
	/**
	 * Receives the script selection when ScriptSelectedFixes reports isSproProcessing. Shared with
	 * clones.
	 */
	SPROSession sproSession = null;
	/**
	 * Clones of this application made for internal processing in order to
	 * present separate fix trees for different product installations
	 */
	List<IFixApplication> clonedApps;
	/**
	 * Null for the main application. A clone points at the application it was made from, which is
	 * how nextApp and mainApp find the main one and its clone list.
	 */
	AbstractFixApplication origApp;
	/**
	 * Passed into the context and on to clones. The code branches on the values "app_gui" and
	 * "app_cmdline".
	 */
	String appType;
	/**
	 * Set in getFixTree, and only in silent mode. prepareTreeForSilentInstall dereferences it in
	 * that mode.
	 */
	ScriptSelectedFixes scriptSelectedFixes;

	/**
	 * Created lazily by checkForSumUpdate and used by updateSUM, so an update needs a prior check
	 * in the same session. newSession drops it.
	 */
	ISelfUpdateSession selfUpdateSession;

    /** boolean to force exit from Launcher after certain operations */
    private boolean exitNow = false;
    
    /**
     * Set by the one-shot jobs (cache clearing, metadata cleanup, backup cleanup). isExitNow then
     * tells the caller to stop after processAppArgs instead of going on with the normal flow.
     */
    public void setExitNow(boolean booExitNow) {
    	this.exitNow = booExitNow;
    }

	// -----------------------------------------------
	// Constructor
	// -----------------------------------------------

	protected AbstractFixApplication(AbstractFixApplication origApp, String appType) {
		// A null origApp marks the main application. All other state is filled in later by
		// initialize for the main application, or by cloneApp for a clone.
		this.origApp = origApp;
		this.appType = appType;
	}

	// ===============================================
	// Interface methods (most of them delegate to
	// the provision provider)
	// ===============================================

	public IStatus initialize() {
		IStatus status = null;
		try {
			// The context must exist first, because ConfigSession is initialized against it.
			appContext = new AppContext();
			appContext.setAppType(appType);
			appContext.setProvisionProviderType(P2_PROVISION_PROVIDER_TYPE);
			
			String sumHomeString=Settings.getSumHomeDir();
			
			appContext.setSumHome(new File(sumHomeString));
			
			
			this.configSession = new ConfigSession();
			configSession.initialize(appContext);
			// The log level is read through the context's config session, so
			// configSession.initialize must run before logging can be set up.
			LoggerFactory.init(appContext.getConfigSession().getLogLevel());
			logger = LoggerFactory.getLogger(AbstractFixApplication.class);
			// Publishes the logger as an OSGi service under the IFixLogger interface name, so
			// other bundles can look it up.
			Activator.getContext().registerService(IFixLogger.class.getName(), logger, null);
			logger.debug("BEGIN");
			// The production remote server is the starting repository. processAppArgs replaces it
			// for a server argument or a script imageFile value.
			FixRepo fixRepo = RepositoryFactory.createFixRepo(FixRepo.RepoType.REMOTE,
					ProductionServers.PROD_REPO_SERVER.toString(), "prodRepo",true);
			appContext.setFixRepo(fixRepo);
			// Order matters here. The map must exist before the preferences are read into it, and
			// both must happen before the installDir and action defaults. That way saved
			// preferences take precedence over the defaults.
			initializeUserInputs();
			initializeInputsFromPreferenceFile();
			String value = getUserInput("installDir").getValue();
			if (value == null || value.equals("")) {
				getUserInput("installDir").setValue(Messages.DefaultInstallDir10_wl);
			}
			File sumBinDir = new File(sumHomeString);
	        // Points SUM.BIN at a bin folder beside the home directory. For a home of /opt/x/home
	        // the value is /opt/x/bin.
	        System.setProperty("SUM.BIN", sumBinDir.getParentFile()+File.separator+"bin");
			value = getUserInput("installDir").getValue();
			// Not done on Windows. An uninstall script in the install directory may record the
			// real home on a WM_HOME= line. The last such line wins, with quotes and surrounding
			// spaces removed, so WM_HOME="/opt/a" yields /opt/a.
			if (value != null && !DistManUtils.isWindows() && !DistManUtils.isWindows64()) {
				File f = new File(value, "bin/uninstall");
				if (f.exists()) {
					String wmHome = null;
					// try-with-resources closes the reader and streams even on failure. An
					// IOException while reading ends initialize with an error status.
					try (FileInputStream fis = new FileInputStream(f);
							InputStreamReader isr = new InputStreamReader(fis,
									Charset.availableCharsets().get("UTF-8"));
							BufferedReader reader = new BufferedReader(isr)) {
						String line = null;
						while ((line = reader.readLine()) != null) {
							if (line.startsWith("WM_HOME=")) {
								wmHome = line.replace("WM_HOME=", "").replace("\"", "").trim();
							}
						}
					} 
					if (wmHome != null) {
						// Compares both the raw value and its normalized absolute path, so a home
						// written as /opt/a/./ still counts as the same directory as /opt/a. Only
						// a real difference replaces installDir, and then with the raw WM_HOME
						// text.
						URI uri = new File(wmHome).toURI().normalize();
						File file = new File(uri);
						String absolutePath = file.getAbsolutePath();
						if (!wmHome.equals(value) && !absolutePath.equals(value)) {
							getUserInput("installDir").setValue(wmHome);
						}
					}
				}
			}

			// Runs after the preferences are loaded, so a saved action is kept and only a missing
			// one falls back to the online install.
			initializeDefaultAction();
			// Must exist before processAppArgs, which decrypts password values read from scripts
			// through this session.
			CipherSession cipherSession = new CipherSession();
			cipherSession.initialize(appContext);
			appContext.setCipherSession(cipherSession);
			FixProxyService proxyService = new FixProxyService();
			appContext.setProxyService(proxyService);

			empowerSession = new EmpowerSession(fixRepo, appContext);
			appContext.setEmpowerSession(empowerSession);

			AppInfoService sumInfoService = new AppInfoService();
			appContext.setAppInfoService(sumInfoService);
			
			sproSession = new SPROSession(appContext);

			appContext.setWindows(DistManUtils.isWindows() || DistManUtils.isWindows64());		
		
			
			// Any purge failure is logged and swallowed, so it never fails initialize.
			purgeDownloadCache();
			
			logger.info("Application initialized");

			// Check administrator rights on Windows
			if (DistManUtils.isWindows() || DistManUtils.isWindows64()) {
				// Called for its check and its logging. initialize goes on whatever the check
				// finds.
				CoreUtil.isRunningAsAdministrator(logger);
			}

			logger.debug("Environment values : " + System.getenv());
			
			status = Status.OK_STATUS;

		} catch (Exception ex) {
			// Any exception becomes an ERROR status. A generic text is used when the exception has
			// no message.
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in initialize", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			// We may not have a logger so use println to show status.
			if (logger != null) {
				UserInputValidations.logStatus(status);
				logger.debug("<-initialize");
			} else if (status != null && !status.isOK()) {
				System.out.println("Error in application initialize:" + status.getMessage());
				if (status.getException() != null) {
					status.getException().printStackTrace();
				}
			}
		}
		return status;
	}
	/**
	 * Only fills the action when neither preferences nor anything earlier gave one. The default is
	 * the online install action.
	 */
	private void initializeDefaultAction() {
		String action = getUserInput(ACTION).getValue();
		if (action == null || "".equals(action)) {
			getUserInput(ACTION).setValue(AppAction.INSTALL_ONLINE.getActionName());
		}

	}

	/**
	 * readFromScript skips password inputs, so no main-table password is ever taken from this
	 * file. That matches close, which never writes those passwords.
	 */
	private void initializeInputsFromPreferenceFile() {
		File preferencesFile = new File(Settings.getSumHomeDir(), "conf/preferences");
		if (preferencesFile.exists()) {
			ScriptingSession preferencesSession = new ScriptingSession(preferencesFile, "read");
			preferencesSession.initialize();
			readFromScript(preferencesSession);
			preferencesSession.close();
		}
	}

	@Override
	public AppResponse newSession() {
		// Drops the session-scoped objects. The next getFixTree and checkForSumUpdate then create
		// fresh sessions, and nextApp rebuilds the clones. User inputs and appArgs are kept.
		logger.debug("->newSession");
		IStatus status = Status.OK_STATUS;
		try {
			session = null;
			selfUpdateSession = null;
			panels = null;
			clonedApps = null;
			appContext.newSession();
		} catch (Exception ex) {
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in newSession", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			UserInputValidations.logStatus(status);
			logger.debug("<-newSession");			
		}
		return new AppResponse(status);
	}

	@Override
	public void resetInputs() {
		// Clears values but keeps every key, so later getUserInput lookups still find each entry.
		Set<Map.Entry<String, UserInput>> entries = inputs.entrySet();
		for (Map.Entry<String, UserInput> entry : entries) {
			entry.getValue().setValue(null);
		}
	}

	@Override
	public AppResponse registerDialogListener(IFixDialogListener listener) {
		logger.debug("->registerDialogListener");
		// Keeps at most one listener under a fixed key on the p2 provisioning agent. Any listener
		// already registered there is unregistered before the new one is added.
		IProvisioningAgent agent = EquinoxUtils.retrieveAgent();		
		String listenerKey = "com.zallador.fixinstall.app.IFixDialogListener";
		Object obj = agent.getService(listenerKey);
		if (obj != null) {
			agent.unregisterService(listenerKey, obj);
		}
		agent.registerService(listenerKey, listener);	
		logger.debug("<-registerDialogListener");
		return new AppResponse(Status.OK_STATUS);
	}

	@Override
	public AppResponse processAppArgs(String[] args) {
		logger.debug("->processAppArgs");
		// Arguments are joined with spaces only for the log line below.
		StringBuilder sb = new StringBuilder();
		for (String strArg : args) {
			sb.append(strArg).append(' ');
		}

		logger.info("SUM_INFO> Cmd params: '" + sb.toString() + "'");

		IStatus status = Status.CANCEL_STATUS;
		try {
			appArgs = new AppArgs(args.clone());
			// Each pass hands args[i] to consume and then skips the next element, treating the
			// array as name-value pairs. For {"-a","1","-b","2"}, consume sees indexes 0 and 2.
			// The first non-OK status ends processing.
			for (int i = 0; i < args.length; ++i) {
				status = appArgs.consume(args[i], i, appContext);
				++i;
				if (!status.isOK()) {
					return new AppResponse(status);
				}
			}
			String appType = appContext.getAppType();

			// Silent script run. Inputs are cleared first, so values loaded from preferences
			// during initialize are discarded. Only script values and the later argument overrides
			// remain.
			if (appArgs.getArgValue("readScript") != null) {
				clearInputs();
				// Silent installation via script
				appContext.setSilentInstall(true);
				String scriptFileName = appArgs.getArgValue("readScript");
				File scriptFile = new File(scriptFileName);

				// The folder check and the existence check both run before the script is opened.
				// Each failure is marked with detailed error code 50.
				if (scriptFile.isDirectory()) {
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
							"The specified '" + scriptFileName + "' is a folder and not a valid script path.");
					CoreUtil.markDetailedError(status, 50);
					return new AppResponse(status);
				}

				if (!scriptFile.exists()) {
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Specified script file doesn't exist");
					CoreUtil.markDetailedError(status, 50);
					return new AppResponse(status);
				}
				appContext.setScriptFileName(scriptFile.getAbsolutePath());
				appContext.setScriptFile(scriptFile);
				scriptingSession = new ScriptingSession(scriptFile, "read");
				status = scriptingSession.initialize();
				if (!status.isOK()) {
					return new AppResponse(status);
				}

				// Every script value found for a known input is logged, except that password
				// contents are hidden.
				logger.info("===== Silent script content =====");
				Collection<UserInput> inputColl = inputs.values();
				for (UserInput input : inputColl) {
					String strParamName = input.getName();
					String scriptValue = scriptingSession.retrieveParameter(strParamName);
					if (scriptValue != null) {
						logger.info(input.getName() + " = " + (input.isPassword() ? "content hidden" : scriptValue));
						// Script passwords must be encrypted. A null from decrypt means the value
						// is plain or unreadable text, and processing stops with code 50.
						if (input.isPassword()) {
							scriptValue = appContext.getCipherSession().decrypt(scriptValue);
							if (scriptValue == null) {
								IStatus stat = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
										"The value of '" + strParamName + "' password is not encrypted or in plain text");
								CoreUtil.markDetailedError(stat, 50);
								return new AppResponse(stat);
							}
						}
						// A non-empty imageFile switches the repository to that image before the
						// input itself is set.
						if (strParamName.equals("imageFile") && !"".equalsIgnoreCase(scriptValue)) {							
							appContext.setFixRepo(RepositoryFactory.createFixRepo(FixRepo.RepoType.IMAGE, scriptValue));
						}

						// make sure that command values take precedence over values set in scripts
						if (strParamName.equals("imageFile") && appArgs.getArgValue("createImage")!=null) {
							input.setValue(appArgs.getArgValue("createImage"));
						}
						else if (strParamName.equals("diagnoserKey") && appContext.getSPKey() == null) {
							appContext.setSPKey(scriptValue);
							input.setValue(scriptValue);
							getUserInput("installSP").setValue("Y");
						} 
						else {
							input.setValue(scriptValue);
						}
					}
				}
				// In the GUI on non-Windows, the two sudo values from the script are decrypted
				// into a ready SudoPasswordPanel. Both parameters must be present, otherwise sudo
				// is skipped.
				if ("app_gui".equals(appType) && !DistManUtils.isWindows() && !DistManUtils.isWindows64()) {
					String sudoPass = scriptingSession.retrieveParameter("sudoPassword");
					String sudoConfirm = scriptingSession.retrieveParameter("sudoConfirm");
					if (sudoPass != null && sudoConfirm != null) {
						SudoPasswordPanel sudoPanel = new SudoPasswordPanel();
						sudoPanel.setPanelName("sudo.panel");
						sudoPanel.getProductInput("sudoPassword")
								.setValue(appContext.getCipherSession().decrypt(sudoPass));
						sudoPanel.getProductInput("sudoConfirm")
								.setValue(appContext.getCipherSession().decrypt(sudoConfirm));
						appContext.setSudoNewPanel(sudoPanel);
					} else {
						logger.debug("Sudo password or sudo confirm is empty, so skipping the sudo usage!");
					}
				}
			}

			// view-only actions from the command line
			String action = appArgs.getArgValue(ACTION);
			// Only the command-line application turns the two view actions into silent view mode.
			// In that mode prepareTreeForSilentInstall returns at once without selecting anything.
			if (action != null && (action.equalsIgnoreCase("View installed fixes")
					|| action.equalsIgnoreCase("View available fixes"))
					&& appType.equals("app_cmdline")) {
				appContext.setSilentInstall(true);
				appContext.setViewMode(true);
			}
			// A properties file is read only when no silent script is in use. Each property
			// becomes a user-input argument, so it is applied with the other arguments at the end
			// and wins over preferences. Values are logged only for known inputs that are not
			// passwords.
			if (appArgs.getArgValue("propertiesFile") != null && !appContext.isSilentInstall()) {

				String propertiesFile = appArgs.getArgValue("propertiesFile");
				Properties prop = FileUtil.readPropertiesFromFile(new File(propertiesFile));

				Set<String> propertiesNames = prop.stringPropertyNames();
				logger.debug("===== Properties file content =====");
				for (String propertyName : propertiesNames) {
					String propertyValue = prop.getProperty(propertyName);
					UserInput knownInput = inputs.get(propertyName);
					logger.debug(propertyName + " = "
							+ (knownInput != null && !knownInput.isPassword() ? propertyValue : "content hidden"));
					appArgs.addUserInputArg(propertyName, propertyValue);
				}

				logger.debug("=============================");
			}

			// set repository server
			if (appArgs.getArgValue("server") != null) {
				String serverFull = appArgs.getArgValue("server");
				// A null response means the server value was accepted. Any response returned is an
				// error, passed straight back.
				AppResponse ret = processServerArgument(serverFull);
				if (ret != null) {
					return ret;
				}
			}
			if (appArgs.getArgValue("build") != null) {
				appContext.setBuild(appArgs.getArgValue("build"));
			}
			// Self-update runs silently, with credentials taken from the empowerUser and
			// empowerPass arguments.
			if (appArgs.getArgValue("selfUpdate") != null) {
				appContext.setSelfUpdate(Boolean.parseBoolean(appArgs.getArgValue("selfUpdate")));
				appContext.setSilentInstall(true);
				setUserAndPass();
				appContext.setAction(AppAction.INSTALL_ONLINE);
				// also the action input, which the GUI reads, in place of the one saved in the preferences
				getUserInput(ACTION).setValue(AppAction.INSTALL_ONLINE.getActionName());
			}
			// When clearCache is true, the cleanup runs right away and returns. The install
			// directory comes from the installDir argument, or else from the current installDir
			// input.
			if (appArgs.getArgValue("clearCache") != null) {
				boolean booClearCache = Boolean.parseBoolean(appArgs.getArgValue("clearCache"));

				if (booClearCache) {
					setExitNow(true);
					String strInstallDir = appArgs.getArgValue("installDir");
					if (strInstallDir != null) {
						appContext.setInstallDirectory(new File(strInstallDir));
					} else {
						 UserInput userInput = inputs.get("installDir");
						 if (userInput != null) {
							 strInstallDir = userInput.getValue();
							 if (strInstallDir != null) {
								 appContext.setInstallDirectory(new File(strInstallDir));
							 }
						 }
					}
					CoreUtil.cleanAllCachesAndTemps(appContext);
					System.out.println("Successfully cleared caches and temp directories.");
					return new AppResponse(Status.OK_STATUS);
				}
			}

			// Metadata cleanup runs only outside the GUI and only for a non-empty instance name.
			// Otherwise processing falls through with just the silent-action flag set.
			if (appArgs.getArgValue("clearProfileMetadata") != null) {
				appContext.setSilentAction(true);
				String instanceName = appArgs.getArgValue("clearProfileMetadata");
				if (!appType.equals("app_gui")) {
					if (instanceName != null && !instanceName.isEmpty()) {
						setExitNow(true);
						String strInstallDir = appArgs.getArgValue("installDir");
						if (strInstallDir != null) {
							appContext.setInstallDirectory(new File(strInstallDir));
						} else {
							UserInput userInput = inputs.get("installDir");
							if (userInput != null) {
								strInstallDir = userInput.getValue();
								if (strInstallDir != null) {
									appContext.setInstallDirectory(new File(strInstallDir));
								}
							}
						}
						status = cleanProfileMetadata(instanceName, new NullProgressMonitor(), strInstallDir);
						if (!status.isOK()) {
							logger.error("Unsuccessfully cleared metadata of instance " + instanceName);
							CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
									"Unsuccessfully cleared metadata of instance " + instanceName), 50);
							return new AppResponse(status);
						} else {
							logger.debug("Successfully cleared metadata of instance " + instanceName);
							return new AppResponse(Status.OK_STATUS);
						}
					}
				}
			}

			// In the GUI the option becomes the action value, so the normal dialog flow handles
			// it. On the command line a true value runs the cleanup here.
			if (appArgs.getArgValue(FIX_BACKUP_CLEANUP) != null) {
				boolean fixBackupCleanupBoo = Boolean.parseBoolean(appArgs.getArgValue(FIX_BACKUP_CLEANUP));
				if (appType.equals("app_gui")) {
					appArgs.setArgValue(ACTION, FIX_BACKUP_CLEANUP);
				} else {
					if (fixBackupCleanupBoo) {
						setExitNow(true);
						FixCleanBackupService service = new FixCleanBackupService(this);
						service.initialize();
						// A service that fails to initialize ends processing with CANCEL status.
						if (!service.isInitialized()) {
							logger.error("Can not initialize backup service.");
							CoreUtil.markDetailedError(new Status(IStatus.OK, "com.zallador.fixinstall.core",
									"Can not initialize backup service."), 50);
							return new AppResponse(Status.CANCEL_STATUS);
						}
						status = service.validateConfInputs();
						if (!status.isOK()) {
							logger.err(getClass(), status.getMessage());
							CoreUtil.markDetailedError(status, 50);
							return new AppResponse(status);
						}
						// The period type and count come from the inputs checked by
						// validateConfInputs. calculateTimeDate returns the cutoff both as a
						// timestamp string and as a date.
						String periodValue = getUserInput("backupDeletePeriod").getValue();
						String installDir = getUserInput("installDir").getValue();
						String periodType = getUserInput("periodType").getValue();

						int period = Integer.parseInt(periodValue);
						Map<String, String> timestampMap = CoreUtil.TimePeriodEnum.calculateTimeDate(periodType, period);
						long timestamp = Long.parseLong(timestampMap.get("timestamp"));
						// the date the backups are deleted before, read by the session's audit events
						appContext.getParameters().put("date", timestampMap.get("date"));

						// The fixes are gathered first. getFixesForDeleteBackup ends with
						// newSession, so deleteFixBackup then creates its own provision session.
						status = deleteFixBackup(installDir, getFixesForDeleteBackup(timestamp, new NullProgressMonitor(), installDir),
								new NullProgressMonitor());

						if (!status.isOK()) {
							logger.error("Unsuccessfully cleared caches,backups and temp directories.");
							CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
									"Unsuccessfully cleared caches,backups and temp directories."), 50);
							return new AppResponse(status);
						} else {
							logger.debug("Successfully cleared caches,backups and temp directories.");
							return new AppResponse(Status.OK_STATUS);
						}
					}
				}
			}

			// Read again, because the steps above may have changed the action argument.
			action = appArgs.getArgValue(ACTION);
			String spKey = appArgs.getArgValue("spKey");
			// When the shadow store exists, its saved credentials replace the empowerUser and
			// empowerPwd entries. Argument values applied at the end can still override them.
			setUserAndPassFromShadow();

			// createImage without an SP key and outside a silent script becomes the create-image
			// action. New imageFile and action inputs replace the existing entries in the map.
			if (appArgs.getArgValue("createImage") != null && spKey == null
					&& !appContext.isSilentInstall()) {
				if (appArgs.getArgValue("propertiesFile") != null) {
					setUserAndPassFromShadow();
				}
				appArgs.setArgValue(ACTION, AppArgs.CREATE_FIX_IMAGE_MENU);
				appArgs.addUserInputArg(ACTION, AppArgs.CREATE_FIX_IMAGE_MENU);

				appContext.setAction(AppAction.CREATE_IMAGE);
				UserInput ui = new UserInput("imageFile", true);
				ui.setValue(appArgs.getArgValue("createImage"));
				UserInput action1 = new UserInput(ACTION, true);
				action1.setValue(AppArgs.CREATE_FIX_IMAGE_MENU);
				inputs.put("imageFile", ui);
				inputs.put(ACTION, action1);
			}

			// An invalid platform is only logged. The context and the login session keep their
			// previous platform.
			String imagePlatform = appArgs.getArgValue("imagePlatform");

			if (imagePlatform != null) {
				if(CoreUtil.validatePlatform(imagePlatform)){
					appContext.setImagePlatform(imagePlatform);
					this.empowerSession.setImagePlatform(imagePlatform);
				}
				else{
					logger.debug(
								"Invalid value for image platform.Skip the platform validation in license image tree.");
				}
			}

			// installFromImage selects the image install action and replaces the imageFile input
			// with the given path.
			if (appArgs.getArgValue("installFromImage") != null) {
				if (appArgs.getArgValue("propertiesFile") != null) {
					setUserAndPassFromShadow();
				}
				appArgs.setArgValue(ACTION, AppArgs.INSTALL_FIX_IMAGE_MENU);
				appContext.setAction(AppAction.INSTALL_IMAGE);
				UserInput ui = new UserInput("imageFile", true);
				ui.setValue(appArgs.getArgValue("installFromImage"));
				inputs.put("imageFile", ui);
			}

			// For the command-line application, viewing available fixes runs as the online install
			// action with installed fixes left out of the tree. In the GUI, stored credentials are
			// loaded again.
			if (action != null
					&& (action.equalsIgnoreCase("Install fixes from Empower")
							|| action.equalsIgnoreCase("View available fixes")
							|| action.equalsIgnoreCase("viewAvailableFixes"))) {
				if (appType.equals("app_cmdline") && ( action.equalsIgnoreCase("View available fixes")
							|| action.equalsIgnoreCase("viewAvailableFixes"))) {
					appArgs.setArgValue(ACTION, "Install fixes from Empower");
					appContext.setIgnoreInstalledInTree(true);
				}
				if (appType.equals("app_gui")) {
					setUserAndPassFromShadow();
				}
				appContext.setAction(AppAction.INSTALL_ONLINE);
			}

			// Viewing image fixes on the command line likewise becomes the image install action,
			// with installed fixes left out of the tree.
			if ((appType.equals("app_cmdline") && action != null && (action.equalsIgnoreCase("View image fixes") || 
					action.equalsIgnoreCase("viewImageFixes")))) {
				appArgs.setArgValue(ACTION, Messages.App_Actionname_Install_Image);
				appContext.setIgnoreInstalledInTree(true);
			}

			// image file given directly on the command line
			action = appArgs.getArgValue("image");

			// An image argument replaces the imageFile input object. The entry it replaces is
			// dropped from the map.
			if (action != null) {
				UserInput ui = new UserInput("imageFile", true);
				ui.setValue(appArgs.getArgValue("image"));
				inputs.put("imageFile", ui);
			}

			// sets optional fix grid dialog option for showing obsoleted fixes
			if (appArgs.getArgValue("showAll") != null) {
				appContext.setShowAll(Boolean.parseBoolean(appArgs.getArgValue("showAll")));
			}
			if(appArgs.getArgValue("showEOM")!=null){
				appContext.setShowEOM(Boolean.parseBoolean(appArgs.getArgValue("showEOM")));
			}

			// Over-install also turns on forced OSGi uninstall. An explicit forceOSGiUninstall
			// argument further down can still set that flag either way.
			if (appArgs.getArgValue("overInstall") != null) {
				appContext.setOverinstall(Boolean.parseBoolean(appArgs.getArgValue("overInstall")));
				appContext.setForceOSGiUninstall(true);
			}

			if (appArgs.getArgValue("internal") != null) {
				appContext.setInternalFlag(Boolean.parseBoolean(appArgs.getArgValue("internal")));
			}

			// Repository SSL defaults to true when useSSL is absent. Only an explicit value other
			// than "true" turns it off.
			if (appArgs.getArgValue("useSSL") != null) {
				logger.debug("useSSL parameter is: "+appArgs.getArgValue("useSSL"));
				appContext.getFixRepo().setSslEnabled(Boolean.parseBoolean(appArgs.getArgValue("useSSL")));				
			}else{
				logger.debug("Setting useSSL to true!");
				appContext.getFixRepo().setSslEnabled(Boolean.TRUE);
			}

			if (appArgs.getArgValue("skipMwsInit") != null) {
				appContext.setSkipMwsInit(Boolean.parseBoolean(appArgs.getArgValue("skipMwsInit")));
			}

			if (appArgs.getArgValue("checksumEnabled") != null) {
				appContext.setChecksumEnabled(Boolean.parseBoolean(appArgs.getArgValue("checksumEnabled")));
			}
			if (appArgs.getArgValue("forceOSGiUninstall") != null) {
				appContext.setForceOSGiUninstall(Boolean.parseBoolean(appArgs.getArgValue("forceOSGiUninstall")));
			}
			
			// new AppArgs for createImage and installFromImage (for Launcher)
			if (appArgs.getArgValue("createImage") != null) {
				appContext.setLauncherImage(appArgs.getArgValue("createImage"));
			}
			if(spKey!=null){
				appContext.setSPKey(spKey);
			}
			if (appArgs.getArgValue("installFromImage") != null) {
				appContext.setInstallFromLauncherImage(appArgs.getArgValue("installFromImage"));
			}
			
			if (appArgs.getArgValue("osgiActionsP2Debug") != null) {
				System.setProperty("osgi.actions.p2.debug", appArgs.getArgValue("osgiActionsP2Debug"));
			}
			if (appArgs.getArgValue("osgiP2PatchVerify") != null) {
				appContext.setOsgiP2PatchVerify(Boolean.parseBoolean(appArgs.getArgValue("osgiP2PatchVerify")));
			}
			// Only the presence of this argument matters. Its value is ignored.
			if (appArgs.getArgValue("specialHandleForPatchesInternalUseOnly") != null) {
				System.setProperty("specialHandleForPatches", "true");
			}
			// REVERT is matched exactly against the action name, case included.
			action = appArgs.getArgValue(ACTION);
			if(AppAction.REVERT.getActionName().equals(action)){
				appContext.setAction(AppAction.REVERT);
			}
			
			if (appArgs.getArgValue("disableProductsStartup") != null) {
				Settings.setDisableProductsStartup(Boolean.parseBoolean(appArgs.getArgValue("disableProductsStartup")));
			}
					
			// Applies the window size and position arguments for the GUI main frame.
			checkAndSetSizeOfLauncher();
			checkAndSetLocationOfLauncher();

			/**
			 * User inputs need to be processed last here because they override setting
			 * from scripts and properties
			 */
			Map<String, String> userInputArgs = appArgs.getAllUserInputArgs();
			// Names with no matching input are skipped silently.
			Iterator<Map.Entry<String, String>> propertyIter = userInputArgs.entrySet().iterator();
			while (propertyIter.hasNext()) {
				Map.Entry<String, String> entry = propertyIter.next();
				IUserInput input = getUserInput(entry.getKey());
				if (input != null) {
					input.setValue(entry.getValue());
				}
			}
			// Runs last. After a restart in a non-silent run it clears all inputs and reloads them
			// from the restart script, which replaces the argument values set above.
			checkIfSUMIsRestartAfterSelfUpdate();
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			// Any exception, including a bad number in a window-position argument, becomes an
			// ERROR status here.
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in processAppArgs", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			UserInputValidations.logStatus(status);
			logger.debug("<-processAppArgs");
		}
		return new AppResponse(status);
	}

	/**
	 * Width and height may be given as decimals and are rounded, so "1024.6" becomes 1025. An
	 * unparsable value falls back to 720 for that dimension only.
	 */
	private void checkAndSetSizeOfLauncher() {
		final String windowWidthArg = appArgs.getArgValue("windowWidth");
		final String windowHeightArg = appArgs.getArgValue("windowHeight");

		if (windowWidthArg != null) {
			final int mainFrameWidth = extractWindowElementSize(windowWidthArg);
			appContext.setMainFrameWidth(mainFrameWidth);
		}

		if (windowHeightArg != null) {
			final int mainFrameHeight = extractWindowElementSize(windowHeightArg);
			appContext.setMainFrameHeight(mainFrameHeight);
		}
	}
	
	/**
	 * Positions must be whole numbers. Unlike the size values, a bad position throws
	 * NumberFormatException, which processAppArgs turns into an error status.
	 */
	private void checkAndSetLocationOfLauncher() {
		final String windowXArg = appArgs.getArgValue("windowPositionX");
		final String windowYArg = appArgs.getArgValue("windowPositionY");

		if (windowXArg != null) {
			final int mainFrameWidth = Integer.parseInt(windowXArg);
			appContext.setMainFrameX(mainFrameWidth);
		}

		if (windowYArg != null) {
			final int mainFrameHeight = Integer.parseInt(windowYArg);
			appContext.setMainFrameY(mainFrameHeight);
		}
	}

	private int extractWindowElementSize(String argument) {
		int size;

		try {
			double parameterValue = Double.parseDouble(argument);
			size = (int) Math.round(parameterValue);
		} catch (NumberFormatException e) {
			/*
			 * This doesn't matter that much (it's an optional arg). We don't tell
			 * the user but simply set defaults.
			 */
			logger.warn("Unable to get Launcher's main frame size. Will use a default value.", e);
			size = 720;
		}

		return size;
	}

	@Override
	public void checkIfSUMIsRestartAfterSelfUpdate() {
		// Restart state lives in the sum.restart system property. recordScriptForRestart wrote the
		// passwords encrypted, so they are decrypted here before being set.
		if (!appContext.isSilentInstall() && isRestart()) {
			clearInputs();
			File f = new File(Settings.getSumHomeDir(), "restart_script");
			scriptingSession = new ScriptingSession(f, "read");
			scriptingSession.initialize();
			Collection<UserInput> inputColl = inputs.values();
			for (UserInput input : inputColl) {
				String scriptValue = scriptingSession.retrieveParameter(input.getName());
				if (scriptValue != null) {
					if (input.isPassword()) {
						scriptValue = appContext.getCipherSession().decrypt(scriptValue);
					}
					input.setValue(scriptValue);
				}
			}
			
			scriptingSession.close();
		}
		// After any restart, silent or not, the new version is written into the config properties.
		if (isRestart()) {
			String newVersion = appContext.getAppInfoService().getVersion();
			SelfUpdateSession.updateConfigProperties(newVersion);
			logger.debug("Update config file with new SUM version - " + newVersion);
		}
	}

	private void setUserAndPass() {
		// Builds new credential entries from the empowerUser and empowerPass arguments. A value is
		// null when its argument is absent.
		UserInput ui = new UserInput("empowerUser", true);
		ui.setValue(appArgs.getArgValue("empowerUser"));
		inputs.put("empowerUser", ui);
		ui = new UserInput("empowerPwd", true, true);
		ui.setValue(appArgs.getArgValue("empowerPass"));
		inputs.put("empowerPwd", ui);
	}

	@Override
	public void setUserAndPassFromShadow() {
		// Does nothing when the .shadow file under the home store folder is missing. Each value is
		// decrypted by a new CipherEncryptor. A failure is only logged at debug level, and if it
		// happens on the password, the new user entry stays alongside the old password entry.
		boolean shadowFileExists = false;
		String updateManagerShadowFilePath = Settings.getSumHomeDir() + "/store/.shadow";
		File updMgrShadowFile = new File(updateManagerShadowFilePath);
		if (updMgrShadowFile.exists()) {
			shadowFileExists = true;
		}

		UserInput ui = new UserInput("empowerUser", true);
		try {
			if (shadowFileExists) {
				char[] decrypted = new CipherEncryptor(Settings.getSumHomeDir())
						.decrypt("empower.user");
				ui.setValue(new String(decrypted));
				inputs.put("empowerUser", ui);
				decrypted = new CipherEncryptor(Settings.getSumHomeDir())
						.decrypt("empower.pass");
				ui = new UserInput("empowerPwd", true, true);
				ui.setValue(new String(decrypted));
				inputs.put("empowerPwd", ui);
			}
		} catch (EncryptionException | IOException e) {
			logger.debug(e.getMessage());
		}

	}

	@Override
	public AppResponse processServerArgument(String serverFull) throws Exception {
		// Splits at the last colon. "host:8080:repo" gives server "host:8080" and repository
		// "repo". A server part that still holds a colon means a MIRROR repository, otherwise
		// REMOTE. A value with no colon at all is an error, marked with code 50 in silent mode.
		int index = serverFull.lastIndexOf(':');
		// SSL is on unless useSSL is given with a value other than "true".
		boolean isSslEnabled = Boolean.parseBoolean(appArgs.getArgValue("useSSL"));
		//set SSL by default for production repository
		if(appArgs.getArgValue("useSSL")==null){
			isSslEnabled = true;
		}
		appContext.setSslEnabled(isSslEnabled);
		if (index >= 0) {
			String serverName = serverFull.substring(0, index);
			String repoName = serverFull.substring(index + 1);			
			FixRepo.RepoType repoType;
			{
				if (serverName.indexOf(':') >= 0) {
					repoType = FixRepo.RepoType.MIRROR;
				} else {
					repoType = FixRepo.RepoType.REMOTE;
				}
			}			
			FixRepo fixRepo = RepositoryFactory.createFixRepo(repoType, serverName, repoName, isSslEnabled,Settings.getSPMSessionID());
			appContext.setFixRepo(fixRepo);
			// The login session keeps its own repository reference, so it is updated here as well.
			empowerSession.fixRepo = fixRepo;
		} else {
			IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Invalid server name");
			if (appContext.isSilentInstall()) {
				CoreUtil.markDetailedError(status, 50);
			}
			return new AppResponse(status);
		}
		return null;
	}

	@Override
	public String getRepoServer() {
		return appContext.getFixRepo().getRepoServer();
	}

	@Override
	public String getRepoName() {
		return appContext.getFixRepo().getRepoName();
	}

	@Override
	public AppContext getContext() {
		return appContext;
	}

	/*
	 * Section where actual work is done
	 */

	/**
	 * Initializes the provision session, retrieves the fix tree and, in silent
	 * mode, selects the fixes listed in the script.
	 */
	@Override
	public AppResponse.Tree getFixTree(IProgressMonitor monitor) {
		logger.debug("->getFixTree");
		AppResponse.Tree response = new AppResponse.Tree();
		// In silent mode the selectedFixes input is parsed before the tree is built, so it can be
		// preselected afterwards.
		if (isSilentInstall()) {
			IUserInput value = getUserInput("selectedFixes");
			String input = value.getValue();
			this.scriptSelectedFixes = new ScriptSelectedFixes(input);
			appContext.setScriptSelectedFixes(scriptSelectedFixes);
		}

		monitor.setTaskName("Initializing provision session");
		// The provision session is created only once and then reused until newSession or a backup
		// job replaces it.
		IStatus status = initializeProvisionSession(monitor);
		if (status != null && !status.isOK()) {
			response.setStatus(status);
			return response;
		}

		monitor.beginTask("Starting getFixTree", 10);
		monitor.worked(1);
		monitor.worked(20);

		monitor.setTaskName("Retrieving fix tree");
		ProvResponse.Tree provResponse = session.getFixTree(monitor);

		IStatus s = provResponse.getStatus();
		if (s != null && !s.isOK()) {
			response.setStatus(provResponse.getStatus());
			return response;
		}

		// The context stores the tree before silent preselection toggles nodes in it, so both
		// refer to the same toggled tree.
		appContext.setFixTree(provResponse.getFixTree());
		response.setFixTree(provResponse.getFixTree());
		monitor.worked(30);
		status = prepareTreeForSilentInstall(response.getFixTree());
		monitor.done();
		response.setStatus(status);
		return response;
	}

	/**
	 * Selects the fixes listed in the silent script in the provided fix tree.
	 */
	private IStatus prepareTreeForSilentInstall(IFixTree tree) {
		// View mode and interactive runs leave the tree untouched.
		if (appContext.isViewMode) {
			return Status.OK_STATUS;
		}
		/*
		 * User input from the script file is only necessary during silent installation.
		 */
		if (isSilentInstall() == false) {
			return Status.OK_STATUS;
		}
		// A selection flagged for SPRO processing goes to sproSession. Otherwise a missing
		// selectedFixes value throws. getFixTree has no catch, so the exception reaches its
		// caller.
		boolean specialProcessing = false;
		if (scriptSelectedFixes.isSproProcessing()) {
			specialProcessing = true;
		} else if (scriptSelectedFixes.getInput() == null) {
			throw new RuntimeException(
					"Empty selectedFixes found in the silent script file. Performing only self-update of Update Manager...");
		}

		if (specialProcessing) {
			sproSession.preSelectNodes(tree,scriptSelectedFixes.getInput());
		} else {
			Collection<String> invalidFixesInScript = new ArrayList<String>();
			boolean toggled = false;
			Collection<String> lstAllToInclude = scriptSelectedFixes.getAllToInclude();
			
			// Only the create-image action can fail here, when a listed entry is already in the
			// image.
			IStatus validateFixes = checkFixIsAlreadyInImage(lstAllToInclude);
			if(!validateFixes.isOK()){
				return validateFixes;
			}
			for (String fixNameVersion : lstAllToInclude) {
				fixNameVersion = fixNameVersion.trim();
				// split into name and version
				int index = fixNameVersion.lastIndexOf('_');
				String fixName = fixNameVersion;
				String version = null;
				if (index >= 0) {
					fixName= fixNameVersion.substring(0, index);
					version = fixNameVersion.substring(index + 1);
				}
				Version fixVersion = null;
				try {
					// When the version cannot be parsed, the whole entry is used as the name. A
					// null or failed version becomes ZERO_VERSION, meaning "take the latest".
					fixVersion = Version.create(version);
				} catch (Exception ex) {
					fixName= fixNameVersion;
					logger.warn("Problem while parsing fix-version from script-input: [fixName="+fixName+", fixVersion="+fixVersion+"], considering latest version.",ex);
				}
				boolean booIsZeroVersion = false;
				if (fixVersion == null) {
					fixVersion = ZERO_VERSION;
					booIsZeroVersion = true;
				}
				if (ZERO_VERSION.equals(fixVersion)) {
					booIsZeroVersion = true;
				}

				IFixTree fixTree = tree;

                // Normal mode. With showAll, an exact name and version match is tried before the
                // latest node. Without it, the latest selectable node in the version range is
                // taken.
                if (!appContext.isOverinstall()) {
                        IFixNode nodeToToggle = null;
                        if (appContext.isShowAll()) {
                        		logger.info("Show All parameter is specified so we search for exact version and build number in the tree: "+fixName+" "+fixVersion);
    							nodeToToggle = fixTree.findNodeByNameVersion(fixName, fixVersion);
    							if (nodeToToggle == null) {
    								nodeToToggle = fixTree.findLatestNode(fixName, fixVersion);
    							}
                        } else {
                        	logger.info("Show All parameter is false so we search for latest version in the tree: "+fixName+" "+fixVersion);
                        	nodeToToggle = fixTree.findLatestSelectableNodeInVersionRange(fixName, fixVersion);
                        }
                        if (nodeToToggle != null) {
                        		String strVerShort = fixVersion.getSegment(0) + "." + fixVersion.getSegment(1) + "."
                                        + fixVersion.getSegment(2);                        	
                        		IFixEntryNode nodeEntry = null;
                        		Version verNodeToToggleFixVersion = ((IFixEntryNode) nodeToToggle).getFixVersion();
                            	if ((booIsZeroVersion || verNodeToToggleFixVersion.toString().startsWith(strVerShort))
                                        && verNodeToToggleFixVersion.compareTo(fixVersion) >= 0) {                        		
                                // Only a node that is still selectable after the toggle counts as
                                // a selection. Otherwise the fix is logged as already installed.
                                IStatus status = fixTree.toggleNode(nodeToToggle);
                                if (status.isOK()) {
                                		if (nodeToToggle.isSelectable()) {
                                            toggled = true;
                                        }
                                		else {
                                			nodeEntry = (IFixEntryNode) nodeToToggle;
                                			String strFixEntryName = nodeEntry.getFixName();
                                			IInstallableUnit iu = nodeEntry.getIU();
                                			String strDisplayName = CoreUtil.getFixDisplayName(iu);
                                			logger.warn("Warning: The fix is already installed: " + strDisplayName + " " + strFixEntryName + " " + iu.getVersion() + " ."); 
                                		}
                                	}
                            	}
                        		
                        } else {                            
							// When nothing in the tree matches, the repository is asked whether
							// the unit exists. Only a missing unit requested with an explicit
							// version is reported as invalid; a lookup error counts as missing.
							boolean unitExists = false;
							URI p2URI = this.appContext.getFixRepo().getURI();
							try {
								unitExists = FixFrameworkUtil.isUnitAvailable(p2URI, fixName + "/" + version);
							} catch (Exception e) {
								logger.err(getClass(),
										"Unexpected error while querying for " + fixNameVersion + " exc:" + e.getMessage(), e);
							}
							if (!unitExists && !booIsZeroVersion) {
								invalidFixesInScript.add(fixNameVersion);
							}
                        }
                } else {
                        // we search for latest version
                        IFixNode nodeToToggle = fixTree.findLatestSelectableNode(fixName);
                        // Over-install ignores the requested version and toggles the latest
                        // selectable node with that name.
                        if (nodeToToggle != null) {
                                IStatus status = fixTree.toggleNode(nodeToToggle);
                                if (status.isOK()) {
                                        toggled = true;
                                }
                        }
                }
			}
			// All unknown entries are reported together in one message, marked with code 20.
			if (!invalidFixesInScript.isEmpty()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(
						"The following fixes specified in silent script file are ").append(
								"not found in the fix repository or fix image.In case the fix names are ")
						.append("misspelled, please correct it and try again").append('\n');
				Iterator<String> invalidFixIter = invalidFixesInScript.iterator();
				while (invalidFixIter.hasNext()) {
					String invalidFix = invalidFixIter.next();
					buffer.append(invalidFix);
					buffer.append('\n');
				}
				String strMess = buffer.toString();
				Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMess);
				logger.err(getClass(), strMess);
				CoreUtil.markDetailedError(status, 20);
				return status;
			}
			// With nothing toggled, the run is recorded as a success through system properties,
			// unless an exit code has already been set.
			if (!toggled) {
				logger.console("All the fixes are already installed");
				if (System.getProperty("SUM.ExitCode") == null) {
					System.setProperty("ErrorFlag","false");
					System.setProperty("SUM.ExitCode","0");
				}
			}
		}
		return Status.OK_STATUS;
	}

	private IStatus checkFixIsAlreadyInImage(Collection<String> lstAllToInclude){
		// Only the create-image action is checked. An entry matches when it is a substring of any
		// image unit's "id_version", so "abc_1.0" also matches unit abc at version 1.0.5. Matches
		// are reported with code 50.
		Collection<String> fixesInImageAlready =  new ArrayList<String>();
		if(appContext.getAction()==AppAction.CREATE_IMAGE){
			for (String string : lstAllToInclude) {
				for (IInstallableUnit unit : appContext.getAllIUsInImage()) {
					if((unit.getId() + "_" + unit.getVersion().toString()).contains(string)){
						fixesInImageAlready.add(string);
					}
				}
			}
		}
		if (!fixesInImageAlready.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append("The following fixes specified in silent script are ").append("already present in the fix image:")
					.append('\n');
			Iterator<String> invalidFixIter = fixesInImageAlready.iterator();
			while (invalidFixIter.hasNext()) {
				String fix = invalidFixIter.next();
				builder.append(fix);
				builder.append('\n');
			}
			String strMess = builder.toString();
			Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMess);
			logger.err(getClass(), strMess);
			CoreUtil.markDetailedError(status, 50);
			return status;
		}
		return new Status(IStatus.OK, "com.zallador.fixinstall.core", "None of the fixes in script are present in image file."); 
	}

	/**
	 * Resolves the dependencies of the selected fix tree through the provision
	 * session and stores the resolved tree in the context.
	 */
	@Override
	public AppResponse.ResolvedTree resolveFixTree() {
		// Clears the post-resolve dialogs in the context before resolving. This needs the session
		// created by getFixTree. A failure is logged and its status returned without touching the
		// stored tree.
		appContext.resetPostResolvedTreeDialogs();
		logger.debug("->resolveFixTree");
		AppResponse.ResolvedTree response = new AppResponse.ResolvedTree();
		
		ProvResponse.ResolvedTree provResp = session.resolveFixTree();
		IStatus status = provResp.getStatus();
		if (status.getSeverity() != IStatus.CANCEL && status.isOK()) {
			appContext.setResolvedTree(provResp.getFixTree());
			response.setFixTree(provResp.getFixTree());
			response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.core", "OK"));
			logger.debug("<-resolveFixTree");
			return response;
		} else {
			logger.error(getClass(), status);
			response.setStatus(status);
			return response;
		}
	}

	@Override
	public AppResponse.ProcessedTree processFixTree(IProgressMonitor monitor) {
		logger.debug("->processFixTree");
		monitor.beginTask("Processing fix tree", -1);
		AppResponse.ProcessedTree mainAppResponse = new AppResponse.ProcessedTree();
		ProvResponse.ProcessedTree mainProvRes = session.processFixTree(monitor);
		IStatus statusMainProv = mainProvRes.getStatus();
		// When only a launcher image is built, the provider status is set first and the method
		// returns right after the log message.
		if (appContext.onlyLauncherImage) {
			mainAppResponse.setStatus(statusMainProv);
		}
		// A failure is added to the provision statistics before returning. The tree is copied only
		// when the provider returned one.
		if (!statusMainProv.isOK()) {
			appContext.getProvisionStats().addError(statusMainProv);
			appContext.getProvisionStats().createProvisionStats(appContext);
			mainAppResponse.setStatus(statusMainProv);
			// a session that failed before provisioning returns no tree
			if (mainProvRes.getFixTree() != null) {
				mainAppResponse.setFixTree(mainProvRes.getFixTree());
			}
			return mainAppResponse;
		}
		String fileInstallDir = "";
		// The path shown in the log is the imageFile input, except for INSTALL, UNINSTALL and
		// REVERT, which use the install directory from the provider.
		if ((appContext.getProvisionAction() != ProvisionAction.INSTALL))
			if (appContext.getProvisionAction() != ProvisionAction.UNINSTALL)
				if (appContext.getProvisionAction() != ProvisionAction.REVERT) {
					fileInstallDir = inputs.get("imageFile").getValue();
				} else {
					fileInstallDir = (mainProvRes.getInstallDir()).toString();
				}
			else {
				fileInstallDir = (mainProvRes.getInstallDir()).toString();
			}
		else {
			fileInstallDir = (mainProvRes.getInstallDir()).toString();
		}
		IFixTree fixTree = mainProvRes.getFixTree();
		String action2 = CoreUtil.messageForProvAction(appContext);
		String msgForProvOperation = action2 + fileInstallDir;
		logger.info(msgForProvOperation);
		if (appContext.onlyLauncherImage) {
			return mainAppResponse;
		}
		CoreUtil.logActionResult(fixTree, appContext);
		Collection<String> otherRelatedFixes = new ArrayList<String>();
		Map<String, Collection<IInstallableUnit>> contextOtherRelatedFixes = appContext.getOtherRelatedFixes();
		// Collects related fixes in other installations, skipping any named among the failed
		// units. When the failed list is null, every entry is skipped.
		if (contextOtherRelatedFixes != null && !contextOtherRelatedFixes.isEmpty()) {
			Set<String> keySet = contextOtherRelatedFixes.keySet();
			for (String s: keySet) {
				if (s != null) {
					if (appContext.getFailedIUs() == null || appContext.getFailedIUs().contains(s)) {
						continue;
					} else {
						otherRelatedFixes.add(s);
					}
				}				
			}
		}
		if (!otherRelatedFixes.isEmpty()) {
			String fixes = otherRelatedFixes.stream().collect(Collectors.joining("\n", "\n", "\n"));
			String message = NLS.bind(Messages.App_DependantFixes_OtherInstallation, fixes);
			logger.info(message);
			// The message is queued as the first post-processing dialog, with OK as its answer in
			// silent mode.
			AppDialog dialog = new AppDialog() {
				@Override
				public String getMessage() {
					return message;
				}
				@Override
				public IFixDialog.Type getType() {
					return IFixDialog.Type.OK;
				}
			};
			dialog.setSilentModeResponse(IFixDialog.Response.OK);
			appContext.addPostProcessedTreeDialog(0, dialog);
		}
		mainAppResponse.setStatus(statusMainProv);
		mainAppResponse.setInstallDir(mainProvRes.getInstallDir());
		mainAppResponse.setFixTree(mainProvRes.getFixTree());
		logger.info("appContext.isRecordScript:" + appContext.isRecordScript());
		AppAction action = appContext.getAction();

		// Do not record for view fixes and createimage
		if ((appContext.isRecordScript()) && ((action == AppAction.INSTALL_ONLINE) || (action == AppAction.INSTALL_IMAGE)
				|| (action == AppAction.UNINSTALL) || (action == AppAction.CREATE_SCRIPT))) {
			// A failure to record the script is only logged. It does not change the returned
			// status.
			IStatus status = recordScript(mainAppResponse.getFixTree());
			if (!status.isOK()) {
				logger.error(getClass(), status);
			}
		}
		appContext.getProvisionStats().createProvisionStats(appContext);
		logger.debug("->processFixTree");
		return mainAppResponse;
	}

	@Override
	public IFixDialog.Response openDialogForShutdown() {    	
		// Needs the provision session created by getFixTree.
		return session.openDialogForShutdown();
	}

	@Override
	public boolean isSilentInstall() {
		return appContext.isSilentInstall();
	}

	@Override
	public IUserInput getUserInput(String name) {
		// Returns null for names missing from the map. Most callers assume the standard keys
		// created in initializeUserInputs.
		return inputs.get(name);
	}

	/* Validations */
	@Override
	public AppResponse validateAction() {
		// Each validate method stores its outcome as the validated flag of the input it checks.
		IUserInput actionInput =  inputs.get(ACTION);
		String value = actionInput.getValue();
		IStatus status = UserInputValidations.validateAction(appContext, value);
		inputs.get(ACTION).setValidated(status.isOK());
		return new AppResponse(status);
	}

	@Override
	public IStatus validateInstallDir() {
		IStatus status = UserInputValidations.validateInstallDirectory(appContext, inputs);
		inputs.get("installDir").setValidated(status.isOK());		
		return status;
	}

	@Override
	public IStatus validateCreateEmpowerImage() {		
		IStatus status;
		IUserInput userInput = inputs.get("createEmpowerImage");
		String value = userInput.getValue();
		status = UserInputValidations.validateCreateEmpowerImage(value, appContext);
		inputs.get("createEmpowerImage").setValidated(status.isOK());
		return status;
	}

	@Override
	public IStatus validateImageFile() {	
		IStatus status;		
		IUserInput imageFileInput = inputs.get("imageFile");
		String value = imageFileInput.getValue();
		status = UserInputValidations.validateImageFile(appContext, value);		
		inputs.get("imageFile").setValidated(status.isOK());
		return status;
	}

	@Override
	public IStatus validateScriptFile() {
		IStatus status;
		status = UserInputValidations.validateScriptFile(inputs.get("scriptFile").getValue(), appContext);
		inputs.get("scriptFile").setValidated(status.isOK());
		return status;
	}

	@Override
	public IStatus validateScriptConfirmation() {
		IUserInput userInput = inputs.get("scriptConfirm");
		String value = userInput.getValue();
		IStatus status = UserInputValidations.validateScriptConfirmation(value, appContext);
		inputs.get("scriptConfirm").setValidated(status.isOK());
		return status;
	}

	@Override
	public AppResponse validateUpdateConfirmation() {
		IUserInput updateConfirmInput = inputs.get("updateConfirm");
		String value = updateConfirmInput.getValue();
		IStatus status = UserInputValidations.validateUpdateConfirmation(value);
		inputs.get("updateConfirm").setValidated(status.isOK());
		return new AppResponse(status);
	}

	public IStatus validateDiagnoserKey(){
		logger.debug("->validateDiagnoserKey");
		IUserInput spInput = inputs.get("installSP");
		String isRequireSP = spInput.getValue();
		// An installSP value of "N", in any case, skips the key check.
		if("N".equalsIgnoreCase(isRequireSP)){
			return Status.OK_STATUS;  
		}
		IUserInput dKeyInput = inputs.get("diagnoserKey");
		String value = dKeyInput.getValue();
		IStatus status = UserInputValidations.validateDiagnoserKey(value, appContext);
		inputs.get("installDir").setValidated(status.isOK());
		UserInputValidations.logStatus(status);
		logger.debug("<-validateDiagnoserKey");
		return status;
	}

	@Override
	public AppResponse validateUserInputs() {
		// Checks run in a fixed order and stop at the first failure: credentials, image creation,
		// install directory, image file, script confirmation, script file, parallel runs, key and
		// compatibility.
		IStatus status = null;
		status = UserInputValidations.validateEmpowerCredentials(appContext, inputs);
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = validateCreateEmpowerImage();
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = validateInstallDir();
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = validateImageFile();
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = validateScriptConfirmation();
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = validateScriptFile();
		if (!status.isOK()) {
			return new AppResponse(status);
		}
		status = UserInputValidations.validateActionForParallelExecutions(appContext, inputs, scriptingSession);
		if (!status.isOK()) {
			return new AppResponse(status);
		}

		status = validateDiagnoserKey();
		if (!status.isOK()) {
			// A failed key check replaces diagnoserKey with a new empty input, so the rejected
			// value is not kept.
			inputs.put("diagnoserKey", new UserInput("diagnoserKey", true));
			return new AppResponse(status);
		}

		status = validateSUMCompatibility();
		if (status != null && !status.isOK()) {			
			// A compatibility failure is also flagged through the ErrorFlag system property.
			System.setProperty("ErrorFlag", "true");
			return new AppResponse(status);
		}

		return new AppResponse(Status.OK_STATUS);
	}

	public static String findProduct(InstallerProductProps ipp, String[] products, String product) {
		// Returns the first local product whose node name equals product, or null when none does.
		// validateSUMCompatibility uses it to find "license".
		for (String candidate : products) {
			String node = ipp.getNodeName(candidate);
			if (node.equals(product)) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public AppResponse.Connection loginEmpower(IProgressMonitor monitor) {
		AppResponse.Connection response = null;
		IStatus status = null;
		try {
			AppAction action = appContext.getAction();
			boolean isOnline = AppAction.isOnlineAction(action);
			logger.debug("Update Manager is started in " + (isOnline ? "online mode" : "offline mode") + " with action "
					+ action.getActionName());

			// Offline actions succeed without any login.
			if (!isOnline) {
				response = new AppResponse.Connection();
				response.setStatus(Status.OK_STATUS);
				return response;
			}

			String userId = inputs.get("empowerUser").getValue();
			String password = inputs.get("empowerPwd").getValue();
			response = empowerSession.loginEmpower(userId, password, monitor);
			status = response.getStatus();
			// On success both credential inputs are marked validated and copied into the context.
			// On failure they are marked invalid, and a silent run with status code 25 is marked
			// with that code.
			if (status.isOK()) {
				inputs.get("empowerUser").setValidated(true);
				inputs.get("empowerPwd").setValidated(true);
				appContext.setEmpowerUserName(userId);
				appContext.setEmpowerPassword(password);
			} else {
				if (appContext.isSilentInstall() && status.getCode() == 25) {
					CoreUtil.markDetailedError(status, 25);
				}
				inputs.get("empowerUser").setValidated(false);
				inputs.get("empowerPwd").setValidated(false);
			}

			// only a login that took place is asked about the statistics
			if (status.isOK() && (appContext.getConfigSession()
					.getPrivacyResponse() == ConfigSession.UserPrivacyResponse.PROMPT) && !appContext.isSilentInstall()
					&& (appContext.getFixRepo().getRepoServer().equals(ProductionServers.PROD_REPO_SERVER.toString()))) {
				CoreDialog dialog = new CoreDialog() {
					@Override
					public String getMessage() {
						return Messages.Core_PrivacyPolicyLabel_wl;
					}

					@Override
					public String getHtmlMessage() {
						return Messages.Core_PrivacyPolicyLabel_html_wl;
					}
				};
				// Hidden in silent mode, and the condition above already excludes silent runs.
				// Only an explicit YES or NO is stored, so any other answer asks again next time.
				dialog.setHideInSilentMode(true);
				// do not display this prompt for the "sum" login
				if (!userId.equalsIgnoreCase("sum") && !password.equals("sum")) {
					dialog.setType(IFixDialog.Type.YES_NO);

					logger.info("Alerting user about collecting download statistics");
					IFixDialog.Response dialogRes = dialog.open();
					if (dialogRes == IFixDialog.Response.YES) {
						logger.info("User responded with YES  on collecting download statistics");
						appContext.getConfigSession().storePrivacyResponse(ConfigSession.UserPrivacyResponse.YES);
					} else if (dialogRes == IFixDialog.Response.NO) {
						logger.info("User responded with NO  on collecting download statistics");
						appContext.getConfigSession().storePrivacyResponse(ConfigSession.UserPrivacyResponse.NO);
					}
				}
			}
		} finally {
			// Status is logged only when a response exists. No exception is caught here; each one
			// goes to the caller.
			if (response != null) {
				UserInputValidations.logStatus(status);
			}
		}
		return response;
	}

	@Override
	public AppResponse.Panels getProductPanels() {
		logger.debug("->getProductPanels");
		AppResponse.Panels response = new AppResponse.Panels();
		Collection<IProductPanel> panelsToRet = new ArrayList<IProductPanel>();

		ProvResponse.Panels provRes = null;
		// Needs the provision session created by getFixTree.
		provRes = session.getProductPanels();
		if (!provRes.getStatus().isOK()) {
			response.setStatus(provRes.getStatus());
			return response;
		}
		panels = provRes.getPanels();
		// Get preference values
		File f = new File(Settings.getSumHomeDir(), "conf/preferences");
		// Values are layered in order: non-password preferences first, then in silent mode each
		// panel input is cleared and refilled from the script, and finally command-line product
		// arguments override both.
		if (f.exists()) {
			ScriptingSession preferencesSession = new ScriptingSession(f, "read");
			preferencesSession.initialize();
			readProdInputFormScript(preferencesSession);
			preferencesSession.close();
		}

		for (ProductPanelWrapper wrapper : panels) {
			panelsToRet.add(wrapper.getPanel());
			if (appContext.isSilentInstall()) {
				for (IProductInput input : wrapper.getPanel().getProductInputs()) {
					input.setValue(null);
					String scriptValue = scriptingSession.retrieveParameter(input.getName());
					if (scriptValue != null) {
						if (input.isPassword()) {
							scriptValue = appContext.getCipherSession().decrypt(scriptValue);
							// An unreadable password gets an error message on its input, and its
							// value is still set to null.
							if (scriptValue == null) {
								input.setErrorMessage("Cannot decrypt password field of " + input.getName()
										+ " or it is in plain text");
							}
						}

						input.setValue(scriptValue);
					}
				}
			}
		}
		Map<String, String> prodInputArgs = this.appArgs.getAllProdInputArgs();
		for (ProductPanelWrapper wrapper : panels) {
			for (IProductInput input : wrapper.getPanel().getProductInputs()) {
				String value = prodInputArgs.get(input.getName());
				if (value != null) {
					input.setValue(value);
				}
			}
		}
		appContext.setPanels(panelsToRet);

		response.setPanels(panelsToRet);
		response.setStatus(Status.OK_STATUS);
		UserInputValidations.logStatus(response.getStatus());
		logger.debug("<-getProductPanels");
		return response;
	}

	@Override
	public AppArgs getAppArgs() {
		return appArgs;
	}

	@Override
	public AppResponse validateProductPanel(IProductPanel panel, IProgressMonitor monitor) {
		logger.debug("->validateProductPanel");
		IStatus status = null;
		monitor.setTaskName("Checking connectivity...");
		ProductPanelWrapper matchedWrapper = null;
		// Matches on the exact runtime class of the panel, and the first match wins. With no match
		// the status stays null and an ERROR status is returned.
		for (ProductPanelWrapper wrapper : panels) {
			if (wrapper.getPanel().getClass() == panel.getClass()) {
				matchedWrapper = wrapper;
				break;
			}
		}
		if (matchedWrapper != null) {
			status = session.validateProductPanel(matchedWrapper.getPanel(), matchedWrapper.getTargetProducts(),
					matchedWrapper.getAffectedProducts(), monitor);
		}
		UserInputValidations.logStatus(status);
		logger.debug("<-validateProductPanel");
		if (status == null) {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in validateProductPanel");
			logger.error(status.getMessage());
		}
		return new AppResponse(status);
	}

	@Override
	public IFixLogger getLogger() {
		return logger;
	}

	@Override
	public AppResponse.SelfUpdate updateSUM(IProgressMonitor monitor) {
		AppResponse.SelfUpdate response = new AppResponse.SelfUpdate();
		logger.debug("->updateSUM");
		try {
			logger.debug("Update the preference file.");
			// close writes the preferences before the update. A failure there is only logged.
			this.close();
		} catch (Exception e) {
			logger.error("Failed to update the preference file.");
		}
		monitor.beginTask(Messages.Upgrade_SUM_Message, IProgressMonitor.UNKNOWN);
		IStatus status = null;
		try {
			// Needs the session created by checkForSumUpdate. On success the restart flag is set
			// and the inputs are saved to the restart script for the next start.
			status = this.selfUpdateSession.updateSelfProfile(new NullProgressMonitor());
			if (status.isOK()) {
				setRestart(true);
				recordScriptForRestart();
			}
		} catch (Exception ex) {
			// In silent mode a failure is marked with code 55. On the exception path both this
			// block and the finally block apply that mark.
			if (appContext.isSilentInstall()) {
				logger.debug("Marking with exit code 55");
				CoreUtil.markDetailedError(
						new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Upgrading Update Manager failed."), 55);
			}
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in updateSUM", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			if (appContext.isSilentInstall() && status!=null && !status.isOK()) {
				logger.debug("Marking with exit code 55");
				CoreUtil.markDetailedError(status, 55);
			}
			UserInputValidations.logStatus(status);
			logger.debug("<-updateSUM");
		}
		if (appContext.getProvisionStats() != null) {
			appContext.getProvisionStats().createProvisionStats(appContext);
		}
		response.setStatus(status);
		return response;
	}

	@Override
	public AppResponse.SelfUpadteCheck checkForSumUpdate(IProgressMonitor monitor) {
		// Clears any restart flag left from an earlier check before starting a new one.
		setRestart(false);
		// With SPM and a MIRROR repository, the SSL defaults are set up before contacting the
		// server.
		if (Settings.isRunFromSPM() && getContext().getFixRepo().getRepoType() == FixRepo.RepoType.MIRROR) {
			this.configureSSL();
		}
		
		AppResponse.SelfUpadteCheck response = new AppResponse.SelfUpadteCheck();
		monitor.setTaskName("Initializing selfupdate session");
		IStatus status = initializeSelfUpdateSession(monitor);

		if (status != null && !status.isOK()) {
			response.setStatus(status);
			return response;
		}

		// The check runs only until an update or an incompatibility has been found. After that the
		// response is just OK.
		if (!selfupdatePrompted) {
			ProvResponse.SelfUpdate provRes = null;
			monitor.setTaskName(Messages.Check_For_SUM_Update);
			provRes = selfUpdateSession.isSelfUpdateAvailable();
			response.setStatus(provRes.getStatus());

			ConfigSession.SelfUpdateMode mode = configSession.getSelfUpdateMode();
			// The update is silent unless the run is interactive and the configured mode is
			// PROMPT.
			boolean promptSelfUpdate = !isSilentInstall() && mode == ConfigSession.SelfUpdateMode.PROMPT;
			response.setSilentSelfUpdate(!promptSelfUpdate);

			if (provRes.getStatus().isOK() && !provRes.isSumUpdateCompatibleWithJava()) {
				response.setClassVersionRequired(provRes.getClassVersionRequired());
				response.setSumUpdateCompatibleWithJavaVer(provRes.isSumUpdateCompatibleWithJava());
				response.setClassVersionRequired(provRes.getClassVersionRequired());
				selfupdatePrompted = true;
			}

			if (provRes.getStatus().isOK() && provRes.isSelfUpdateAvailable()) {
				selfupdatePrompted = true;
			}

			response.setSelfupdateAvailable(provRes.isSelfUpdateAvailable());
		} else {
			response.setStatus(Status.OK_STATUS);
		}
		if(isRestart()){
			setRestart(false);
		}
		
		return response;
	}

	@Override
	public boolean isRestart() {
		// Kept as a system property, so every instance in the JVM sees it. Only the exact text
		// "true" counts.
		String val = System.getProperty("sum.restart");
		return val!= null && val.equals("true");
	}


	@Override
	public void setRestart(boolean val) {
		System.setProperty("sum.restart", String.valueOf(val));
	}


	@Override
	public AppResponse.Readme getReadme(IFixEntryNode node) {
		logger.debug("->getReadme");
		AppResponse.Readme response = new AppResponse.Readme();
		ProvResponse.Readme provRes = null;
		provRes = session.getReadme(node);
		// On failure a readme is still returned, holding the status message as its text.
		if (!provRes.getStatus().isOK()) {
			FormattedReadmeImpl readme = new FormattedReadmeImpl();
			readme.setText(provRes.getStatus().getMessage());
			response.setStatus(provRes.getStatus());
			response.setReadme(readme);
			return response;
		}
		response.setReadme(provRes.getReadme());
		response.setStatus(Status.OK_STATUS);
		
		IInstallableUnit iu = node.getIU();
		String fixName = iu.getId();
		String fixVersion  = iu.getVersion().toString();
		
		String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
		
		response.setDisplayName(strFixDisplayName);
		response.setName(fixName);
		response.setVer(fixVersion);

		UserInputValidations.logStatus(response.getStatus());
		logger.debug("<-getReadme");
		return response;
	}

	@Override
	public AppResponse.FixContent getFixContent(String fixName, String fixVersion) {
		logger.debug("->getFixContent");
		AppResponse.FixContent response = new AppResponse.FixContent();
		AppAction action = appContext.getAction();
		// The memory check applies only to actions other than image install, viewing installed
		// fixes and uninstall.
		if ((action != AppAction.INSTALL_IMAGE) && (action != AppAction.VIEW_INSTALLED)
				&& (action != AppAction.UNINSTALL) && !checkFreeRam()) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", Messages.Show_Fix_Content_Err));
			return response;
		}
		ProvResponse.FixContent provRes = null;
		provRes = session.getFixContent(fixName, fixVersion);
		if (!provRes.getStatus().isOK()) {
			response.setStatus(provRes.getStatus());
			return response;
		}
		response.setFixContent(provRes.getFixContent());
		response.setStatus(Status.OK_STATUS);
		UserInputValidations.logStatus(response.getStatus());
		logger.debug("<-getFixContent");
		return response;
	}

	private boolean checkFreeRam() {
		Runtime rt = Runtime.getRuntime();
		// Requests garbage collection and then compares the JVM maximum heap, not the current free
		// memory, against MIN_MEMORY.
		rt.gc();
		long freeMemory = rt.maxMemory();
		boolean isRamOK = true;
		if (freeMemory > MIN_MEMORY) {
			isRamOK = true;
		} else {
			isRamOK = false;
		}

		return isRamOK;
	}

	@Override
	public AppResponse close() {

		logger.debug("->close");
		// Writes the preferences file. Main-table passwords are skipped entirely, while panel
		// passwords are stored encrypted.
		File f = new File(Settings.getSumHomeDir(), "conf/preferences");
		ScriptingSession preferencesSession = new ScriptingSession(f, "write");
		preferencesSession.initialize();
		Collection<UserInput> inputColl = inputs.values();
		for (UserInput input : inputColl) {						
			if (input.getValue() != null) {
				String value = input.getValue();
				if (input.isPassword()) {
					continue;
				}
				preferencesSession.storeParameter(input.getName(), value);
			}
		}
		if (panels != null) {
			for (ProductPanelWrapper wrapper : panels) {
				for (IProductInput input : wrapper.getPanel().getProductInputs()) {
					if (input.getValue() != null) {
						String value = input.getValue();
						if (input.isPassword()) {
							value = appContext.getCipherSession().encrypt(value);
						}
						preferencesSession.storeParameter(input.getName(), value);
					}
				}
			}
		}
		preferencesSession.close();
		logger.debug("<-close");
		return new AppResponse(Status.OK_STATUS);
	}

	// ==============================================
	// Private sections
	// ==============================================


	/**
	 * Creates the provision session through the provision provider if it does
	 * not exist yet.
	 */
	private IStatus initializeProvisionSession(IProgressMonitor monitor) {
		logger.debug("->initializeProvisionSession");
		IStatus status = null;
		try {
			// Created once. A failure is returned as a status rather than thrown.
			if (session == null) {
				session = FixProvisionProvider.createProvisionSession(appContext, monitor);
			}
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in initializeProvisionSession", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			UserInputValidations.logStatus(status);
			logger.debug("<-initializeProvisionSession");
		}
		return status;
	}

	private IStatus initializeSelfUpdateSession(IProgressMonitor monitor) {
		logger.debug("->initializeSelfUpdateSession");
		IStatus status = null;
		try {
			// Created once and reused until newSession clears it.
			if (selfUpdateSession == null) {
				selfUpdateSession = new SelfUpdateSession(appContext, monitor);
			}
			status = Status.OK_STATUS;
		} catch (Exception ex) {
			if (ex.getMessage() == null) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in initializeSelfUpdateSession", ex);
			} else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
			}
		} finally {
			UserInputValidations.logStatus(status);
			logger.debug("<-initializeSelfUpdateSession");
		}
		return status;
	}

	/**
	 * Generates all inputs in an easy to access collection that also ensures that
	 * all inputs are visible in the code.
	 */
	private void initializeUserInputs() {
		logger.debug("->initializeUserInputs");
		// Each key that validation, script code and clones look up is created here with a null
		// value. A name not listed here has no entry, and getUserInput returns null for it.
		inputs = new HashMap<String, UserInput>();

		inputs.put("combooption", new UserInput("combooption", true));
		inputs.put(ACTION, new UserInput(ACTION, true));
		inputs.put("installDir", new UserInput("installDir", false));
		inputs.put("imageFile", new UserInput("imageFile", true));
		inputs.put("scriptFile", new UserInput("scriptFile", true));
		inputs.put("installSP", new UserInput("installSP", true));
		inputs.put("scriptConfirm", new UserInput("scriptConfirm", true));
		inputs.put("useSSL", new UserInput("useSSL", true));
		inputs.put("empowerUser", new UserInput("empowerUser", true));
		inputs.put("empowerPwd", new UserInput("empowerPwd", true, true));
		inputs.put("selectedFixes", new UserInput("selectedFixes", false));
		inputs.put("updateConfirm", new UserInput("updateConfirm", true));
		inputs.put("createEmpowerImage", new UserInput("createEmpowerImage", true));
		inputs.put("diagnoserKey", new UserInput("diagnoserKey", true));
		inputs.put("proxyProtocol", new UserInput("proxyProtocol", true));
		inputs.put("proxyHost", new UserInput("proxyHost", true));
		inputs.put("nonProxyHost", new UserInput("nonProxyHost", true));
		inputs.put("proxyUsername", new UserInput("proxyUsername", true));
		inputs.put("proxyPort", new UserInput("proxyPort", true));
		inputs.put("proxyPassword", new UserInput("proxyPassword", true, true));
		inputs.put("targetFilepath", new UserInput("targetFilepath", true));
		inputs.put("targetPrinter", new UserInput("targetPrinter", true));
		inputs.put("periodType", new UserInput("periodType", true));
		inputs.put("backupDeletePeriod", new UserInput("backupDeletePeriod", true));
		inputs.put("imagePlatform", new UserInput("imagePlatform", true));

		logger.debug("<-initializeUserInputs");
	}


	/**
	 * Records all the choices of the user to the scripting operation.
	 * 
	 * @param tree
	 *            The processed fix tree.
	 */
	private IStatus recordScript(IFixTree tree) {
		logger.debug("->recordScript");
		StringBuilder buf = new StringBuilder();
		// Successful entries are written as id_version joined by commas, for example
		// "a_1.0,b_2.0". The trailing comma is cut off.
		List<IFixNode> nodes = tree.getIndexedNodes();
		for (int i = 0; i < nodes.size(); ++i) {
			if (nodes.get(i) instanceof IFixEntryNode) {
				IFixEntryNode entry = (IFixEntryNode) nodes.get(i);
				if (entry.getProvisionResult().isOK()) {
					buf.append(entry.getIU().getId());
					buf.append('_');
					buf.append(entry.getIU().getVersion().toString());
					buf.append(',');
				}
			}
		}
		String selectedFixes = buf.toString();
		if (!selectedFixes.isEmpty()) {
			selectedFixes = selectedFixes.substring(0, selectedFixes.length() - 1);
		}
		IUserInput selectedFixesInput = getUserInput("selectedFixes");
		selectedFixesInput.setValue(selectedFixes);
		File f = appContext.getScriptFile();
		// Any existing script file is deleted and then written fresh.
		if (f.exists()) {
			CommonFileUtil.delete(f);
		}
		scriptingSession = new ScriptingSession(f, "write");
		IStatus status = scriptingSession.initialize();
		if (!status.isOK()) {
			return status;
		}
		Collection<UserInput> inputColl = inputs.values();
		for (UserInput input : inputColl) {
			// The script file and confirmation inputs are left out. Passwords are encrypted, a
			// create-script action is stored as an online install, and empty values are skipped.
			if (!(input.getName().equals("scriptConfirm")) && !(input.getName().equals("scriptFile"))) {
				if (input.getValue() != null) {
					String value = input.getValue();
					if (input.isPassword()) {
						value = appContext.getCipherSession().encrypt(value);
					}
					// the script-creation action is recorded as the default online install action
					if(input.getName().equals(ACTION) && input.getValue().equals(AppAction.CREATE_SCRIPT.getActionName())){
						value = AppAction.INSTALL_ONLINE.getActionName();
					}
					if(!value.isEmpty()){
						scriptingSession.storeParameter(input.getName(), value);
					}
				}
			}
		}
		
		if(appContext.getSudoNewPanel()!=null){
			storeEncryptedValueToScriptingSession(appContext.getSudoNewPanel().getProductInputs());
		}
		
		// Iterates over panels, so getProductPanels must have run before a script is recorded.
		for (ProductPanelWrapper wrapper : panels) {
			storeEncryptedValueToScriptingSession(wrapper.getPanel().getProductInputs());
		}
		status = scriptingSession.close();
		if (status == null) {
			status = Status.OK_STATUS;
		}
		logger.debug("<-recordScript");
		return status;
	}
	
	private void storeEncryptedValueToScriptingSession(Collection<IProductInput> productInputs) {
		// Inputs with a null value are skipped. Password values are encrypted before being stored.
		for (IProductInput input : productInputs) {
			if (input.getValue() != null) {
				String value = input.getValue();
				if (input.isPassword()) {
					value = appContext.getCipherSession().encrypt(value);
				}
				scriptingSession.storeParameter(input.getName(), value);
			}
		}		
	}

	private IStatus recordScriptForRestart() {
		logger.debug("->recordScriptForRestart");
		File f = new File(Settings.getSumHomeDir(), "restart_script");
		scriptingSession = new ScriptingSession(f, "write");
		IStatus status = scriptingSession.initialize();
		if (!status.isOK()) {
			return status;
		}
		Collection<UserInput> inputColl = inputs.values();
		for (UserInput input : inputColl) {
			String inputName = input.getName();
			// Proxy inputs are left out of the restart script. Everything else with a value is
			// kept, with passwords encrypted.
			if ( (!inputName.equals("proxyHost")) && (!inputName.equals("proxyPassword"))
					&& (!inputName.equals("proxyPort")) && (!inputName.equals("proxyProtocol"))
					&& (!inputName.equals("proxyUsername")) && (!inputName.equals("nonProxyHost"))) {
				if (input.getValue() != null) {
					String value = input.getValue();
					if (input.isPassword()) {
						value = appContext.getCipherSession().encrypt(value);
					}
					scriptingSession.storeParameter(inputName, value);
				}
			}
		}
		// End marker written after all inputs.
		scriptingSession.storeParameter("END_RESTART_UPDATE_SCRIPT", "true");
		logger.debug("<-recordScriptForRestart");
		status = scriptingSession.close();
		if (status == null) {
			status = Status.OK_STATUS;
		}
		logger.debug("<-recordScriptForRestart");
		return status;
	}

	/**
	 * Presets the field contents from the contents of a provided scripting session,
	 * which is assumed to have been initialized.
	 * 
	 * @param session
	 *            A scripting session.
	 */
	private void readFromScript(ScriptingSession session) {
		logger.debug("->readFromScript");
		Collection<UserInput> inputColl = inputs.values();
		for (UserInput input : inputColl) {
			String scriptValue = session.retrieveParameter(input.getName());
			if (scriptValue != null) {
				// Password inputs are skipped, so no password is read from preferences.
				if (!input.isPassword()) {
					input.setValue(scriptValue);
				}

			}
		}
		logger.debug("<-readFromScript");
	}

	/**
	 * Presets the field contents of products from the contents of a provided
	 * scripting session, which is assumed to have been initialized.
	 * 
	 * @param session
	 *            A scripting session.
	 */
	private void readProdInputFormScript(ScriptingSession session) {
		logger.debug("->readProdInputFormScript");
		// panels must already be set, so this runs only after the session has returned them.
		for (ProductPanelWrapper wrapper : panels) {
			for (IProductInput input : wrapper.getPanel().getProductInputs()) {
				String scriptValue = session.retrieveParameter(input.getName());
				if (scriptValue != null) {
					if (!input.isPassword()) {
						input.setValue(scriptValue);
					}
				}
			}
		}
		logger.debug("<-readProdInputFormScript");
	}

	private void clearInputs() {
		logger.debug("->clearInputs");
		Collection<UserInput> inputColl = inputs.values();
		// Clears values but keeps every key in the map.
		for (IUserInput input : inputColl) {
			input.setValue(null);
		}
		logger.debug("<-clearInputs");
	}

	// ------------------------------------------------------
	// Support for generating application clones, one for
	// every product fix tree from panels to be shown
	// ------------------------------------------------------

	private AbstractFixApplication cloneApp(String installDir, ScriptingSession subSession) throws Exception {
		// The clone is a FixApplicationImpl whose origApp is this application. It gets a new input
		// map, and only singleton inputs are copied from the original.
		AbstractFixApplication clone = new FixApplicationImpl(this, appType);
		clone.logger = this.logger;
		clone.initializeUserInputs();
		for (UserInput input : clone.inputs.values()) {
			if (input.isSingleton()) {
				input.setValue(inputs.get(input.getName()).getValue());
			}
		}
		if (installDir != null) {
			clone.inputs.get("installDir").setValue(installDir);
		}
		// Values from the sub-session override the copied ones, with passwords decrypted. Without
		// a sub-session the clone shares the original's script.
		if (subSession != null) {
			clone.scriptingSession = subSession;
			for (UserInput input : clone.inputs.values()) {
				String scriptValue = subSession.retrieveParameter(input.getName());
				if (scriptValue != null) {
					if (input.isPassword()) {
						scriptValue = appContext.getCipherSession().decrypt(scriptValue);
					}
					input.setValue(scriptValue);
				}
			}
		} else {
			clone.scriptingSession = this.scriptingSession;
		}
		clone.appArgs = appArgs;
		// The install directory left after these overrides drives the cloned context. The
		// provision session is cloned from this one, so getFixTree must already have created it.
		installDir = clone.inputs.get("installDir").getValue();
		clone.appContext = appContext.cloneContext(new File(installDir));
		clone.panels = null;
		clone.selfupdatePrompted = selfupdatePrompted;
		clone.empowerSession = empowerSession;
		clone.systemProxiesEnabled = this.systemProxiesEnabled;
		clone.hasManualProxies = this.hasManualProxies;
		clone.promptProxy = this.promptProxy;
		clone.configSession = this.configSession;
		clone.sproSession = this.sproSession;
		clone.session = this.session.cloneSession(clone.appContext);
		return clone;
	}

	private IStatus cloneApps() {
		IStatus status = null;
		try {
			// Built once per session. A failure resets the list to null, so the next call builds
			// it again.
			if (clonedApps == null) {
				clonedApps = new ArrayList<IFixApplication>();
				// A silent run with script sub-sessions gets one clone per sub-session. With the
				// internal flag, installDir is split on ";" and each token after the first gets a
				// clone, so "/a;/b;/c" clones for /b and /c.
				if (appContext.isSilentInstall() && scriptingSession.getSubSessions() != null
						&& !scriptingSession.getSubSessions().isEmpty()) {
					for (ScriptingSession subSession : scriptingSession.getSubSessions()) {
						AbstractFixApplication clone = cloneApp(null, subSession);
						clonedApps.add(clone);
					}
				} else if (appContext.isInternalFlag()) {
					String installDirInput = this.inputs.get("installDir").getValue();
					String[] tokens = installDirInput.split(";");
					for (int i = 1; i < tokens.length; ++i) {
						AbstractFixApplication clone = cloneApp(tokens[i], null);
						clonedApps.add(clone);
					}
				}
				// Each clone gets its action and inputs validated and its fix tree built. The
				// first failure discards the whole list.
				Iterator iterator = clonedApps.iterator();
				while (iterator.hasNext()) {
					IFixApplication clonedApp = (IFixApplication) iterator.next();
					status = clonedApp.validateAction().getStatus();
					if (!status.isOK()) {
						clonedApps = null;
						return status;
					}
					status = clonedApp.validateUserInputs().getStatus();
					if (!status.isOK()) {
						clonedApps = null;
						return status;
					}
					AppResponse response = clonedApp.getFixTree(new NullProgressMonitor());
					status = response.getStatus();
					if (!status.isOK()) {
						clonedApps = null;
						return status;
					}
				}
			}
			status = Status.OK_STATUS;
		} catch (Exception e) {
			String message = "Error in cloneApps";
			if (e.getMessage() != null) {
				message = e.getMessage();
			}
			logger.error("Error in cloneApps", e);
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message, e);
		}
		return status;
	}

	@Override
	public AppResponse.Application nextApp() {
		AppResponse.Application response = new AppResponse.Application();
		// The main application builds its clones and returns the first one. A clone finds itself
		// in the original's list and returns the next one. Past the end, or with no clones, the
		// response is OK with no application.
		if (origApp == null) {
			IStatus status = cloneApps();
			if (!status.isOK()) {
				logger.error(status.getMessage());
				response.setStatus(status);
				return response;
			}
		}
		if (origApp == null) {
			if (!clonedApps.isEmpty()) {
				response.setApplication(clonedApps.get(0));
				response.setStatus(Status.OK_STATUS);
				return response;
			}
		} else {
			for (int i = 0; i < origApp.clonedApps.size(); ++i) {
				if (this == origApp.clonedApps.get(i)) {
					++i;
					if (i < origApp.clonedApps.size()) {
						response.setApplication(origApp.clonedApps.get(i));
						response.setStatus(Status.OK_STATUS);
						return response;
					}
				}
			}
		}
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	@Override
	public IFixApplication mainApp() {
		return origApp == null ? this : origApp;
	}

	@Override
	public String encryptPassword(String in) {
		return appContext.getCipherSession().encrypt(in);
	}

	private void purgeDownloadCache() {
		try {
			// Failures are logged and swallowed.
			CoreUtil.purgeDownCache(appContext);
		} catch (Exception e) {
			// suppressing all errors.
			IStatus errStatus = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Encountered unexpected error while attempting to purge download-cache "+e.getMessage(), e);
			logger.error(getClass(), errStatus);
		}
	}

	@Override
	public ScriptingSession getScriptingSession() {
		return scriptingSession;
	}

	private IStatus validateSUMCompatibility() {
		try {
 	
			// With no install directory the target is treated as a license image, and the check
			// passes.
			if(appContext.getInstallDirectory() == null) {
				appContext.setReleaseOfInstallation("licenseImage");
				return Status.OK_STATUS; 
			}
			
			String sumVersion;
			String licenseVersion;			
			// Versions come from an inventory file when there is one. Otherwise the installer's
			// data for the target directory is read, and the license product's version gives the
			// release.
			if (appContext.isInventoryFile()) {
				InventoryFile inventoryFile = appContext.getInventoryFile();
				sumVersion = inventoryFile.getUpdateManagerVersion();
				licenseVersion = inventoryFile.getLicenseVersion();
			}
			else {
				sumVersion = appContext.getAppInfoService().getVersion();				
				InstallerSession installerSession = new InstallerSession(
						appContext.getInstallDirectory());
				appContext.setInstallerSession(installerSession);				
				InstallerProductProps ipp = installerSession.getIpp();
				String[] products = ipp.getLocalProducts();
				
				String license = findProduct(ipp, products, "license");
				int encryptionLevel = installerSession.getInstallerAccess()
						.getEncryptionLevel();
				licenseVersion =ipp.productVersionString(license, encryptionLevel);
			}
			appContext.setReleaseOfInstallation(licenseVersion);			
			// An installation older than 10.5.0.0.0 is rejected, marked with code 50 in silent
			// mode.
			if (DistManUtils.compareVersions(licenseVersion, "10.5.0.0.0") < 0) {
				IStatus status = versionStatus(sumVersion, licenseVersion);
				if (appContext.isSilentInstall()) {
					CoreUtil.markDetailedError(status, 50);
				}
				return status;
			}

		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"Error occurred in validating SUM compatibility against target installation", e);
		}

		return Status.OK_STATUS;
	}
	private IStatus versionStatus(String sumVersion, String licenseVersion) {
		// Drops the last six characters of the license version to name the release. A 12-character
		// value such as 10.4.0.0.123 becomes 10.4.0.
		String release = licenseVersion.substring(0, licenseVersion.length() - 6);
		IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Update Manager (SUM) " + sumVersion
				+ " does not support " + release + " installations."+Messages.AbstractFixApplication_0_wl
				+ release + " you have to use SUM from " + release + " release.");
		logger.debug(status.getMessage());
		return status;
	}

	@Override
	public boolean isSelfUpdate() {
		return appContext.isSelfUpdate();
	}

	public boolean isforceOSGiUninstall() {
		return appContext.isForceOSGiUninstall();
	}

	@Override
	public boolean isExitNow() {
		return exitNow;
	}
	
	@Override
	public void configureSSL() {
        // Only with SPM and SSL enabled on the repository. If the custom socket factory cannot be
        // set, that is logged and the default factory stays in place. The new hostname verifier
        // just delegates to the previous default one.
        if (Settings.isRunFromSPM() && appContext.getFixRepo().isSslEnabled() ) {
        		try {
        			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContextManager.getSSLContext().getSocketFactory());	
	            } catch (IOException | GeneralSecurityException e) {
	                logger.error("There is a problem while settings a custom socket factory!" + e.getMessage(), e);
	            }
	
	            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	                    @Override
	                    public boolean verify(String hostname, SSLSession sslSession) {
	                            return defaultVerifier.verify(hostname, sslSession);
	                    }
	            });
        }
	}

	@Override
	public IStatus deleteFixBackup(String installDir, DeleteBackupFixes fixesForDeleteBackup, IProgressMonitor monitor) {
		// An empty or null list returns OK before anything is validated or cleaned.
		if (fixesForDeleteBackup.getSetOfFixesForDeleteBackup() == null
				|| fixesForDeleteBackup.getSetOfFixesForDeleteBackup().isEmpty()) {
			logger.debug("List with fixes for delete backup is empty or null");
			return Status.OK_STATUS;
		}
		IStatus status = Status.OK_STATUS;
		try {
			// The validation also sets the action to VIEW_INSTALLED and overwrites the installDir
			// input.
			status = validateInstallDirAndSUMCompatibility(installDir);
			if (!status.isOK()) {
				return status;
			}
			logger.debug("Start cleaning all caches and temps...");
			appContext.setInstallDirectory(new File(installDir));
			CoreUtil.cleanAllCachesAndTemps(appContext);
			logger.debug("Finish cleaning all caches and temps...");
			logger.debug("Start backup clean...");
			// A new provision session always replaces any existing one here.
			this.session = FixProvisionProvider.createProvisionSession(appContext, monitor);
			status = session.deleteFixBackup(fixesForDeleteBackup, monitor, this);
			logger.debug("Finish backup clean...");
		} catch (Exception e) {
			logger.err(getClass(), "Error in delete backup method - " + e.getMessage(), e);
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in delete backup method.", e);
		}
		return status;
	}

	@Override
	public DeleteBackupFixes getFixesForDeleteBackup(long timestamp,IProgressMonitor monitor, String installDir) throws Exception {
		// An invalid directory yields null, with the reason stored under statusMessage in the
		// context parameters.
		IStatus status =  validateInstallDirAndSUMCompatibility(installDir);
		if(!status.isOK()){
			logger.err(getClass(), "Invalid inputs - "+status.getMessage());
			this.getContext().getParameters().put("statusMessage", status.getMessage());
			return null;
		}
		if(session==null){
			this.session = FixProvisionProvider.createProvisionSession(appContext, monitor);
		}
		DeleteBackupFixes fixesForCleanBackup = session.getFixesForDeleteBackup(timestamp);
		// newSession drops the session used for the query, so a later backup deletion starts
		// clean.
		newSession();
		return fixesForCleanBackup;
	}

	@Override
	public IStatus cleanProfileMetadata(String instanceName, IProgressMonitor monitor, String installDir) {
		IStatus status =  validateInstallDirAndSUMCompatibility(installDir);
		if(!status.isOK()){
			logger.err(getClass(), "Invalid inputs - "+status.getMessage());
			this.getContext().getParameters().put("statusMessage", status.getMessage());
			return status;
		}
		// Set after validation, which itself leaves the action at VIEW_INSTALLED.
		appContext.setAction(AppAction.CLEAN_METADATA);
		if (session == null) {
			try {
				this.session = FixProvisionProvider.createProvisionSession(appContext, monitor);
			} catch (Exception e) {
				if (e.getMessage() == null) {
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in initializeProvisionSession", e);
				} else {
					status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", e.getMessage(), e);
				}
			}
		}
		// A session that could not be created returns the status built from the exception.
		if (this.session == null) {
			return status;
		}
		return this.session.cleanProfileMetadata(instanceName);
	}

	@Override
	public IStatus validateInstallDirAndSUMCompatibility(String installDir) {
		// Writes installDir and the action into the inputs and context as side effects, so callers
		// see those values changed afterwards.
		getUserInput("installDir").setValue(installDir);
		IStatus status = validateInstallDir();
		if (!status.isOK()) {
			logger.err(getClass(), "Invalid install dir.");
			return status;
		}
		
		getUserInput(ACTION).setValue(AppAction.VIEW_INSTALLED.getActionName());
		appContext.setAction(AppAction.VIEW_INSTALLED);
		status = validateSUMCompatibility();
		if(status!=null && !status.isOK()){
			logger.err(getClass(), status.getMessage());
			return new Status (IStatus.ERROR, "com.zallador.fixinstall.core", status.getMessage());
		}
		return status;
	}

	@Override
	public Object getSessionParam(String param) {
		// Null when no provision session exists yet.
		if (session != null) {
			return session.getSessionParam(param);
		}
		return null;
	}

	@Override
	public void setSessionParam(String param, Object value) {
		// Ignored when no provision session exists.
		if (session != null) {
			session.setSessionParam(param, value);
		}
	}
}
