package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.UserInput;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.DownToolKeepAliveResumeRevertLastBytes;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.LocalStore;
import com.zallador.fixinstall.core.ReadmeWorker;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.AuditingEvent;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptorLegacy;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("restriction")
public class CoreUtil implements IUsPropertiesConstants {

	private final static IFixLogger logger = LoggerFactory
			.getLogger(CoreUtil.class);

	private static final String UNKNOWN_HOST = "UnknownHost";

	private static final int COMMAND_EXIT_CODE = 2;

	private static final int COMMAND_OK_EXIT_CODE = 0;

	public static final String SUM_INFO = "SUM_INFO>";

	public static final String SUM_ERROR = "SUM_ERROR>";
	
	public static final String SUM_WARN = "SUM_WARNING>";

	private Pattern productVersion = Pattern
			.compile("([\\d]+\\.){1,3}[0-9]{4}-[0-9]{4}");

	private static int menuCounter = 5;

	private static boolean isCheckedAlready = false;

	private static boolean isUserAdmin;

	public static final String SHADOW_PROXY_KEY = "proxy";
	public static final String CNF_PROXY_PASSWORD = "proxy.password";
	public static final String CNF_PROXY_USER = "proxy.userid";
	public static final String CNF_PROXY_PORT = "proxy.port";
	public static final String CNF_PROXY_PROTOCOL = "proxy.protocol";
	public static final String CNF_PROXY_HOST = "proxy.host";
	public static final String CNF_NON_PROXY_HOSTS = "proxy.nonproxyhosts";
	public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
	public static final String HTTP_PROXY_USER_NAME_PARAM = "http.proxyUserName";
	public static final String HTTP_PROXY_PASSWORD_PARAM = "http.proxyPassword";
	public static final String HTTPS_PROXY_HOST_PARAM = "https.proxyHost";
	public static final String HTTPS_PROXY_PORT_PARAM = "https.proxyPort";
	public static final String HTTPS_PROXY_USER_PARAM = "https.proxyUser";
	public static final String HTTPS_PROXY_USER_NAME_PARAM = "https.proxyUserName";
	public static final String HTTPS_PROXY_PASSWORD_PARAM = "https.proxyPassword";
	public static final String SOCKS_PROXY_HOST_PARAM = "socksProxyHost";
	public static final String SOCKS_PROXY_PORT_PARAM = "socksProxyPort";
	public static final String HTTP_PROXY_PORT_PARAM = "http.proxyPort";
	public static final String HTTP_PROXY_HOST_PARAM = "http.proxyHost";
	public static final String HTTP_PROXY_USER_PARAM = "http.proxyUser";
	public static final String JAVA_NET_SOCKS_USERNAME_PARAM = "java.net.socks.username";
	public static final String JAVA_NET_SOCKS_PASSWORD_PARAM = "java.net.socks.password";
	public static final String ENABLE_SYSTEM_PROXIES = "enableSystemProxies";
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	public static final String SUM_LOCK = "sum.lock";

	public static void setIsUserAdmin(boolean isAdmin) {
		isCheckedAlready = true;
		isUserAdmin = isAdmin;
	}

	public Pattern getProductVersionRegExp() {
		return productVersion;
	}

	public static String getFixNameIdVer(final IInstallableUnit unit) {
		String strFixNameIdVer;

		if (unit != null) {
			strFixNameIdVer = getFixDisplayName(unit) + ' ' + unit.getId()
					+ ' ' + getFixEmpowerIdName(unit) + ' ' + unit.getVersion();
		} else {
			String msg = SUM_ERROR
					+ " Installable unit is null! Some of previous operations failed or backup directory is not full!";
			markDetailedError(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.core", msg), 50);
			logger.debug(msg);
			strFixNameIdVer = "NotFound";
		}

		return strFixNameIdVer;
	}

	public static boolean isNumeric(String in) {
		try {
			Integer.valueOf(in);
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}

	public static boolean extractReadmeFromImage(String strFixDisplayName,
			String fixName, final String fixVersion, String empowerFixId,
			File dirReadmeTarget, AppContext appContext, IFixLogger logger) {
		File fileImage = appContext.getImageFile();
		String strImageFileName = fileImage.getAbsolutePath();
		String strSrcReadmeFileName = ReadmeWorker.getOldReadmeFileName(fixName,
				fixVersion);

		String strTargetReadmeFileName = ReadmeWorker.getReadmeFileName(
				strFixDisplayName, empowerFixId);
		File fileReadmeTarget = new File(dirReadmeTarget,
				strTargetReadmeFileName);

		boolean booExtractReadmeFromImage = extractReadmeFromImage(fileImage,
				strSrcReadmeFileName, fileReadmeTarget, logger);

		if (booExtractReadmeFromImage) {
			try {
				ReadmeWorker.copyReadmeToRightDir(fileReadmeTarget, null,
						appContext);
			} catch (IOException e) {
				logger.error(
						"Problem extracting readme from image:"
								+ strImageFileName, e);
			}
		}
		return booExtractReadmeFromImage;
	}

	/**
	 * 
	 * Extracting the readme from the image
	 * 
	 * @param fileImage
	 * @param strReadmeFileName
	 * @param fileReadmeTarget
	 * @param logger
	 * @return true if extraction succeeded and false in other case
	 */
	public static boolean extractReadmeFromImage(File fileImage,
			String strReadmeFileName, File fileReadmeTarget, IFixLogger logger) {
		// Readmes live under the "readme/" folder of the image archive.
		final String strEntryName = "readme/" + strReadmeFileName;
		return extractEntryFromImage(fileImage, fileReadmeTarget, logger,
				strEntryName);
	}

	public static boolean extractEntryFromImage(File fileImage,
			File fileReadmeTarget, IFixLogger logger, final String strEntryName) {
		// Returns false both when the entry is missing and on any read or write error.
		try (ZipFile zipFile = new ZipFile(fileImage);) {
			ZipEntry entry = zipFile.getEntry(strEntryName);
			if (entry == null) {
				return false;
			}
			try (InputStream inputStream = zipFile.getInputStream(entry);) {
				FileUtil.copyStreamToFile(inputStream, fileReadmeTarget);
				return true;
			}

		} catch (Exception e) {
			logger.error("Problem with:" + fileImage.getAbsolutePath(), e);
			return false;
		}

	}

	public static String getDollarSagReadmeDir(final IFixApplication application) {
		AppContext context = application.getContext();
		final LocalStore localStore = new LocalStore(context);
		return localStore.getDolarSagReadmeDir().getAbsolutePath();
	}

	public static String launchFileChooserDialog(String initText,
			String titleKey, String toolTipKey, String approveKey, int mode,
			JRootPane rootPane) {

		// The system look and feel is switched on only while the chooser is open, and the previous
		// one is restored on both the approve and cancel paths.
		LookAndFeel synthLookAndFeel = UIManager.getLookAndFeel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			JFileChooser fileChooser = new JFileChooser();

			// An empty initial text leaves the chooser at its default directory.
			if (initText != null && !initText.equals("")) {
				fileChooser.setCurrentDirectory(new File(initText));
			}
			if (mode != JFileChooser.FILES_ONLY) {
				fileChooser.setFileSelectionMode(mode);
			}

			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setDialogTitle(titleKey);
			fileChooser.setApproveButtonToolTipText(toolTipKey);
			fileChooser.setApproveButtonText(approveKey);
			if (fileChooser.showOpenDialog(rootPane) == JFileChooser.APPROVE_OPTION) {
				UIManager.setLookAndFeel(synthLookAndFeel);
				SwingUtilities.updateComponentTreeUI(rootPane);
				// Refreshing the component tree resets button borders, so enabled buttons get
				// theirs set again.
				setBordersToRootPaneButtons(rootPane);
				return fileChooser.getSelectedFile().getPath();
			}
			UIManager.setLookAndFeel(synthLookAndFeel);
			SwingUtilities.updateComponentTreeUI(rootPane);
			setBordersToRootPaneButtons(rootPane);
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	private static void setBordersToRootPaneButtons(JRootPane rootPane) {
		Component[] components = rootPane.getContentPane().getComponents();
		for (Component comp : components) {
			setBorderToButtons(comp);
		}
	}

	private static void setBorderToButtons(Component comp) {
		if (comp instanceof JPanel) {
			for (Component compIn : ((JPanel) comp).getComponents()) {
				// Recurses into nested panels so that buttons at any depth get the border.
				if ((compIn instanceof JButton) && ((JButton) compIn).isEnabled()) {
					((JButton) compIn).setBorder(BorderFactory.createLineBorder(getDefaultBackgroundColor(), 1));
				}
				setBorderToButtons(compIn);
			}
		}
	}

	private static Color getDefaultBackgroundColor() {
		// Delite theme not necessarily available
		Color color = UIManager.getDefaults().getColor("Delite.defaultBackground");
		if (color == null) {
			// Default SUM/P2 toolbar color
			color = new Color(0x17, 0x76, 0xbf);
		}
		return color;
	}

	/**
	 * Purges the download cache that is not needed to be there.
	 * 
	 * @param appContext
	 * @throws ProvisionException
	 */
	public static void purgeDownCache(final AppContext appContext)
			throws ProvisionException {
		BundleContext bundleContext = Activator.getContext();
		ServiceReference reference = bundleContext
				.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) bundleContext
				.getService(reference);

		IFileArtifactRepository repository = getDownloadCacheRepo(agent);
		// Days are converted to milliseconds (86400000 per day), so 3 retain days gives 259200000
		// ms.
		long retainDays = appContext.getConfigSession().getCacheRetainDays()
				* 86400000L;

		// Zero or a negative count empties the whole download cache instead of filtering by age.
		if (retainDays <= 0)
			repository.removeAll(new NullProgressMonitor());
		else {
			IQueryable<IArtifactDescriptor> queryable = repository
					.descriptorQueryable();
			IQueryResult<IArtifactDescriptor> results = queryable.query(
					ArtifactDescriptorQuery.ALL_DESCRIPTORS, null);
			Iterator<IArtifactDescriptor> iter = results.iterator();
			while (iter.hasNext()) {
				IArtifactDescriptor desc = iter.next();
				File artifactFile = repository.getArtifactFile(desc);
				// Descriptors without a file on disk are kept, because their age cannot be judged.
				if (artifactFile != null) {
					// An artifact is removed only when its file was modified more than retainDays
					// milliseconds ago.
					if (System.currentTimeMillis()
							- artifactFile.lastModified() > retainDays) {
						repository.removeDescriptor(desc,
								new NullProgressMonitor());
					}
				}
			}
		}
	}

	/**
	 * Forcibly deletes all caches and temps of SUM, including install cache.
	 * 
	 * @param appContext
	 *            may not be null; it is needed for obtaining agents and
	 *            locations
	 */
	public static void cleanAllCachesAndTemps(AppContext appContext) {
		IFixLogger logger = appContext.getLogger();
		logger.info("Started clearing caches and temp directories on user's command line request.");
		final ServiceReference reference = Activator.getContext()
				.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		final IProvisioningAgent agent = (IProvisioningAgent) Activator
				.getContext().getService(reference);
		logger.info("Started clearing download cache.");
		delAgentCache(agent, logger);
		logger.info("Finished clearing download cache.");
		logger.info("Started clearing metadata repository download cache.");
		delRepoCache(agent, logger);
		logger.info("Finished clearing metadata repository download cache.");
		logger.info("Started clearing install cache.");
		delInstallCache(appContext);
		logger.info("Finished clearing install cache.");
		logger.info("Started clearing image cache and temp dirs.");
		delImageCacheAndTemp(appContext);
		logger.info("Finished clearing image cache and temp dirs.");
		logger.info("Finished clearing caches and temp directories on user's command line request.");

	}

	/**
	 * Delete the cache in the Installation directory
	 * 
	 * @param appContext
	 */
	private static void delInstallCache(AppContext appContext) {
		IFixLogger logger = appContext.getLogger();
		File fileInstallDirectory = appContext.getInstallDirectory();
		if (fileInstallDirectory == null) {
			logger.debug("Not cleaning Install dir because it is not specified");
			return;
		} else {
			final ServiceReference reference = Activator.getContext()
					.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
			final IProvisioningAgentProvider provider = (IProvisioningAgentProvider) Activator
					.getContext().getService(reference);

			// The install directory's p2 profile lives under install/fix/profile; an agent is
			// created on it so its own download cache can be cleared.
			File dirProfile = new File(fileInstallDirectory, "install"
					+ File.separator + "fix" + File.separator + "profile");
			logger.debug("Cleanining Install dir: "
					+ fileInstallDirectory.getAbsolutePath());
			try {
				final IProvisioningAgent agent = provider
						.createAgent(dirProfile.toURI());
				delAgentCache(agent, logger);
			} catch (Exception e) {
				logger.err(CoreUtil.class, e.getMessage(), e);
			}

		}
	}

	/**
	 * Delete the cache in the agents directory
	 * 
	 * @param agent
	 * @param logger
	 */
	public static void delAgentCache(final IProvisioningAgent agent,
			IFixLogger logger) {
		// The repository is deregistered from both managers before its directory is emptied, so
		// neither manager keeps pointing at deleted content.
		URI uri = getDownloadCacheLocation(agent);

		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);

		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		try {
			metadataManager.removeRepository(uri);
			artifactManager.removeRepository(uri);
		} catch (Exception e) {
			logger.err(CoreUtil.class, e.getMessage(), e);
		}
		// Only the directory's contents are removed; the cache directory itself stays.
		File dirCache = new File(uri);
		delDirContents(dirCache);
	}

	public static void cleanDownCache(IFixLogger logger) {
		final ServiceReference reference = Activator.getContext()
				.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		final IProvisioningAgent agent = (IProvisioningAgent) Activator
				.getContext().getService(reference);

		cleanAgentCache(agent, logger);
	}

	/**
	 * Cleans the provided p2 agent's download cache
	 * 
	 * @param agent
	 *            may not be null
	 * @param logger
	 *            may be null
	 */
	public static void cleanAgentCache(IProvisioningAgent agent,
			IFixLogger logger) {
		try {
			IFileArtifactRepository repository = getDownloadCacheRepo(agent);
			repository.removeAll(new NullProgressMonitor());

		} catch (ProvisionException e) {
			if (logger == null) {
				System.err.println("Could not dedicate logger: " + e.toString());
			} else {
				logger.err(CoreUtil.class, e.getMessage(), e);
			}
		}
	}

	private static void delImageCacheAndTemp(AppContext appContext) {
		String repoCache = Settings.getSumHomeDir() + File.separator
				+ "workarea" + File.separator + "repoCache";

		String repoTemp = Settings.getSumHomeDir() + File.separator
				+ "workarea" + File.separator + "repoTemp";
		File dirTempCacheLocation = new File(repoTemp);
		CommonFileUtil.deleteAllDir(dirTempCacheLocation);
		File dirRepoCacheLocation = new File(repoCache);
		CommonFileUtil.deleteAllDir(dirRepoCacheLocation);
		// Assumes an install directory is set; the repoCache and repoTemp folders under SUM home
		// are deleted first either way.
		File dirInstallTempLocation = new File(appContext.getInstallDirectory(),
				"install" + File.separator + "fix" + File.separator + "temp");
		CommonFileUtil.deleteAllDir(dirInstallTempLocation);

	}

	/**
	 * Marks an error exit code into application context
	 * 
	 * @param errorCode
	 */
	static void markErrorExitCode(int errorCode) {
		// The first non-zero exit code wins; later calls only log and never overwrite it.
		String exitCode = System.getProperty("SUM.ExitCode");
		if (exitCode != null && !exitCode.trim().equals("0")) {
			logger.debug(SUM_ERROR + "Tried to set another exit code: "
					+ errorCode + ", but has already an error exit code: "
					+ exitCode);
		} else {
			// Setting an error code also turns off restart through the sum.restart property.
			System.setProperty("ErrorFlag", "true");
			System.setProperty("SUM.ExitCode", String.valueOf(errorCode));
			logger.debug(SUM_ERROR + " Marking an exit code: " + errorCode);
			System.setProperty("sum.restart", "false");
		}
	}

	/**
	 * Also writes an error report for the status into the SUM bin directory; a failure there is
	 * logged and does not undo the exit code.
	 */
	static void markErrorExitCode(IStatus status, int errorCode) {
		markErrorExitCode(errorCode);
		ErrorReporting result = new ErrorReporting(Settings.getSUMBin());
		try {
			result.makeIt(status);
		} catch (Exception e) {
			logger.error("Failed to create error result.json");
		}
	}

	/**
	 * Marks an error exit code into application context
	 * 
	 * @param errorCode
	 */
	public static void markDetailedError(IStatus status, int errorCode) {
		// A null status still sets the exit code but writes no report and prints no message.
		logger.error("Marking exit code: " + errorCode);
		if (status != null) {
			markErrorExitCode(status, errorCode);
			logger.error(System.lineSeparator() + status.getMessage());
			logger.console(System.lineSeparator() + status.getMessage());
		} else {
			markErrorExitCode(errorCode);
		}
	}

	/**
	 * Clears a flag marking an error exit code into application context
	 */
	public static void clearApplicationErrorFlag() {
		// Resets both properties, which lets markErrorExitCode set a new code afterwards.
		System.setProperty("ErrorFlag", "false");
		System.setProperty("SUM.ExitCode", "0");
	}

	public static Collection<IInstallableUnit> getSelectedFixesIus(
			IFixTree fixTree) {
		final Collection<IInstallableUnit> lstIusRet = new ArrayList<>();
		for (IFixNode node : fixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode
					&& (((FixEntryNode) node).getSelectMode() == SelectMode.SELECTED)) {
				lstIusRet.add(((FixEntryNode) node).getIU());
			}
		}
		return lstIusRet;
	}

	/**
	 * 
	 * @param is
	 *            the stream to copy
	 * @param os
	 *            the destination to receive what was in the input stream
	 * 
	 * @throws IOException
	 */
	public static void copyStreamNoCloseIt(InputStream is, OutputStream os)
			throws IOException {
		int len = 0;
		byte[] buf = new byte[65535];
		while ((len = is.read(buf, 0, buf.length)) != -1) {
			os.write(buf, 0, len);
		}
	}

	public static IStatus saveReadmeFiles(String strTargetDirZip,
			IFixApplication application, IFixLogger logger, IFixTree tree) {
		IFixTree fixTree = tree;

		AppContext context = application.getContext();

		return saveReadmeFiles(fixTree, strTargetDirZip, context, logger);
	}

	/**
	 * 
	 * Save requested readme files into one directory
	 * 
	 * @param tree
	 *            the FixTree which content will be used
	 * @param strTargetDirZip
	 *            the full path of target directory
	 * @param context
	 *            current AppContext
	 * @param logger
	 *            logger
	 * @return the status of the operation
	 */
	public static IStatus saveReadmeFiles(IFixTree tree,
			String strTargetDirZip, AppContext context, IFixLogger logger) {
		Collection<IInstallableUnit> lstSelectedFixesIusList = getSelectedFixesIus(tree);

		downloadReadmes(lstSelectedFixesIusList, context);

		return saveReadmes(lstSelectedFixesIusList, strTargetDirZip, context,
				logger);
	}

	/**
	 * 
	 * Save requested readme files into one directory or zip file
	 * 
	 * @param lstSelectedFixesIusList
	 *            the installable units whose readmes are saved
	 * @param strTargetDirZip
	 *            the full path of target directory
	 * @param context
	 *            current AppContext
	 * @param logger
	 *            logger
	 * @return the status of the operation
	 */
	public static IStatus saveReadmes(
			Collection<IInstallableUnit> lstSelectedFixesIusList,
			String strTargetDirZip, AppContext context, IFixLogger logger) {

		File fileTarget = new File(strTargetDirZip);

		final LocalStore localStore = new LocalStore(context);
		File fileDolarSagReadmeDir = localStore.getDolarSagReadmeDir();
		// Saving into the readme store itself is a no-op; the canonical check also catches paths
		// that differ only in form.
		if (fileDolarSagReadmeDir.equals(fileTarget))
			return new Status(IStatus.OK, "com.zallador.fixinstall.core", "OK");
		try {
			if (fileDolarSagReadmeDir.getCanonicalFile().equals(
					fileTarget.getCanonicalFile()))
				return new Status(IStatus.OK, "com.zallador.fixinstall.core", "OK");
		} catch (IOException e1) {
			logger.error("IOException during download/save readmes :", e1);
		}

		boolean booHasToZip = false;
		// A target ending in ".zip", ignoring case, is written as one archive; any other path is
		// used as a directory.
		if (strTargetDirZip.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
			booHasToZip = true;
			File dirTarget = fileTarget.getParentFile();
			if (dirTarget != null && !dirTarget.exists() && !dirTarget.mkdirs()) {
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						"Cannot create dir:'" + dirTarget.getAbsolutePath()
								+ "'");

			}
		} else {
			if (!fileTarget.exists() && !fileTarget.mkdirs()) {
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						"Cannot create dir:'" + fileTarget.getAbsolutePath()
								+ "'");
			}
		}
		ZipOutputStream zout = null;
		FileInputStream fis = null;
		try {

			if (booHasToZip) {
				zout = new ZipOutputStream(new FileOutputStream(fileTarget));
			}

			for (IInstallableUnit iu : lstSelectedFixesIusList) {
				String strFixName = iu.getId();
				String strFixVersion = iu.getVersion().toString();
				String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
				String empowerFixId = getFixEmpowerIdName(iu);
				File fileReadmeFile = localStore.getReadmeFile(
						strFixDisplayName, strFixName, strFixVersion,
						empowerFixId);
				// A missing readme is logged and skipped, so the operation still returns OK.
				if (!fileReadmeFile.exists()) {
					logger.warn("Missing readme for fix/CD: "
							+ strFixDisplayName);
					continue;
				}
				if (booHasToZip) {
					zout.putNextEntry(new ZipEntry(fileReadmeFile.getName()));
					fis = new FileInputStream(fileReadmeFile);
					copyStreamNoCloseIt(fis, zout);
					zout.closeEntry();
				} else {
					CoreUtil.copyFle(fileReadmeFile, new File(strTargetDirZip,
							fileReadmeFile.getName()));
				}

			}
			return new Status(IStatus.OK, "com.zallador.fixinstall.core", "OK");
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException during download/save readmes :",
					e);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"Cannot save readmes due to exception:'" + e.getMessage(), e);
		} catch (IOException e) {
			logger.error("IOException during download/save readmes :", e);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"Cannot save readmes due to exception:'" + e.getMessage(), e);
		} catch (Exception e) {
			logger.error("Exception during download/save readmes :", e);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"Cannot save readmes due to exception:'" + e.getMessage(), e);
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (Exception e) {
					logger.error(
							"Exception during download/save readmes while closing the stream :",
							e);
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					logger.error("Exception during download/save readmes :", e);
				}
			}
		}
	}

	public static void downPreInstallMessageReadmes(IFixTree tree,
			AppContext context, ProvisionAction provAction, AppAction action) {
		// Only the install provisioning action run online or from a script downloads the
		// pre-install readmes.
		if (provAction != ProvisionAction.INSTALL
				|| (action != AppAction.INSTALL_ONLINE && action != AppAction.INSTALL_SCRIPT)) {
			return;
		}

		Collection<IInstallableUnit> lstPreInstallMessFixesList = ManualInstructionsUtil
				.getPreInstallMessFixesList(tree, provAction);

		final LocalStore localStore = new LocalStore(context);
		localStore.downloadReadme(lstPreInstallMessFixesList);

	}

	public static BundleContext getBundleContext() {
		final Bundle bundle = FrameworkUtil.getBundle(CoreUtil.class);

		return bundle.getBundleContext();
	}

	public static void logVitals(IFixLogger logger, Class callerClass) {

		logger.info(SUM_INFO + "<========================================>");
		logger.info(SUM_INFO + "SUM.HOME: " + System.getProperty("SUM.HOME"));
		logger.info(SUM_INFO + "Operating system is: "
				+ System.getProperty("os.name"));
		logger.info(SUM_INFO + "Operating system version is: "
				+ System.getProperty("os.version"));
		logger.info(SUM_INFO + "java.home: "
				+ System.getProperty("java.home"));
		logger.info(SUM_INFO + "java.version: "
				+ System.getProperty("java.version"));
		logger.info(SUM_INFO + "java.class.version: "
				+ System.getProperty("java.class.version"));
		logger.info(SUM_INFO + "java.class.path: "
				+ System.getProperty("java.class.path"));
		logger.info(SUM_INFO + "java.runtime.version: "
				+ System.getProperty("java.runtime.version"));
		logger.info(SUM_INFO + "java.specification.vendor: "
				+ System.getProperty("java.specification.vendor"));
		logger.info(SUM_INFO + "sun.boot.library.path: "
				+ System.getProperty("sun.boot.library.path"));

		logger.info(SUM_INFO + "user.home: "
				+ System.getProperty("user.home"));

		final BundleContext bundleContext = getBundleContext();

		final ServiceReference reference = bundleContext
				.getServiceReference(IProvisioningAgent.SERVICE_NAME);

		final IProvisioningAgent agent = (IProvisioningAgent) bundleContext
				.getService(reference);

		final IProfileRegistry registry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);
		final IProfile self = registry.getProfile("self");

		// Without a "self" profile, the bundle listing and system properties are not logged.
		if (self == null) {
			return;
		}

		logProfileAndActiveBundles(self, logger, callerClass);

		logger.info(SUM_INFO + "All system properties:");
		showProperties(logger);
		logger.info(SUM_INFO + "<========================================>");
	}

	public static void showProperties(IFixLogger logger) {
		logger.info("->showProperties");
		Object obj, objKey;
		Properties objProperties = System.getProperties();
		Enumeration<Object> enumKeys = objProperties.keys();
		while (enumKeys.hasMoreElements()) {
			objKey = enumKeys.nextElement();
			obj = objProperties.get(objKey);
			// Property values whose key contains "pass", ignoring case, are masked in the log.
			if (!((String) objKey).toLowerCase(Locale.ENGLISH).contains("pass"))
				logger.info(SUM_INFO + objKey + " = " + obj);
			else
				logger.info(SUM_INFO + objKey + " = " + "<masked pass>");
		}
		logger.info("<-showProperties");
	}

	public static void logProfileAndActiveBundles(final IProfile profile,
			IFixLogger logger, @SuppressWarnings("rawtypes") Class callerClass) {
		String strBundlePrefix = "com.zallador.fixinstall.";

		// Matches profile units whose id starts with the SUM bundle prefix.
		IQuery<IInstallableUnit> q = QueryUtil.createQuery(
				"select(x | x.id ~= /" + strBundlePrefix + "*/)");
		IQueryResult<IInstallableUnit> qres = profile.query(q, null);
		Set<IInstallableUnit> setSumBundlesInProfile = qres.toSet();
		logger.info(SUM_INFO + "Installed bundles/features in profile:");
		for (IInstallableUnit iu : setSumBundlesInProfile) {
			logger.info(SUM_INFO + iu.getId() + " " + iu.getVersion());
		}

		BundleContext bundleContext = FrameworkUtil.getBundle(callerClass)
				.getBundleContext();
		final Bundle[] bundles = bundleContext.getBundles();
		logger.info(SUM_INFO + "Runtime active SUM bundles:");
		for (Bundle bndl : bundles) {
			String strSymbolicName = bndl.getSymbolicName();
			if (strSymbolicName.startsWith(strBundlePrefix)) {
				logger.info(SUM_INFO + bndl.getBundleId() + " "
						+ getBundleStateText(bndl.getState()) + " "
						+ strSymbolicName + " " + bndl.getVersion());
			}
		}

		logger.info(SUM_INFO + "ALL Runtime active bundles:");
		for (Bundle bndl : bundles) {
			logger.info(SUM_INFO + bndl.getBundleId() + " "
					+ getBundleStateText(bndl.getState()) + " "
					+ bndl.getSymbolicName() + " " + bndl.getVersion());
		}
	}

	static String getBundleStateText(int iState) {
		switch (iState) {
		case Bundle.UNINSTALLED:
			return "UNINSTALLED";
		case Bundle.INSTALLED:
			return "INSTALLED";
		case Bundle.RESOLVED:
			return "RESOLVED";
		case Bundle.STOPPING:
			return "STOPPING";
		case Bundle.ACTIVE:
			return "ACTIVE";
		default:
			return "UNKNOWN STATE";
		}
	}

	/**
	 * Returns false only when this process holds an exclusive lock on the lock file in SUM home;
	 * any failure is treated as already running.
	 */
	public static boolean isSumAlreadyRunning(IFixLogger logger) {
		File file = getSumLockFile();
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			// tryLock returns null when another process holds the lock.
			FileLock fileLock = randomAccessFile.getChannel().tryLock();
			if (null == fileLock) {
				return true;
			} else {
				// The lock and the file handle stay open until JVM shutdown, when the hook
				// releases them and deletes the file.
				Runtime.getRuntime().addShutdownHook(
						createShutdownHook(logger, file, randomAccessFile,
								fileLock));
				return false;
			}
		} catch (OverlappingFileLockException e) {
			logger.debug("The lock file is locked: " + file.getAbsolutePath());
			return true;
		} catch (Exception e) {
			logger.error(
					"Unable to create and/or lock file: "
							+ file.getAbsolutePath(), e);
			return true;
		}
	}

	/**
	 * Release comes first, then close, then delete; each step has its own try so one failure does
	 * not skip the rest.
	 */
	private static Thread createShutdownHook(final IFixLogger logger,
			final File file, final RandomAccessFile randomAccessFile,
			final FileLock fileLock) {
		return new Thread() {
			@Override
			public void run() {
				try {
					fileLock.release();
				} catch (Exception e) {
					System.err.println("Unable to unlock file: "
							+ file.getAbsolutePath());
					System.err.println(e);
					logger.err(CoreUtil.class,
							"Unable to unlock file: " + file.getAbsolutePath(),
							e);
				}
				try {
					randomAccessFile.close();
				} catch (Exception e) {
					System.err.println("Unable to close file: "
							+ file.getAbsolutePath());
					System.err.println(e);
					logger.err(CoreUtil.class,
							"Unable to close file: " + file.getAbsolutePath(),
							e);
				}
				try {
					if (file.delete()) {
						logger.debug("SUM lock file deleted successfully.");
					} else {
						logger.debug("Could not delete SUM lock file.");
					}

				} catch (Exception e) {
					System.err.println("Unable to remove lock file: "
							+ file.getAbsolutePath());
					System.err.println(e);
					logger.err(CoreUtil.class,
							"Unable to remove lock file: "
									+ file.getAbsolutePath(), e);
				}
			}
		};
	}

	public static File getSumLockFile() {
		String strSumHome = Settings.getSumHomeDir();
		return new File(strSumHome, "SumAlreadyRunning.lock");
	}

	/**
	 * Obtains the artifact repository manager from the given agent.
	 * 
	 * @param agent
	 *            may not be null
	 * @return artifact repository manager; may be null if the service is not
	 *         available
	 */
	public static IArtifactRepositoryManager getArtifactRepositoryManager(
			IProvisioningAgent agent) {

		IArtifactRepositoryManager repo = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);

		return repo;
	}

	/**
	 * Returns the download cache for provided agent.
	 * 
	 * @param agent
	 *            may not be null; if some of necessary services are not there,
	 *            an error will be thrown
	 * @return download cache; its value may not be null if the results are
	 *         success
	 * @throws ProvisionException
	 */
	public static IFileArtifactRepository getDownloadCacheRepo(
			IProvisioningAgent agent) throws ProvisionException {
		// A null location means the agent has no IAgentLocation service, so the cache path cannot
		// be built.
		URI location = getDownloadCacheLocation(agent);
		if (location == null) {
			throw new IllegalStateException("couldn't obtain download cache");
		}

		// we need the repository manager too
		IArtifactRepositoryManager manager = getArtifactRepositoryManager(agent);
		if (manager == null) {
			throw new IllegalStateException("artifact repo not found");
		}

		// first attempt to load the cache repository
		IArtifactRepository repository;
		try {
			// Loading succeeds when the cache already exists on disk; the catch below creates it
			// instead.
			repository = manager.loadRepository(location, null);
		} catch (ProvisionException e) {
			// if it fails, create the cache repository
			String repositoryName = location + " - Agent download cache"; //$NON-NLS-1$
			Map<String, String> properties = new HashMap<String, String>(1);
			// Marks the created repository as a system repository in p2.
			properties.put("p2.system", Boolean.TRUE.toString());
			repository = manager
					.createRepository(
							location,
							repositoryName,
							"org.eclipse.equinox.p2.artifact.repository.simpleRepository", properties); //$NON-NLS-1$
		}

		// lastly, we need an IFileArtifactRepository
		IFileArtifactRepository downloadCache = repository
				.getAdapter(IFileArtifactRepository.class);
		if (downloadCache == null) {
			throw new ProvisionException("download cache is null");
		}

		return downloadCache;
	}

	private static URI getDownloadCacheLocation(IProvisioningAgent agent) {
		IAgentLocation location = getAgentLocation(agent);
		if (location == null) {
			return null;
		}

		// The download cache sits in the "cache/" folder of the p2 core data area; URIUtil.append
		// keeps the trailing slash so the URI names a directory.
		return URIUtil.append(location.getDataArea("org.eclipse.equinox.p2.core"), //$NON-NLS-1$
				"cache/"); //$NON-NLS-1$
	}

	public static File getMetadataCacheLocation(IProvisioningAgent agent) {
		IAgentLocation location = getAgentLocation(agent);
		if (location == null) {
			return null;
		}

		// The metadata cache is the "cache/" folder of the p2 repository data area, not the core
		// data area used by the download cache.
		URI uri = URIUtil.append(
				location.getDataArea("org.eclipse.equinox.p2.repository"), //$NON-NLS-1$
				"cache/"); //$NON-NLS-1$
		return new File(uri);
	}

	private static IAgentLocation getAgentLocation(IProvisioningAgent agent) {
		return (IAgentLocation) agent.getService(IAgentLocation.SERVICE_NAME);
	}

	public static File getFixPackage(IArtifactKey artifact,
			IProvisioningAgent agent) throws Exception {

		IFileArtifactRepository repo = getDownloadCacheRepo(agent);

		return repo.getArtifactFile(artifact);

	}

	public static String getFixDisplayName(IInstallableUnit iu) {
		String displayName = null;
		if (iu != null) {
			displayName = iu.getProperty("com.zallador.wm.fix.displayName");
			// An empty display name falls back to "id version".
			if (displayName == null || displayName.trim().equals("")) {
				displayName = iu.getId() + ' ' + iu.getVersion().toString();
			}
			if (Boolean.parseBoolean(iu
					.getProperty("com.zallador.wm.type.customdiagnoser"))) {
				String cdVersion = getCDKeyVersion(iu);
				StringBuilder sb = new StringBuilder();
				sb.append(displayName).append(cdVersion);
				displayName = sb.toString();
			}

			String targetPlatform = iu
					.getProperty("com.zallador.wm.fix.targetPlatform");
			// A non-empty target platform is appended in brackets, for example "Fix 1 (W64)".
			if (targetPlatform != null && !targetPlatform.trim().equals("")) {
				// add trg platform in brackets
				StringBuilder sb = new StringBuilder();
				sb.append(displayName).append(" (").append(targetPlatform)
						.append(')');
				displayName = sb.toString();
			}
			return displayName;
		} else {
			String msg = SUM_ERROR + " Installable unit is null!";
			markDetailedError(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.core", msg), 50);
			logger.debug(msg);
			return "NotFound";
		}
	}

	public static String getCDKeyVersion(final IInstallableUnit iu) {
		String cdKeyVersion = "";
		if (iu != null
				&& Boolean.parseBoolean(iu
						.getProperty("com.zallador.wm.type.customdiagnoser"))) {

			String cdKeyProperty = iu.getProperty("com.zallador.wm.customdiagnoser.key"
					);

			if (cdKeyProperty != null) {

				// The version suffix is the last underscore-separated part of the key, for example
				// "abc_2" gives "_2".
				String[] cdKeyArr = cdKeyProperty.split("_");
				cdKeyVersion = "_" + cdKeyArr[cdKeyArr.length - 1];

			}
		}

		return cdKeyVersion;

	}

	public static String getFixEmpowerIdName(final IInstallableUnit iu) {
		String str = iu.getProperty("com.zallador.fix.empowerFixId");
		if (str == null) {
			str = "";
		}
		return str;
	}

	public static String getIUTargetPlatform(final IInstallableUnit iu) {
		String targetPlatform = iu.getProperty("com.zallador.wm.fix.targetPlatform");
		if (targetPlatform == null) {
			targetPlatform = iu.getProperty("com.zallador.wm.customdiagnoser.targetPlatform");
		}
		return targetPlatform;
	}

	public static String getSuperFixNameProp(final IInstallableUnit iu) {
		String superFixName = iu.getProperty("com.zallador.wm.fix.superFixName");
		return superFixName == null || superFixName.trim().equals("") ? null
				: superFixName;
	}

	public static String getSuperFixVersionProp(final IInstallableUnit iu) {
		String superFixName = iu
				.getProperty("com.zallador.wm.fix.superFixVersion");
		return superFixName == null || superFixName.trim().equals("") ? null
				: superFixName;
	}

	public static String getSuperFixProp(final IInstallableUnit iu) {
		String superFixName = iu.getProperty("com.zallador.wm.fix.superFix");
		return superFixName == null || superFixName.trim().equals("") ? null
				: superFixName;
	}

	public static boolean hasSuperFix(IInstallableUnit iu) {
		return getSuperFixProp(iu) != null;
	}

	public static String getSubFixNameProp(final IInstallableUnit iu) {
		String subFixName = iu.getProperty("com.zallador.wm.fix.subFixName");
		return subFixName == null || subFixName.trim().equals("") ? null
				: subFixName;
	}

	public static String getSubFixVersionProp(final IInstallableUnit iu) {
		String subFixName = iu.getProperty("com.zallador.wm.fix.subFixVersion");
		return subFixName == null || subFixName.trim().equals("") ? null
				: subFixName;
	}

	public static String getSubFixProp(final IInstallableUnit iu) {
		String subFixName = iu.getProperty("com.zallador.wm.fix.subFix");
		return subFixName == null || subFixName.trim().equals("") ? null
				: subFixName;
	}

	public static boolean hasSubFix(IInstallableUnit iu) {
		return getSubFixProp(iu) != null;
	}

	/**
	 * Determines if IU needs shutdown
	 * 
	 * @param ius
	 *            List of fixes
	 * @return true if any of the fixes requires a shutdown
	 **/
	public static boolean isShutdownRequired(Collection<IInstallableUnit> ius) {
		boolean result = false;
		for (IInstallableUnit iu : ius) {
			Map<String, String> fixAdditionalProps = getAdditionalFixProperties(iu);
			// Only the "shutdownRequired" additional property is checked; a missing value counts
			// as false.
			result = Boolean.valueOf(fixAdditionalProps
					.get("shutdownRequired"));
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the additional properties of the IU
	 * 
	 * @param iu
	 * @return map of additional property names to values
	 **/

	public static Map<String, String> getAdditionalFixProperties(
			IInstallableUnit iu) {
		Map<String, String> result = new HashMap<String, String>();
		String prodsCntProp = iu
				.getProperty("com.zallador.wm.fix.additionalPropertyCnt");
		// Without a count, a single unnumbered name/value pair is read; with a count n, pairs with
		// suffixes .1 to .n are read.
		if (prodsCntProp == null || prodsCntProp.trim().isEmpty()) {
			String key = iu.getProperty("com.zallador.wm.fix.additionalPropertyName");
			String value = iu
					.getProperty("com.zallador.wm.fix.additionalPropertyValue");
			if (key != null && value != null) {
				result.put(key, value);
			}
		} else {
			// A count that is not a number throws NumberFormatException.
			int prodsCnt = Integer.parseInt(prodsCntProp);
			for (int i = 1; i <= prodsCnt; i++) {
				String key = iu
						.getProperty("com.zallador.wm.fix.additionalPropertyName"
								+ '.' + i);
				String value = iu
						.getProperty("com.zallador.wm.fix.additionalPropertyValue"
								+ '.' + i);
				if (key != null && value != null) {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	public static String getSubFixDisplayName(IInstallableUnit iu,
			IMetadataRepository repo) {
		if (hasSubFix(iu)) {
			String fixName = getSubFixNameProp(iu);
			// The sub-fix version property must be set, since Version.create is given whatever it
			// returns.
			Version version = Version.create(getSubFixVersionProp(iu));

			IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(fixName,
					version);
			IQueryResult<IInstallableUnit> result = repo.query(query,
					new NullProgressMonitor());
			if (!result.isEmpty()) {
				IInstallableUnit subFixIU = result.iterator().next();
				return CoreUtil.getFixDisplayName(subFixIU);
			} else {
				// When the sub-fix is not in the repository, "name_version" from the properties is
				// shown instead.
				return getSubFixNameProp(iu) + '_' + getSubFixVersionProp(iu);
			}
		}
		return null;
	}

	public static IFixDialog mergeDialogs(List<IFixDialog> dialogs) {
		if (dialogs == null || dialogs.isEmpty())
			return null;
		List<String> messages = new ArrayList<>();
		for (IFixDialog dialog : dialogs) {
			// Identical messages are kept once, in their first-seen order, each followed by a
			// blank line.
			if (!messages.contains(dialog.getMessage()))
				messages.add(dialog.getMessage());
		}
		StringBuilder mergedMsg = new StringBuilder();
		for (String message : messages) {
			mergedMsg.append(message);
			mergedMsg.append('\n');
			mergedMsg.append('\n');
		}
		// Type, silent-mode response and hiding are all taken from the first dialog only.
		final IFixDialog masterDialog = dialogs.get(0);
		IFixDialog mergedDialog = new IFixDialog() {

			@Override
			public IFixDialog.Type getType() {
				return masterDialog.getType();
			}

			@Override
			public IFixDialog.Response getSilentModeResponse() {
				return masterDialog.getSilentModeResponse();
			}

			@Override
			public String getMessage() {
				return mergedMsg.toString();
			}

			@Override
			public String getHtmlMessage() {
				return null;
			}

			@Override
			public boolean isHideInSilentMode() {
				return masterDialog.isHideInSilentMode();
			}
		};

		return mergedDialog;
	}

	/**
	 * Parse version part
	 * 
	 * @param version
	 *            Version to parse
	 * @return major, minor, micro and qualifier parts
	 **/

	public static String[] parseVersion(Version version) {
		// Expects a version with at least three dots; everything after the third dot is the
		// qualifier, for example "10.5.0.0000-0123" gives 10, 5, 0 and "0000-0123".
		String[] parsedParts = new String[4];
		String unParsed = version.toString();

		int index = unParsed.indexOf('.');
		String majorVersion = unParsed.substring(0, index);
		parsedParts[0] = majorVersion;

		unParsed = unParsed.substring(index + 1);
		index = unParsed.indexOf('.');
		String minorVersion = unParsed.substring(0, index);
		parsedParts[1] = minorVersion;

		unParsed = unParsed.substring(index + 1);
		index = unParsed.indexOf('.');
		String microVersion = unParsed.substring(0, index);
		parsedParts[2] = microVersion;

		unParsed = unParsed.substring(index + 1);
		String qualifier = unParsed;
		parsedParts[3] = qualifier;

		return parsedParts;
	}

	/**
	 * Split string in tokens, skipping delimiters preceded by the escape
	 * character
	 * 
	 * @param in
	 *            String to split
	 * @param delimit
	 *            delimiter for split
	 * @param escape
	 *            character that escapes a following delimiter
	 * @return array of non-empty trimmed tokens
	 **/
	public static String[] getTokens(String in, char delimit, char escape) {
		List<String> tokens = new ArrayList<>();

		// Null or empty input gives an empty array, not an array holding one empty token.
		if (in == null || in.equals("")) {
			return tokens.toArray(new String[0]);
		}
		char[] chars = in.toCharArray();
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == delimit) {
				// A delimiter that comes right after the escape character is kept as text and the
				// escape is dropped; for example "a\.b.c" with '.' and '\' gives "a.b" and "c".
				if (buffer.length() > 0
						&& buffer.charAt(buffer.length() - 1) == escape) {
					buffer.deleteCharAt(buffer.length() - 1);
					buffer.append(delimit);
				} else {
					tokens.add(buffer.toString());
					buffer = new StringBuilder();
				}
			} else {
				buffer.append(chars[i]);
			}
		}
		// The text after the last delimiter is always added as a final token.
		tokens.add(buffer.toString());

		List<String> tokensToRet = new ArrayList<>();
		// Tokens are trimmed and empty ones dropped, so "a..b" gives "a" and "b".
		for (String token : tokens) {
			token = token.trim();
			if (token.equals(""))
				continue;
			else
				tokensToRet.add(token);
		}
		return tokensToRet.toArray(new String[0]);
	}

	/**
	 * Check EM fix phase of IU
	 * 
	 * @param iu
	 *            InstallableUnit to check
	 * @return true if the EM phase property is set to true
	 **/

	public static boolean isEMFix(IInstallableUnit iu) {
		return Boolean.parseBoolean(iu
				.getProperty("com.zallador.wm.fix.emPhase"));
	}

	public static Collection<InstallationImpl.TargetProduct> getTargetProducts(
			final IInstallableUnit iu) {
		Collection<InstallationImpl.TargetProduct> products = new ArrayList<InstallationImpl.TargetProduct>();

		String productName = iu.getProperty("com.zallador.wm.fix.targetProductName");
		String productVersion = iu
				.getProperty("com.zallador.wm.fix.targetProductVersion");
		// Both properties must be present; the first ten characters, the length of "wMProduct.",
		// are cut off without checking the prefix.
		productName = productName.trim();
		productName = productName
				.substring("wMProduct.".length());
		productVersion = productVersion.trim();

		// A '&' after the first character means several products are required together, each
		// written as name_version.
		int iLastIndexOf = productName.lastIndexOf('&');
		if (iLastIndexOf > 0) {
			getTargetIProdForMoreThenOneRequiredProductAtOnce(products,
					productName);
			return products;
		} else {
			products.add(new InstallationImpl.TargetProduct(productName,
					productVersion));
		}
		return products;
	}

	public static Collection<InstallationImpl.TargetProduct> getTargetProductsComplex(
			final IInstallableUnit iu) {
		Collection<InstallationImpl.TargetProduct> products = new ArrayList<InstallationImpl.TargetProduct>();

		String productName = iu.getProperty("com.zallador.wm.fix.targetProductName");
		String productVersion = iu
				.getProperty("com.zallador.wm.fix.targetProductVersion");
		productName = productName.trim();
		productName = productName
				.substring("wMProduct.".length());
		productVersion = productVersion.trim();

		int iLastIndexOf = productName.lastIndexOf('&');
		if (iLastIndexOf > 0) {
			// All jointly required products are wrapped in one composite TargetProduct instead of
			// being listed separately.
			Set<InstallationImpl.TargetProduct> complexProduct = new HashSet<>();
			getTargetIProdForMoreThenOneRequiredProductAtOnce(complexProduct,
					productName);
			products.add(new InstallationImpl.TargetProduct(complexProduct));
			return products;
		} else {
			products.add(new InstallationImpl.TargetProduct(productName,
					productVersion));
		}
		return products;
	}

	/**
	 * Gets the codes of the products that this fix requires to be installed
	 * 
	 * @param iu
	 *            may not be null to avoid exceptions
	 * @return collection of product codes, may be empty if the fix
	 *         doesn't need any products
	 */
	public static List<String> getRequiredProductCodes(IInstallableUnit iu) {
		List<String> productCodes = new ArrayList<>();

		String productCodesCnt = iu
				.getProperty("com.zallador.wm.fix.productCodeCnt");
		// Same scheme as the additional properties: one unnumbered code, or codes .1 to .n when a
		// count is given.
		if (productCodesCnt == null || productCodesCnt.trim().isEmpty()) {
			String productCode = iu
					.getProperty("com.zallador.wm.fix.productCode");
			if (productCode != null) {
				productCodes.add(productCode);
			}
		} else {
			int prodsCodesCnt = Integer.parseInt(productCodesCnt);
			for (int i = 1; i <= prodsCodesCnt; i++) {
				String productCode = iu
						.getProperty("com.zallador.wm.fix.productCode" + '.'
								+ i);
				// With a count present, every numbered code must exist or trim throws.
				productCode = productCode.trim();
				productCodes.add(productCode);
			}
		}
		return productCodes;
	}

	public static void getTargetIProdForMoreThenOneRequiredProductAtOnce(
			Collection<InstallationImpl.TargetProduct> products, String productName) {
		// there are more than one simultaneously required product from the same
		// fix.
		String[] arrProductVers = productName.split("\\&");

		String strProduct, strVer;
		for (String strProductVer : arrProductVers) {
			strProduct = strProductVer;
			strVer = "";
			// Splits at the last underscore, so "IS_10.5" gives product "IS" and version "10.5";
			// parts with no underscore after the first character are skipped.
			int iIndexOf = strProductVer.lastIndexOf('_');
			if (iIndexOf > 0) {
				strProduct = strProductVer.substring(0, iIndexOf);
				strVer = strProductVer.substring(iIndexOf + 1);
				products.add(new InstallationImpl.TargetProduct(strProduct,
						strVer));
			}
		}
	}

	/**
	 * 
	 * Presetts the product version as range
	 * 
	 * @param productVersion
	 *            version of the product represented as String
	 * @return the VersionRange representing the version of the product
	 */
	public static VersionRange getRange(String productVersion) {

		// Since the product version is represented as [a,b], I strip out the
		// paranthesis
		productVersion = productVersion.replace("[", "");
		productVersion = productVersion.replace("]", "");

		// I split the product version into tokens so that parts of version can
		// be extracted

		// Holds the two parts of the version representation - left and right
		// part. Separated by ,
		ArrayList<String> rangeGroups = new ArrayList<String>();

		// Holds the tokens of the left & right parts
		ArrayList<String> tokenGroup;
		StringTokenizer rangeTokens = new StringTokenizer(productVersion, ",");
		StringTokenizer tokens;
		// Add left & right parts as 2 different entities into the list
		while (rangeTokens.hasMoreTokens()) {
			String rangeGroup = rangeTokens.nextToken();
			rangeGroup = rangeGroup.trim();
			rangeGroups.add(rangeGroup);
		}
		tokenGroup = new ArrayList<String>();
		// First tokenize the first part of the range
		// Split the tokens using .
		tokens = new StringTokenizer(rangeGroups.get(0), ".");
		while (tokens.hasMoreTokens()) {
			String string = tokens.nextToken();
			string = string.trim();
			tokenGroup.add(string);
		}
		// Extract the first 3 parts from the token i.e. A.B.C
		Version start = Version.create(tokenGroup.get(0) + "."
				+ tokenGroup.get(1) + "." + tokenGroup.get(2));

		// Repeat the above for the 2nd part of the range
		tokenGroup = new ArrayList<String>();
		// Tokenize the second part of the range
		// using .

		tokens = new StringTokenizer(rangeGroups.get(1), ".");
		while (tokens.hasMoreTokens()) {
			String string = tokens.nextToken();
			string = string.trim();
			tokenGroup.add(string);
		}
		// Extract the first 3 parts from the token i.e. A.B.C
		Version end = Version.create(tokenGroup.get(0) + "."
				+ tokenGroup.get(1) + "." + tokenGroup.get(2));
		// Since I make the assumption that the product version range
		// specifies the version range [X.Y.Z, X.Y.ZZZZ-ZZZZZ], inclusive
		// of both the start & end versions
		VersionRange range = new VersionRange(start, true, end, true);
		return range;

	}

	/**
	 * 
	 * Creates a temporary file to check whether the temp directory is not
	 * read-only or not
	 * 
	 * 
	 */
	public static void checkTempDirectory() {
		try {
			String spmTempDirectory = System.getenv("spmTempDirectory");
			// A non-blank spmTempDirectory variable replaces java.io.tmpdir before the write test.
			if (isNotEmpty(spmTempDirectory)) {
				System.setProperty("java.io.tmpdir", spmTempDirectory);
			}
			File temp = File
					.createTempFile("temp-file-name", ".tmp");
			temp.deleteOnExit();
		} catch (Exception ex) {
			String tmpDir = System.getProperty("java.io.tmpdir");
			if (tmpDir == null) {
				throw new RuntimeException("Cannot find temp directory.", ex);
			} else {
				throw new RuntimeException("The " + tmpDir
						+ " directory is read-only!", ex);
			}
		}
	}

	/**
	 * Receives string list and joins it in string with delimiter that goes in a
	 * parameter.
	 * 
	 * @param in
	 *            - collection with strings that should be joined
	 * @param separator
	 *            - string that should be used as delimiter in the resulted
	 *            string
	 * @return - a string with joined collection and separated with delimiter
	 */
	public static String collectionToString(Collection<String> in,
			String separator) {
		return in.stream().collect(Collectors.joining(separator));
	}

	/**
	 * Receives a string and a string delimiter then returns collection of
	 * strings containing the parts of the provided string that was separated by
	 * the separator to.
	 * 
	 * @param in
	 *            - string that should be separated
	 * @param separator
	 *            - string that should be used as delimiter in the resulted
	 *            collection
	 * @return - a list with separated strings
	 */
	public static Collection<String> stringToCollection(String in,
			String separator) {
		// The separator is a regular expression, and the returned list has a fixed size.
		return (Collection<String>) Arrays.asList(in.split(separator));
	}

	public static boolean isNotEmpty(final String str) {
		return !(str == null || "".equals(str.trim()));
	}

	/**
	 * 
	 * Copies an source to target
	 * 
	 * @param src
	 *            the copy content source
	 * @param dest
	 *            the copy content destination
	 * @throws Exception
	 */
	public static void copyFle(File src, File dest) throws Exception {
		InputStream is = new FileInputStream(src);
		copyFle(is, dest);
	}

	public static void copyFle(InputStream is, File dest) throws Exception {
		OutputStream os = new FileOutputStream(dest);
		copyStream(is, os);
	}

	/**
	 * 
	 * @param is
	 *            the stream to copy
	 * @param os
	 *            the destination to receive what was in the input stream
	 * 
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		int len = 0;
		byte[] buf = new byte[65535];
		try {
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {
			if (os != null) {
				os.close();
			}
			if (is != null)
				is.close();
		}
	}

	public static VersionRange getFullVersionRange(String strVersion) {
		return getFullVersionRange(Version.parseVersion(strVersion));
	}

	public static VersionRange getFullVersionRange(Version version) {

		// Keeps the major.minor.micro base and the given build id as the lower bound; the upper
		// bound is the same base with build 9999-9999.
		String[] versionParts = version.toString().split("\\.");
		String baseVersion = versionParts[0] + '.' + versionParts[1] + '.'
				+ versionParts[2];
		// For 10.5.0.0000-0123 the range is "[10.5.0.0000-0123,10.5.0.9999-9999]".
		StringBuilder rangeCriteria = new StringBuilder("[" + baseVersion + '.'
				+ versionParts[3] + ',');
		// here i used start constraint builded on
		// basis of given version (baseVersion + given version build id )
		// with end constraint fixed to 9999-9999 which means that any fix starting
		// with baseVersion and having versionId less than 9999-9999 within this
		// range will be returned
		rangeCriteria.append(baseVersion).append('.')
				.append("9999-9999").append(']');
		VersionRange range = new VersionRange(rangeCriteria.toString());
		return range;
	}

	public static VersionRange getFullVersionRange(Version version,
			String from, String to) {
		String[] versionParts = version.toString().split("\\.");
		String baseVersion = versionParts[0] + '.' + versionParts[1] + '.'
				+ versionParts[2];
		// Same as above with both build ids given, for example from "0000-0001" and to "0000-0500"
		// on 10.5.0 gives "[10.5.0.0000-0001,10.5.0.0000-0500]".
		StringBuilder rangeCriteria = new StringBuilder("[" + baseVersion + '.'
				+ from + ',');
		// here i used start constraint builded on basis of given version
		// (baseVersion + from) with end constraint builded on basis of given
		// version (baseVersion + to) so if as parameters you pass desired
		// values, any fix starting with baseVersion and with versionId(buildId)
		// within the desiredRange(from, to) will be returned
		rangeCriteria.append(baseVersion).append('.').append(to).append(']');
		VersionRange range = new VersionRange(rangeCriteria.toString());
		return range;
	}

	public static String getPachBuildNumber(Version version) {

		String[] versionParts = version.toString().split("\\.");

		// Returns the fourth dotted part, so the version must have at least four.
		return versionParts[3];
	}

	static HashSet<String> stoppedOsgiProfiles = new HashSet<>();

	public static HashSet<String> getStoppedOsgiProfilesMustStarted() {
		return stoppedOsgiProfiles;
	}

	public static void addStoppedOsgiProfile(String strProfileName,
			String strScript, List<String> lstParameters,
			Map<String, String> mapEnvs, IFixLogger logger) {
		logger.info("A script worked on profile:" + strProfileName + " script:"
				+ strScript + " params:" + lstParameters + " env:" + mapEnvs);
		stoppedOsgiProfiles.add(strProfileName);
	}

	public static void put(String key, String value,
			Map<String, Collection<String>> map) {
		// Null or empty keys and values are ignored; values for one key are kept sorted without
		// duplicates.
		if (null == key || key.isEmpty() || null == value || value.isEmpty()
				|| null == map) {
			return;
		} else {
			Collection<String> existingValues = map.get(key);
			if (null == existingValues) {
				existingValues = new TreeSet<String>();
				map.put(key, existingValues);
			}
			existingValues.add(value);

		}
	}

	public static String createExistsExpression(String iu) {
		if (null == iu || iu.trim().isEmpty()) {
			throw new IllegalArgumentException("Installable unit"
					+ " must not be null or empty");
		} else {
			iu = iu.trim();
			String id = iu;
			String version = null;
			int slashIdx = iu.indexOf('/');
			if (slashIdx > 0 && slashIdx < iu.length() - 1) {
				id = iu.substring(0, slashIdx);
				version = iu.substring(slashIdx + 1);
			}

			return createExistsExpression(id, version);
		}
	}

	public static String createExistsExpression(String id, String version) {
		if (null == id || id.trim().isEmpty()) {
			throw new IllegalArgumentException("Installable unit id"
					+ " must not be null.");
		} else {

			StringBuilder builder = new StringBuilder(23);
			// Builds a p2 query expression, for example "exists(x | x.id == 'a' && x.version ==
			// '1.0')".
			builder.append("exists(x | x.id == '").append(id).append('\'');
			if (version != null) {
				builder.append(" && x.version == '").append(version).append('\'');
			}
			builder.append(')');
			return builder.toString();
		}
	}

	public static boolean isConcurentSUMInstrancesDetected(final String strMess) {
		// Recognises the p2 messages raised when another SUM instance is using the profile.
		return strMess
				.startsWith("Profile self is not current. Expected timestamp")
				|| strMess.startsWith("The profile is currently in use.");
	}

	private static HashMap<String, DownToolKeepAliveResumeRevertLastBytes> downloadTools = new HashMap<String, DownToolKeepAliveResumeRevertLastBytes>();

	public static DownToolKeepAliveResumeRevertLastBytes getDownTool(
			String strServer, IFixLogger logger) {
		// One download tool is kept per server string and reused, with its headers cleared on
		// every call.
		DownToolKeepAliveResumeRevertLastBytes dt = downloadTools.get(strServer);
		if (dt == null) {
			dt = new DownToolKeepAliveResumeRevertLastBytes(strServer, logger);
			downloadTools.put(strServer, dt);
		}
		dt.cleanHeaders();
		return dt;
	}

	/**
	 * 
	 * Downloads the readme files
	 * 
	 * @param lstSelectedFixeIusList
	 * @param context
	 */
	public static void downloadReadmes(
			final Collection<IInstallableUnit> lstSelectedFixeIusList,
			final AppContext context) {
		// Online installs download readmes, image installs extract them from the image, and other
		// actions do nothing.
		if (context.getAction() == AppAction.INSTALL_ONLINE) {
			final LocalStore localStore = new LocalStore(context);
			localStore.downloadReadme(lstSelectedFixeIusList);
		}
		if (context.getAction() == AppAction.INSTALL_IMAGE) {
			final LocalStore localStore = new LocalStore(context);
			File dirDolarSagReadmeDir = localStore.getDolarSagReadmeDir();
			for (IInstallableUnit iu : lstSelectedFixeIusList) {
				String strFixDisplayName = getFixDisplayName(iu);
				String strVer = iu.getVersion().toString();
				String strName = iu.getId();
				String empowerFixId = getFixEmpowerIdName(iu);
				extractReadmeFromImage(strFixDisplayName, strName, strVer,
						empowerFixId, dirDolarSagReadmeDir, context,
						context.getLogger());
			}
		}

	}

	/**
	 * 
	 * Finds the readme file
	 * 
	 * @param strFixDisplayName
	 * @param strFixName
	 * @param strFixVersion
	 * @param empowerFixId
	 * @param context
	 * @return the readme file
	 */
	public static File getReadmeFile(String strFixDisplayName,
			String strFixName, String strFixVersion, String empowerFixId,
			AppContext context) {
		final LocalStore localStore = new LocalStore(context);
		return localStore.getReadmeFile(strFixDisplayName, strFixName,
				strFixVersion, empowerFixId);
	}

	public static Collection<IInstallableUnit> getSelectedFixesIus(
			ArrayList<IFixNode> nodes) {
		final Collection<IInstallableUnit> lstIusRet = new ArrayList<>();
		for (IFixNode node : nodes) {
			if (node instanceof FixEntryNode
					&& (((FixEntryNode) node).getSelectMode() == SelectMode.SELECTED)) {
				lstIusRet.add(((IFixEntryNode) node).getIU());
			}
		}
		return lstIusRet;
	}

	/**
	 * Utility method which gets a value of the "fix"'s uninstallable property
	 * 
	 * @param iu
	 * @return the value of the property
	 */
	public static boolean isNotUninstallable(final IInstallableUnit iu) {

		// The uninstallable property takes precedence; notUninstallable is read only when it is
		// absent.
		String mainflag = iu.getProperty("com.zallador.wm.fix.uninstallable") != null ? iu
				.getProperty("com.zallador.wm.fix.uninstallable") : iu
				.getProperty("com.zallador.wm.fix.notUninstallable");
		/*
		 * backwardscompatibility where possible label is not uninstallable and
		 * some can still have in metadata. but that is not intended.
		 */
		return (mainflag != null
				&& ("true".equalsIgnoreCase(mainflag) && true) ? Boolean.TRUE
				: Boolean.FALSE);
	}

	public static boolean isBackupRemoved(final IInstallableUnit iu,
			final IProfile profile) {
		String addedFlag = profile.getInstallableUnitProperty(iu,
				"removeBackup");

		return addedFlag != null && addedFlag.equalsIgnoreCase("true");
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	public static void delRepoCache(final IProvisioningAgent agent,
			IFixLogger log) {
		IAgentLocation location = getAgentLocation(agent);
		if (location == null) {
			log.warn("Could not obtain agent location: " + agent);
			return;
		} else {
			IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent
					.getService(IMetadataRepositoryManager.SERVICE_NAME);

			IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
					.getService(IArtifactRepositoryManager.SERVICE_NAME);

			URI uri = URIUtil.append(
					location.getDataArea("org.eclipse.equinox.p2.repository"), //$NON-NLS-1$
					"cache/"); //$NON-NLS-1$
			try {
				metadataManager.removeRepository(uri);
				artifactManager.removeRepository(uri);
			} catch (Exception e) {
				log.err(CoreUtil.class, e.getMessage(), e);
			}
			File dirRepoCache = new File(uri);
			if (dirRepoCache.exists()) {
				log.debug("Cache directory: " + dirRepoCache.toString());
				delDirContents(dirRepoCache);
			}
		}

	}

	public static boolean isForThisRealease(AppContext appContext,
			String productVersion) {
		// An installation whose release is "licenseImage" is never counted as this release.
		if (appContext.getReleaseOfInstallation().equals(
				"licenseImage")) {
			return false;
		}
		// Only the first five characters of both versions are compared, so both strings must be at
		// least five long.
		return DistManUtils
				.compareVersions(
						productVersion.substring(0, 5),
						appContext
								.getReleaseOfInstallation()
								.substring(0, 5)) <= 0;
	}

	/**
	 * Delete contents of dir
	 * 
	 * @param dirCache
	 */
	public static void delDirContents(File dirCache) {

		File[] arrListFiles = dirCache.listFiles();
		if (arrListFiles != null) {
			for (File f : arrListFiles) {
				CommonFileUtil.deleteAllDir(f);
			}
		}
	}

	public static String getCanonicalPath(File path) {
		String result;
		try {
			result = path.getCanonicalPath();
		} catch (IOException e) {
			// Falls back to the absolute path when canonical resolution fails.
			result = path.getAbsolutePath();
		}
		return result;
	}

	public static File getJavaLocation(File installDir, IFixLogger logger)
			throws FileNotFoundException {
		File installConfig = new File(installDir, "install" + File.separator
				+ "etc" + File.separator + "installconfig.prop");
		File suiteJavaHome = null;
		if (installConfig.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(installConfig);
				Properties installProp = new Properties();
				installProp.load(fis);
				String javaHomeAbs = installProp.getProperty("JVMHomeAbs");
				if (javaHomeAbs != null) {
					suiteJavaHome = new File(javaHomeAbs);
				}
			} catch (IOException e) {
				logger.warn("Cannot get java location from: "
						+ installConfig.getAbsolutePath());
			} finally {
				safeClose(fis);
			}
		}
		// Falls back to jvm/jvm in the install directory when the config has no JVMHomeAbs.
		if (suiteJavaHome == null) {
			suiteJavaHome = new File(installDir, "jvm" + File.separator + "jvm");
		}
		if (!suiteJavaHome.exists()) {
			throw new FileNotFoundException("Java location cannot be found at: "
					+ suiteJavaHome.getAbsolutePath());
		}
		return suiteJavaHome;
	}

	public static void safeClose(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				logger.error("Exception in safe close method - " + e.getMessage());
			}
		}
	}


	/**
	 * Validate if user installation directory provided as argument parameter is
	 * the same as the one that is present in config.ini file
	 * 
	 * @param configIniRootInstallDir
	 *            from config.ini
	 * @param userInstallDir
	 *            installation directory provided by the user
	 * @return result of the validation
	 */
	public static IStatus validateSymLinkFiles(String configIniRootInstallDir,
			File userInstallDir) {
		logger.debug("Config.ini install directory is "
				+ configIniRootInstallDir + " User install directory is "
				+ userInstallDir.toString());
		File configIniDir = new File(configIniRootInstallDir);
		String configIniPath = clearPaths(configIniDir.toURI().normalize()
				.getPath());
		String userPath = clearPaths(userInstallDir.toURI().normalize()
				.getPath());

		// On Windows the comparison ignores case; elsewhere it is case-sensitive.
		if (DistManUtils.isAnyWindows()) {
			if (configIniPath.compareToIgnoreCase(userPath) != 0) {
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						"SymLink does not match with the one provided during product installation.");
			} else {
				return new Status(IStatus.OK, "com.zallador.fixinstall.core",
						"User install directory match with root install directory from config.ini");
			}
		}
		if (configIniPath.compareTo(userPath) != 0) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"SymLink does not match with the one provided during product installation.");
		} else {
			return new Status(IStatus.OK, "com.zallador.fixinstall.core",
					"User install directory match with root install directory from config.ini");
		}
	}

	/**
	 * Clear paths from characters like / or :
	 * 
	 * @param path
	 *            to be cleared from characters
	 * @return cleared path
	 */
	private static String clearPaths(String path) {
		// Strips leading slashes, backslashes and colons so that paths from different URI forms
		// can be compared.
		Pattern pt = Pattern.compile("^/+|\\+|:");
		Matcher match = pt.matcher(path);
		String s;
		while (match.find()) {
			s = match.group();
			// Each found character is escaped with a backslash so it is treated literally by
			// replaceAll.
			path = path.replaceAll("\\" + s, "");
		}
		logger.debug("Cleared path is " + path);
		return path;
	}
	
	/**
	 * Get number of retries before SPM can relaunch itself
	 * 
	 * @return retries number
	 */
	public static int getJavaProcessStopRetries() {
		String waitTime = System.getenv("spmModeWaitJavaRetries");
		// Defaults to 30 when the variable is missing or not a number.
		int wait = 30;
		if (waitTime != null) {
			try {
				wait = Integer.parseInt(waitTime);
			} catch (NumberFormatException nfe) {
				logger.error(
						"NumberFormatException in sgetJavaProcessStopRetries method - "
								+ nfe.getMessage());
			}
		}
		return wait;
	}
	
	/**
	 * @param iu
	 * @return true if Installable unit is custom diagnoser false otherwise
	 **/
	public static boolean isIUCustomDiagnoser(IInstallableUnit iu) {
		String iuIsCD = iu.getProperty("com.zallador.wm.type.customdiagnoser");
		return iuIsCD != null
				&& Boolean.parseBoolean(iuIsCD);
	}
	
	
	/**
	 * Removes the given IU from the install directory's download cache.
	 * 
	 * @param appContext
	 *            may not be null; it is needed for obtaining agents and
	 *            locations
	 * @param iu
	 *            the installable unit to remove from the cache
	 */
	public static void cleanCacheForIU(AppContext appContext,IInstallableUnit iu) {
		IFixLogger logger = appContext.getLogger();
		File fileInstallDirectory = appContext.getInstallDirectory();
		if (fileInstallDirectory == null) {
			logger.debug("Not cleaning Install dir because it is not specified");
			return;
		} else {
			final ServiceReference reference = Activator.getContext()
					.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
			final IProvisioningAgentProvider provider = (IProvisioningAgentProvider) Activator
					.getContext().getService(reference);

			File dirProfile = new File(fileInstallDirectory, "install"
					+ File.separator + "fix" + File.separator + "profile");
			logger.debug("Cleanining Install dir: "
					+ fileInstallDirectory.getAbsolutePath());
			IProvisioningAgent agent;
			try {
				agent = provider
						.createAgent(dirProfile.toURI());
			} catch (ProvisionException e1) {
				logger.err(CoreUtil.class, "Could not clean cache for iu: "
						+ iu
						+ " due to exception getting agent:" + e1.getMessage());
				logger.err(CoreUtil.class, "Exception is: ", e1);
				return;
			}
			try {
				delIuFromAgentCache(agent, logger, iu);
			} catch (Exception e) {
				logger.err(CoreUtil.class, "Could not clean cache for iu: "
						+ iu, e);
				// Only the first artifact of the IU is looked up, so that its cache folder can be
				// named in the message.
				final IArtifactKey atrKey = iu.getArtifacts().iterator().next();
				File fixPackage;
				try {
					fixPackage = CoreUtil.getFixPackage(atrKey, agent);
				} catch (Exception e1) {
					logger.err(
							CoreUtil.class,
							"Could not clean cache for iu: "
									+ iu
									+ " due to exception getting file of the iu:"
									+ e1.getMessage());
					logger.err(CoreUtil.class, "Exception is: ", e1);
					return;
				}
				logger.err(
						CoreUtil.class,
						"Could not clean cache for iu: "
								+ iu
								+ " please remove all files and dirs in:"
								+ fixPackage.getParentFile().getAbsolutePath(),
						e);
			}
		}
	}

	/**
	 * Delete the cache for iu in the agents directory
	 * 
	 * @param agent
	 * @param logger
	 * @param iu
	 */
	public static void delIuFromAgentCache(final IProvisioningAgent agent,
			IFixLogger logger, IInstallableUnit iu) {
		// Removes the IU's artifact descriptor and its metadata from the cache repositories and
		// then deletes the package file; failures are only logged.
		URI uri = getDownloadCacheLocation(agent);

		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);

		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		try {
			IMetadataRepository metaRepo = metadataManager
					.loadRepository(uri, null);
			IArtifactRepository atrRepo = artifactManager.loadRepository(uri,
					null);
			final IArtifactKey atrKey = iu.getArtifacts().iterator().next();
			// The file must be resolved before removeDescriptor, or the repository can no longer
			// map the key to a file.
			File fixPackage = CoreUtil.getFixPackage(atrKey, agent);
			atrRepo.removeDescriptor(atrKey, new NullProgressMonitor());

			ArrayList<IInstallableUnit> lst = new ArrayList<IInstallableUnit>();
			lst.add(iu);
			metaRepo.removeInstallableUnits(lst);

			if (fixPackage.delete()) {
				logger.debug("Fix package deleted successfully: "
						+ fixPackage.getName());
			} else {
				logger.debug("Could not delete fix package: "
						+ fixPackage.getName());
			}
		} catch (Exception e) {
			logger.err(CoreUtil.class, e.getMessage());
		}
		// The whole download cache directory is emptied afterwards, not just this IU's files.
		File dirCache = new File(uri);
		delDirContents(dirCache);
	}
	
	private static RandomAccessFile fileInstallDirLock;
	private static FileLock fileLockInstallDir;
	private static File installDirLock;
	
	public static File getInstallDirLockFile(String strInstallDir) {
		return new File(strInstallDir, "SumWorksOnThisDir.lock");
	}
	
	/**
	 * Same locking scheme as the SUM lock, but per install directory, with the handles kept in
	 * static fields so releaseInstallDirLock can free them early.
	 */
	public static boolean isInstallDirAlreadyInUse(final IFixLogger logger,
			String strInstallDir) {
		installDirLock = CoreUtil.getInstallDirLockFile(strInstallDir);
		try {
			fileInstallDirLock = new RandomAccessFile(installDirLock, "rw");
			fileLockInstallDir = fileInstallDirLock.getChannel().tryLock();
			if (null == fileLockInstallDir) {
				return true;
			} else {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						CoreUtil.releaseInstallDirLock(logger);
					}
				});
				return false;
			}
		} catch (Exception e) {
			logger.err(CoreUtil.class, "Unable to create and/or lock file: "
					+ installDirLock.getAbsolutePath(), e);
			// The static handles are reset after a failure so a later release does not act on a
			// half-opened lock.
			CoreUtil.cleanInstallDirLocks();
			return true;
		}
	}

	/**
	 * Just for easier calling form outer classes.
	 */
	public static void releaseInstallDirLock() {
		CoreUtil.releaseInstallDirLock(logger);
	}

	private static void releaseInstallDirLock(final IFixLogger logger) {
		// Does nothing but reset the fields unless all three handles are set, so calling it twice
		// is harmless.
		if (fileLockInstallDir != null && installDirLock != null
				&& fileInstallDirLock != null) {
			// If the lock file was removed externally, only the static references are dropped.
			if (!installDirLock.exists()) {
				CoreUtil.cleanInstallDirLocks();
				return;
			}
			try {
				fileLockInstallDir.release();
			} catch (Exception e) {
				if (installDirLock == null) {
					if (logger != null) {
						System.err.println("Lock file is not defined.");
						logger.err(CoreUtil.class, "Lock file is not defined.");
					}
				} else {
					String message = "Unable to release lock file: "
							+ installDirLock.getAbsolutePath()
							+ ". Please remove it.";
					if (logger == null) {
						System.out.println(message);
					} else {
						System.err.println(message);
						logger.err(CoreUtil.class, message);
					}
				}
			}
			try {
				fileInstallDirLock.close();
			} catch (Exception e) {
				if (installDirLock == null) {
					if (logger != null) {
						System.err.println("Lock file is not defined.");
						logger.err(CoreUtil.class, "Lock file is not defined.");
					}
				} else {
					String message = "Unable to release lock file: "
							+ installDirLock.getAbsolutePath()
							+ ". Please remove it.";
					if (logger == null) {
						System.out.println(message);
					} else {
						System.err.println(message);
						logger.err(CoreUtil.class, message, e);
					}
				}
			}
			try {
				installDirLock.delete();
				CoreUtil.cleanInstallDirLocks();
			} catch (Exception e) {
				if (installDirLock != null) {
					installDirLock.deleteOnExit();
				}
			}
		} else {
			CoreUtil.cleanInstallDirLocks();
		}
	}

	/**
	 * Synchronized so that the three references are reset together.
	 */
	synchronized protected static void cleanInstallDirLocks() {
		installDirLock = null;
		fileLockInstallDir = null;
		fileInstallDirLock = null;
	}
	
	public static void logProxySettingInJava(final IFixLogger logger) {
		logger.info("Using proxy settings:");
		logger.info("http.proxyHost: " + System.getProperty(HTTP_PROXY_HOST_PARAM));
		logger.info("http.proxyPort: " + System.getProperty(HTTP_PROXY_PORT_PARAM));
		logger.info("http.proxyUser: " + System.getProperty(HTTP_PROXY_USER_PARAM));
		logger.info("https.proxyHost: " + System.getProperty(HTTPS_PROXY_HOST_PARAM));
		logger.info("https.proxyPort: " + System.getProperty(HTTPS_PROXY_PORT_PARAM));
		logger.info("https.proxyUser: " + System.getProperty(HTTPS_PROXY_USER_PARAM));
		logger.info("http.nonProxyHosts: " + System.getProperty(HTTP_NON_PROXY_HOSTS));
		logger.info("socksProxyHost: " + System.getProperty(SOCKS_PROXY_HOST_PARAM));
		logger.info("socksProxyPort: " + System.getProperty(SOCKS_PROXY_PORT_PARAM));
		logger.info("java.net.socks.username: " + System.getProperty(JAVA_NET_SOCKS_USERNAME_PARAM));
		// the password value itself is never written to the log
		String socksPassword = System.getProperty(JAVA_NET_SOCKS_PASSWORD_PARAM);
		// Logs only whether a SOCKS password is set.
		logger.info("java.net.socks.password: " + (socksPassword == null ? null : "<masked pass>"));
	}

	/**
	 * Creates a new collection of the same type. Returns a list if the source
	 * collection is a sub interface of the {@link List} type, otherwise returns
	 * set as most general collection type.
	 * 
	 * @param <T> bounds the type of the holded values
	 * 
	 * @param source
	 * 
	 * @return new instance if the provided source or null if the source is null
	 * 
	 * @throws ClassCastException
	 *             if the copy is not an instance of the source's class
	 */
	public static <T extends Collection<?>> T returnCopy(
			final Collection<?> source) {
		if (source == null) {
			return null;
		}
		// The copy is cast to the source's class; for a source that is not an ArrayList or
		// HashSet, such as a TreeSet, the cast throws ClassCastException.
		final Class<T> cls = (Class<T>) source.getClass();
		if (List.class.isAssignableFrom(cls)) {
			return cls.cast((source.stream().collect(
					Collectors.toList())));
		} else {
			return cls.cast((source.stream().collect(
					Collectors.toSet())));
		}
	}
	
	/**
	 * Creates a copy of a provided DeleteBackupFixes object
	 * 
	 * @param input - object used for copying
	 * 
	 * @return copy of an input object or null if input is null
	 */
	public static DeleteBackupFixes returnCoppyOfObj(final DeleteBackupFixes input) {
	    if (input == null) {
			return null;
		} else {	
			return new DeleteBackupFixes(input);
		}
	}
	
	public static int getMenuCounter() {
		return menuCounter;
	}

	public static void setMenuCounter(int menuCounter) {
		CoreUtil.menuCounter = menuCounter;
	}

	/**
	 * This method receives Fix name and Maximum lenght of Fix Names then return
	 * fixName with offset to keep same format of displaying fix names
	 * 
	 * @param fixName
	 * @param fixNameMaxLength
	 * @return Fix name with desired offset
	 */
	public static String setOffsetOfDate(int fixNameMaxLength, String fixName) {
		int diff = fixNameMaxLength - fixName.length();
		// rangeClosed(0, diff + 2) gives diff + 3 spaces, so a 5-character name with max length 8
		// gets 6 spaces and all names end up max length + 3 long.
		String offSet = IntStream.rangeClosed(0, diff + 2).mapToObj(i -> " ")
				.collect(Collectors.joining(""));

		return fixName + offSet;
	}

	/**
	 * This method is responsible for deletion of fix backup and temp
	 *  directories for a set of provided fixes
	 * 
	 * @param profile
	 *            - profile used for logging
	 * @param fixesForDelete
	 *            - set of iu's which has to be deleted
	 * @param installDir
	 *            - installation directory of SUM
	 * @param logger
	 *            - logger used for logging information
	 * @return IStatus object which represents the result of operation
	 */
	public static IStatus deleteFixBackup(IProfile profile,
			final DeleteBackupFixes fixesForDelete, File installDir,
			IFixLogger logger) {
		IStatus status = Status.OK_STATUS;
		// An empty set is reported as an error, not as a no-op success.
		if (fixesForDelete.getSetOfFixesForDeleteBackup().isEmpty()) {
			AuditingEvent event = new AuditingEvent(profile,
					"No IUs found for deletion.",
					AuditingEvent.Type.BACKUP_DELETE_NOT_AVAILABLE);
			logger.system(event);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"No fixes for delete.");
		}

		if (installDir != null && installDir.exists()) {
			try {
				for (IInstallableUnit iu : fixesForDelete
						.getSetOfFixesForDeleteBackup()) {
					String fixName = iu.getId();
					String fixVersion = iu.getVersion().toString();
					String fixNameVersion = fixName + '_' + fixVersion;

					File backupParent = new File(installDir,
							"install/fix/backup");
					File tempParent = new File(installDir,
							"install/fix/temp");

					File backupLocation, tempLocation;

					// Backup and temp folders are both named id_version under install/fix/backup
					// and install/fix/temp.
					backupLocation = new File(backupParent, fixNameVersion);
					tempLocation = new File(tempParent, fixNameVersion);

					// Each folder's result is audited separately; a failed delete does not stop
					// the loop or change the returned status.
					if (CommonFileUtil.deleteAllDir(backupLocation)) {
						AuditingEvent event = new AuditingEvent(
								profile,
								iu,
								"in " + backupLocation,
								AuditingEvent.Type.BACKUP_DELETE_COMPLETED);
						logger.system(event);
					} else {
						AuditingEvent event = new AuditingEvent(
								profile,
								iu,
								"in " + backupLocation,
								AuditingEvent.Type.BACKUP_DELETE_FAILED);
						logger.system(event);
					}

					if (CommonFileUtil.deleteAllDir(tempLocation)) {
						AuditingEvent event = new AuditingEvent(profile, iu,
								"in " + tempLocation,
								AuditingEvent.Type.BACKUP_DELETE_COMPLETED);
						logger.system(event);
					} else {
						AuditingEvent event = new AuditingEvent(profile, iu,
								"in " + tempLocation,
								AuditingEvent.Type.BACKUP_DELETE_FAILED);
						logger.system(event);
					}
				}
			} catch (Exception e) {
				logger.err(CoreUtil.class, "Unable to delete fixes backup - "
						+ e.getMessage());
				status = new Status(IStatus.ERROR,
						"com.zallador.fixinstall.core",
						"Unable to delete fixes backup.", e);
			}
		} else {
			AuditingEvent event = new AuditingEvent(profile,
					"Install dir is null or doesn't exist",
					AuditingEvent.Type.BACKUP_DELETE_NOT_AVAILABLE);
			logger.system(event);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
					"Install dir is null or doesn't exist");
		}

		return status;
	}

	/**
	 * ENUM class which holds parameters used for generating date
	 * 
	 */

	public static enum TimePeriodEnum {

		DAYS("days", 1, Calendar.DAY_OF_YEAR), WEEKS("weeks", 7,
				Calendar.DAY_OF_YEAR), MONTHS("months", 1, Calendar.MONTH);

		public static final String TIMESTAMP_PARAM = "timestamp";
		public static final String DATE_PARAM = "date";
		public static final String STATUS_MESSAGE = "statusMessage";
		private static Map<String, TimePeriodEnum> timePeriodMap = new HashMap<String, TimePeriodEnum>();

		private TimePeriodEnum(String period, int multiplier, int calendarIndex) {
			this.period = period;
			this.multiplier = multiplier;
			this.calendarIndex = calendarIndex;
		}

		private String period;
		private int multiplier;
		private int calendarIndex;

		/**
		 * @return number which represents multiplier for calendar period
		 */
		public int getMultiplier() {
			return multiplier;
		}

		/**
		 * @return number which represents calendar index
		 */
		public int getCalendarIndex() {
			return calendarIndex;
		}

		/**
		 * Search for calendar period by name
		 * 
		 * @param name
		 *            - calendar period name that should be found. Possible
		 *            values are defined as ENUM constants
		 * @return TimePeriodEnum object if found calendar period by name or
		 *         otherwise null
		 */
		public static TimePeriodEnum getTimePeriodEnum(String name) {
			// Filled lazily on first lookup; keys are the lower-case names from toString.
			if (timePeriodMap.isEmpty()) {
				timePeriodMap.put(DAYS.toString(), DAYS);
				timePeriodMap.put(WEEKS.toString(), WEEKS);
				timePeriodMap.put(MONTHS.toString(), MONTHS);
			}
			return timePeriodMap.get(name);
		}

		/**
		 * Calculates the date lying the given number of days, weeks or months
		 * in the past.
		 * 
		 * @param timeType
		 *            - name of the period: days, weeks or months
		 * @param periodTime
		 *            - number of periods to go back
		 * @return map with the timestamp and the date
		 */
		public static Map<String, String> calculateTimeDate(
				final String timeType, final int periodTime) {

			TimePeriodEnum periodTypeEnum = getTimePeriodEnum(timeType);
			if (periodTypeEnum == null) {
				throw new IllegalArgumentException("This time type ["
						+ timeType
						+ "] is not a valid one. Should be e.g. days, weeks, months.");
			}
			Map<String, String> resultMap = new HashMap<>();

			final Calendar calendar = Calendar.getInstance();

			// Weeks are counted as 7 days, so "weeks" with 2 goes 14 days back.
			calendar.add(periodTypeEnum.getCalendarIndex(),
					-periodTime * periodTypeEnum.getMultiplier());

			resultMap.put(TIMESTAMP_PARAM,
					String.valueOf(calendar.getTimeInMillis()));
			resultMap.put(DATE_PARAM, calendar.getTime().toString());

			return resultMap;
		}

		@Override
		public String toString() {
			return period;
		}
	}
	
	/**
	 * Checks if the FIX backup exists for the installable unit
	 * 
	 * @param installDirectory
	 * 		The root directory to the fix backup
	 * 
	 * @param unit
	 * 		such installable unit for which backup to confirm
	 * 
	 * @return true if fix backup exists or false otherwise
	 */
	public static boolean isFixBackupExists(File installDirectory, IInstallableUnit unit) {
		String fixName = unit.getId();
		String fixVersion = unit.getVersion().toString();
		String fixNameVersion = fixName + '_' + fixVersion;

		File backupParent = new File(installDirectory.getAbsolutePath(),
				"install/fix/backup");

		File backupLocation = new File(backupParent, fixNameVersion);

		return backupLocation.exists();
	}

	/**
	 * This method just triggers the process that retrieves the required authority and 
	 * sets the value globally so it can be checked very fast when needed
	 * @return false if user is not administrator or true if user is administrator 
	 */
	public static boolean isRunningAsAdministrator(IFixLogger logger) {
		// Check if value for isAdmin is calculated before and return it immediately
		if (isCheckedAlready) {
			return isUserAdmin;
		}

		try {
			List<String> command = new ArrayList<>();
			command.add("cmd");
			command.add("/c");
			// "net session" succeeds only with administrator rights, so exit code 0 means admin.
			command.add("net session >nul 2>&1");

			Object[] result = DistManUtils.executeCommand(command.toArray(new String[command.size()]), null, true);
			// Index 2 of the command result holds the exit code as text; line breaks are removed
			// before parsing.
			String commandExitCode = String.valueOf(result[COMMAND_EXIT_CODE]).replace("\r\n", "");
			int exitCode = Integer.parseInt(commandExitCode);
			isUserAdmin = exitCode == COMMAND_OK_EXIT_CODE;
			logger.debug("Is user administrator : " + isUserAdmin);
			isCheckedAlready = true;
		} catch (Exception e) {
			logger.error("Exception is 'isRunningAsAdministrator' " + e.getMessage());
		}
		return isUserAdmin;
	}
	
    /**
     * Checks if the installable unit is windows admin rights and returns true or false 
     * depending of the property value.
     * 
     * @param unit -iu which is needed to be checked for windows admin rights value.
     */
    public static boolean isAdminRequiredForFix(IInstallableUnit unit){
        String winAdminRights = unit.getProperty("com.zallador.wm.fix.windowsAdminRights");

        return winAdminRights != null && winAdminRights.equals("true");
    }
	
    /**
	 * This method generates a message containing the fixes that are located in the 
	 * selected number of fixes and requires admin rights for their installation
	 * 
	 * @param iusWithAdminRights contains all fixes that requires admin rights for installation
	 */
	public static String generateMessageForInvalidFixes(Set<IInstallableUnit> iusWithAdminRights) {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.Fixes_Require_Admin_Rights);
		for (IInstallableUnit iu : iusWithAdminRights) {
			sb.append('\n');
			sb.append(" - ");
			sb.append(iu.getProperty("com.zallador.wm.fix.displayName"));
		}
		sb.append("\n\n ");
		sb.append(Messages.Admin_Rights_Error_Message_wl);
		sb.append('\n');
		
		return sb.toString();
	}
    
    /**
     * Creates a log message used for error/success message
     * 
     * @param appContext - application context
     * @param isErrorMsg - decide whether log message is used for success or error
     * @return appropriate log message
     */
    private static String createLogMessage(AppContext appContext, boolean isErrorMsg) {
    	ProvisionAction provisionAction = appContext.getProvisionAction();	
    	
		String logMsg;
		if (provisionAction == ProvisionAction.INSTALL) {
			logMsg = isErrorMsg ? SUM_ERROR + "Can not install fix: "
					: SUM_INFO + "Installed fix: ";
		} else if (provisionAction == ProvisionAction.IMAGE) {
			logMsg = isErrorMsg ? SUM_ERROR + "Can not include fix: "
					: SUM_INFO + "Included fix: ";
		} else {
			logMsg = isErrorMsg ? SUM_ERROR + "Can not uninstall fix: "
					: SUM_INFO + "Uninstalled fix: ";
		}

		return logMsg;
	}
    
    /**
     * Creates a log message used for error/success message for revert
     * scenario
     * 
     * @param appContext - application context
     * @param displayName - fix display name
     * @return appropriate log message
     */
    private static String createRevertLogMessage(AppContext appContext,
			String displayName) {
		// The action is changed only to get the matching message and is always set back to REVERT
		// in finally.
		try {
			// Status markers are checked in a fixed order, and a name with no known marker counts
			// as a skipped reinstall.
			if (displayName.contains("(Installed)")) {
				appContext.setAction(AppAction.INSTALL_ONLINE);
				return createLogMessage(appContext, false);
			} else if (displayName.contains("(Install failed)")) {
				appContext.setAction(AppAction.INSTALL_ONLINE);
				return createLogMessage(appContext, true);
			}
			if (displayName.contains("(Install skipped)")) {
				return SUM_INFO + "Skipped installing fix: ";
			}
			if (displayName.contains("(Uninstalled)")) {
				appContext.setAction(AppAction.UNINSTALL);
				return createLogMessage(appContext, false);
			} else if (displayName.contains("(Uninstall failed)")) {
				appContext.setAction(AppAction.UNINSTALL);
				return createLogMessage(appContext, true);
			}
			if (displayName.contains("(Uninstall skipped)")) {
				return SUM_INFO + "Skipped uninstalling fix: ";
			}
			if (displayName.contains("(Reinstalled)")) {
				return SUM_INFO + "Reinstalled fix: ";
			}
			if (displayName.contains("(Reinstall failed)")) {
				return SUM_ERROR + "Can not reinstall fix: ";
			}

			return SUM_INFO + "Skipped reinstalling fix: ";
		} finally {
			appContext.setAction(AppAction.REVERT);
		}

	}
    
    /**
     * Creates log message used for success and error messages in case where final operation
     * result shows that all iu's failed or some of them succeeded
     * 
     * @param appContext - application context
     * @return correct final message
     */
    public static String messageForProvAction(AppContext appContext) {
    	// Any failed IU turns the whole summary into the "Unsuccessfully" wording.
    	boolean isErrorMsg = appContext.getFailedIUs() != null && !appContext.getFailedIUs().isEmpty();
    			
    	ProvisionAction provisionAction = appContext.getProvisionAction();
    	
		String logMsg;
		
		if (provisionAction == ProvisionAction.INSTALL) {
			logMsg = isErrorMsg ? 
					SUM_INFO + " Unsuccessfully installed fixes in install directory: " 
						: SUM_INFO + " Successfully installed fixes in install directory: ";
		} else if (provisionAction == ProvisionAction.IMAGE) {
			logMsg = isErrorMsg ? SUM_INFO + " Unsuccessfully created image in: "
					: SUM_INFO + " Successfully created image in: ";
		} else {
			logMsg = isErrorMsg ? SUM_INFO + " Unsuccessfully uninstalled fixes in install directory: "
					: SUM_INFO + " Successfully uninstalled fixes in install directory: " + ' ';
		}
		
		return logMsg;
    }
    
    
	/**
	 * This method receives a fixTree and appContext and logs messages for success
	 * or error into log file. If some iu failed then error message is logged
	 * otherwise success message for installed or uninstalled iu is logged.
	 * 
	 * @param fixTree
	 *            - fix tree containing all provisioned or unprovisioned fixed
	 * 
	 * @param appContext
	 *            - containing all failed iu's
	 * 
	 */
	public static void logActionResult(final IFixTree fixTree,
			final AppContext appContext) {
		IFixLogger logger = appContext.getLogger();

		String failedIusMsg = createLogMessage(appContext, true);
		String msgPerFix = createLogMessage(appContext, false);

		Collection<IInstallableUnit> failedIus = appContext.getFailedIUs();
		List<IFixNode> lstFixes = fixTree.getIndexedNodes();

		for (IFixNode node : lstFixes) {
			if (node instanceof IFixEntryNode) {
				IFixEntryNode nod = (IFixEntryNode) node;
				if (appContext.getAction() == AppAction.REVERT) {
					if (nod.getDisplayName().contains("(Install failed)")
							|| nod.getDisplayName().contains(
									"(Uninstall failed)")
							|| nod.getDisplayName()
									.contains("(Reinstall failed)")) {
						logger.error(createRevertLogMessage(appContext,
								nod.getDisplayName())
								+ nod.getDisplayName()
								+ ' '
								+ getFixEmpowerIdName(nod.getIU())
								+ ' '
								+ nod.getFixName() + ' ' + nod.getFixVersion());
					} else {
						logger.info(createRevertLogMessage(appContext,
								nod.getDisplayName())
								+ nod.getDisplayName()
								+ ' '
								+ getFixEmpowerIdName(nod.getIU())
								+ ' '
								+ nod.getFixName() + ' ' + nod.getFixVersion());

					}
				} else {
					// Outside revert, the failure text depends only on whether the IU is in the
					// context's failed list.
					if (failedIus != null && failedIus.contains(nod.getIU())) {
						logger.error(failedIusMsg + nod.getDisplayName() + ' '
								+ getFixEmpowerIdName(nod.getIU()) + ' '
								+ nod.getFixName() + ' ' + nod.getFixVersion());
					} else {
						logger.info(msgPerFix + nod.getDisplayName() + ' '
								+ getFixEmpowerIdName(nod.getIU()) + ' '
								+ nod.getFixName() + ' ' + nod.getFixVersion());
					}
				}
			}
		}

	}
	
	public static boolean isSagInternalTesting(final IFixLogger logger) {
		
		// Checks whether any address of the local host resolves to a name in
		// the internal network.
		String adSagSuffix = "ad.internal.example";
		String hqSagSuffix = "hq.internal.example";

		try {
			// Every address of the local host name is checked, by both the canonical and the plain
			// host name.
			final InetAddress localHost = InetAddress.getLocalHost();
			final String hostName = localHost.getHostName();
			final InetAddress[] allByName = InetAddress.getAllByName(hostName);
			for (int i = 0; i < allByName.length; i++) {
				if (allByName[i].getCanonicalHostName().endsWith(adSagSuffix)
						|| allByName[i].getHostName().endsWith(adSagSuffix)
						|| allByName[i].getCanonicalHostName().endsWith(
								hqSagSuffix)
						|| allByName[i].getHostName().endsWith(hqSagSuffix)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}
	
	public static Map<String, String> retrieveSensData(	Properties props, String sysKey, String propKey) {
		HashMap<String, String> resultMap = new HashMap<String, String>();
		String passwordEncValueSys = System.getProperty(sysKey);
		String passwordEncValueProp = props.getProperty(propKey);
		// Only non-empty values are put in the map, so it can hold zero, one or both keys.
		if (isNotEmpty(passwordEncValueSys)) {
			resultMap.put(sysKey, passwordEncValueSys);
		}
		if (isNotEmpty(passwordEncValueProp)) {
			resultMap.put(propKey, passwordEncValueProp);
		}

		return resultMap;
	}

	public static String retrieveSensDataDefault(	Properties props, String sysKey, String propKey) {
		String result = System.getProperty(sysKey);
		// The system property wins; the properties file is used only when it is null or blank.
		if (!isNotEmpty(result)) {
			result = props.getProperty(propKey);
		}

		return result;
	}

	/**
	 * Sources are tried in a fixed order until one gives a non-empty value: the http and https
	 * system properties, the legacy encrypted config value, the new encrypted store, and last the
	 * SOCKS system property.
	 */
	public static String retrieveSensProxyPazz(String sumHome, Properties props,Properties propsNew) {

		logger.info("retrieveSensProxyPazzDefault ->");
		String sensData = System.getProperty(HTTP_PROXY_PASSWORD_PARAM);
		if (isNotEmpty(sensData)) {
			logger.info("retrieveSensProxyPazzDefault - found pazz as sys property "
					+ HTTP_PROXY_PASSWORD_PARAM);
		}

		if (!isNotEmpty(sensData)) {
			sensData = System.getProperty(HTTPS_PROXY_PASSWORD_PARAM);
			if (isNotEmpty(sensData)) {
				logger.info("retrieveSensProxyPazzDefault - found pazz as sys property "
						+ HTTPS_PROXY_PASSWORD_PARAM);
			}
		}
		if (!isNotEmpty(sensData)) {

			sensData = props.getProperty(CNF_PROXY_PASSWORD);
			if (isNotEmpty(sensData)) {
				logger.info("retrieveSensProxyPazzDefault - found pazz as property value "
						+ CNF_PROXY_PASSWORD);

				try {
					String sensDataDecrypted = new CipherEncryptorLegacy()
							.decryptAndStore(sumHome, sensData);
					// If decryption fails, the encrypted text stays in sensData and is returned as
					// it is.
					sensData = new String(sensDataDecrypted);
				} catch (EncryptionException e) {
					logger.error("retrieveSensProxyPazzDefault - cannot decrypt the pass after "
							+ CNF_PROXY_PASSWORD	+ " Exception \n" + e.getMessage());

				}
			}
		}
		
		if (!isNotEmpty(sensData)) {
			sensData = propsNew.getProperty(SHADOW_PROXY_KEY);
			
			if (isNotEmpty(sensData)) {
				logger.info("retrieveSensProxyPazzDefault - found pazz as property value "
						+ SHADOW_PROXY_KEY);
				try {
					// The store entry is read under the key "proxy".
					char[]  sensDataDecrypted = new CipherEncryptor(sumHome).decrypt("proxy", sensData.toCharArray());
					sensData = new String(sensDataDecrypted);
				} catch (EncryptionException e) {
					logger.error("retrieveSensProxyPazzDefault - cannot decrypt the pass after "
							+ SHADOW_PROXY_KEY	+ " Exception \n" + e.getMessage());
				} catch (IOException e) {
					logger.error("retrieveSensProxyPazzDefault - cannot decrypt the pass after "
							+ SHADOW_PROXY_KEY	+ " Exception \n" + e.getMessage());
				}
			}
			
		}

		if (!isNotEmpty(sensData)) {
			sensData = System.getProperty(JAVA_NET_SOCKS_PASSWORD_PARAM);
			if (isNotEmpty(sensData)) {
				logger.info("retrieveSensProxyPazzDefault - found pazz as sys property "
							+ JAVA_NET_SOCKS_PASSWORD_PARAM);		
			}
		}
		
		logger.info("retrieveSensProxyPazzDefault <-");
		return sensData;
	}

	/**
	 * Computes size of percentage step for actions.
	 * @param actionsSize
	 * @return value that represents the percent weight of one action.
	 */
	public static double getProgressStepInPercent(int actionsSize) {
		// Zero actions gives a step of 0 instead of dividing by zero; 4 actions gives 25.
		if (actionsSize == 0) {
			return 0;
		} else {
			return 100d / actionsSize;
		}
	}
	
	/**
	 * This method opens an instruction file used for uninstallation and counts
	 * number of available actions. The number of actions are used later in
	 * progress percentage calculations.
	 * 
	 * @param iu
	 *            should always be an official fix, because they are the ones
	 *            that need their action numbers counted
	 * @param context
	 */
	public static void countActions(final IInstallableUnit iu,
			final SAGProvContext context) {
		IFixLogger logger = context.getLogger();

		File backupLocation = context.getBackupLocation(iu);
		File instructionFile = new File(backupLocation,
				"uninstall_instructions.txt");
		boolean skipPhase = false;

		// Fixes without uninstall_instructions.txt in their backup are logged and not counted.
		if (!instructionFile.exists()) {
			logger.warn("Official fix " + iu.getId() + '_'
					+ iu.getVersion()
					+ " may not be uninstalled completely as the "
					+ "uninstall instructions and backup "
					+ "store no longer exist at " + backupLocation.getAbsolutePath());
			skipPhase = true;
		}
		// skip phases for fixes that do not have
		// uninstallation instructions ( old on-line fixes )
		if (!skipPhase) {
			FileInputStream stream;
			try {
				stream = new FileInputStream(instructionFile);
				CoreUtil.getActionsNumber(stream, context.getAppContext());
			} catch (FileNotFoundException e) {
				context.getLogger().error("Exception in opening instruction file : " + e.getMessage());
			}
		}
	}

	/**
	 * This method receives input stream with instructions used for uninstation
	 * and available counts commands located in instructions file. Then commands
	 * are seriated counted and added into AppContext for later use.
	 * 
	 * @param stream
	 *            - input stream
	 * @param appContext
	 */

	public static void getActionsNumber(final InputStream stream,
			AppContext appContext) {
		StringBuilder out = new StringBuilder();
		if (stream != null) {
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream));
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
			} catch (IOException ioe) {
				appContext.getLogger().error("Exception in reading instructions file : "
						+ ioe.getMessage());
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						appContext.getLogger().error("Exception in closing instruction "
							+ "file : " + e.getMessage());
					}
				}
			}
		}

		// Actions are counted as ';'-separated pieces of the file with line breaks removed; an
		// empty file still counts as 1.
		final int actionsCount = out.toString().split(";").length;
		appContext.addActions(actionsCount);
	}
	
	/**
	 * Determines if user wanted to install a fix that contains proxy settings in its
	 * userInputs
	 * 
	 * @param userInputArgs wanted userInputs that the user wanted to install
	 * @return true if such fix exists
	 */
	public static boolean userInputContainsProxy(Map<String, String> userInputArgs) {
		// All three of host, port and protocol must be non-blank.
		String proxyHost = userInputArgs.get("proxyHost");
		String proxyPort = userInputArgs.get("proxyPort");
		String proxyProtocol = userInputArgs.get("proxyProtocol");

		return isNotEmpty(proxyHost) && isNotEmpty(proxyPort) && isNotEmpty(proxyProtocol);
	}
	
	/**
	 * Determines if userInputScripts of a fixes which user wanted to install, contains
	 * proxy settings 
	 *  
	 * @param scriptInputs userScriptInputs of a userWantedFixes
	 * @return true if it contains
	 */
	public static boolean scriptContainsProxy(Map<String, UserInput> scriptInputs) {
		// All three keys must be in the map, or getValue throws NullPointerException.
		String proxyHost = scriptInputs.get("proxyHost").getValue();
		String proxyPort = scriptInputs.get("proxyPort").getValue();
		String proxyProtocol = scriptInputs.get("proxyProtocol")
				.getValue();

		return isNotEmpty(proxyHost) && isNotEmpty(proxyPort)
				&& isNotEmpty(proxyProtocol);
	}
	/**
	 * Validates if selected platform is World Wide Platform
	 * 
	 * @param platform to be vaildated
	 * 
	 * @return true if platform is a known platform code or false otherwise
	 */
	public static boolean validatePlatform(String platform) {
		if (platform == null || (platform.equals("")))
			return false;
		return (platform.equals("WNT")
				|| platform.equals("W64")
				|| platform.equals("SOL")
				|| platform.equals("SOLAMD64")
				|| platform.equals("HP11")
				|| platform.equals("HP11IT")
				|| platform.equals("AIX")
				|| platform.equals("LNX")
				|| platform.equals("LNXAMD64")
				|| platform.equals("LNXS390X")
				|| platform.equals("OSX"));
	}
	
	/**
	 * Retrieves the hostname for the executing system. Returns a default name if
	 * resolving the name failed.
	 * 
	 * @param logger
	 *            the fix logger, must not be null to avoid exceptions.
	 * 
	 * @return the host name from InetAddress resolved
	 */
	public static String getLocalHostName(IFixLogger logger) {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			logger.warn("Error in retrieving local host name", e);
			return UNKNOWN_HOST;
		}
	}
	
	/**
	 * Returns the base version of an Installable unit.
	 * 
	 * @param unit
	 * @return String version of a specified unit
	 */
	public static String getUnitBaseVersion(IInstallableUnit unit) {
		Version v = unit.getVersion();
		String[] versionParts = v.toString().split("\\.");
		// The major.minor.micro part only, for example "10.5.0" from 10.5.0.0000-0123.
		return versionParts[0] + '.' + versionParts[1] + '.' + versionParts[2];

	}
	
	/**
	 * Takes a set of Installable units and returns only the last (LATEST)
	 * version of the same fix.
	 * 
	 * @param allFixes
	 * @return filtered units with only last (latest) version.
	 */
	public static Set<IInstallableUnit> filterLatestUnits(
			Set<IInstallableUnit> allFixes) {
		// Fixes are grouped by id and then by base version, so different base versions of one fix
		// are all kept.
		HashMap<String, HashMap<String, IInstallableUnit>> sortedFixes = new HashMap<String, HashMap<String, IInstallableUnit>>();

		Set<IInstallableUnit> units = new HashSet<IInstallableUnit>();
		String fixName;
		String fixBaseVersion;
		for (IInstallableUnit fix : allFixes) {
			fixName = fix.getId();
			if (!sortedFixes.containsKey(fixName)) {
				sortedFixes.put(fixName, new HashMap<String, IInstallableUnit>());
			}
			fixBaseVersion = CoreUtil.getUnitBaseVersion(fix);
			HashMap<String, IInstallableUnit> fixesById = sortedFixes.get(fixName);
			if (!fixesById.containsKey(fixBaseVersion)) {
				fixesById.put(fixBaseVersion, fix);
				units.add(fix);
			} else if (fixesById.get(fixBaseVersion).getVersion().compareTo(fix.getVersion()) < 0) {
				units.remove(fixesById.get(fixBaseVersion));
				units.add(fix);
				fixesById.put(fixBaseVersion, fix);
			}
		}
		return units;
	}
	
	 /**
     * Logging and setting error exit code
     * 
     * @param ex which message will be used for logging
     * @param appCntx application context whose error flag is set
     * @return status error of status
     */
	public static IStatus processExc(Exception ex, AppContext appCntx) {
		IFixLogger logger = appCntx.getLogger();

		String message = "Error occurred ";
		if (ex.getMessage() != null) {
			message = ex.getMessage();
		}
		appCntx.setErrorFlag(true);

		IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
				0, message, ex);
		logger.error(message, ex);
		return status;
	}

	/**
	 * Utility method to determine whether a product version is compatible
	 * with the product major version or is >= to the required version. 
	 * 
	 * @param requiredVersion in dev installer manifest
	 * @param installedVersion product version
	 * @return true if product version in manifest is lower or equal,
	 *         false if installed version is lower than manifest version
	 */
	public static boolean isVersionCompatible(String requiredVersion,
			String installedVersion) {
		// Parts are split on dots and dashes and compared as integers; a missing part counts as 0.
		String requiredParts[] = requiredVersion.split("(\\.)|[-]");
		String installedParts[] = installedVersion.split("(\\.)|[-]");
    	int length = Math.max(requiredParts.length, installedParts.length);
    	int result = 0;
    	for (int i = 0; i < length; i++) {
    		// A part that is not a number throws NumberFormatException.
    		int requiredPart = i < requiredParts.length ? Integer.parseInt(requiredParts[i]) : 0;
    		int installedPart = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
    		if (requiredPart < installedPart) {
    			result = -1;
    			break;
    		} else if (requiredPart > installedPart) {
    			result = 1;
    			break;
    		}
    	}
        return result != 1; 
	}
	
	/**
	 * Get SUM log file path (full)
	 * 
	 * @return full Info log path (absolute path)
	 */
	public static String getSumLogLocation() {
		final String sumHomeDir = Settings.getSumHomeDir();
		// A non-empty SPM correlation id adds a "_id" suffix to the log name when run from SPM,
		// for example info_abc.log.
		final boolean hasSPMLogSuffix = Settings.isRunFromSPM()
				&& isNotEmpty(Settings.getSPMCorrelationID());
		final String spmLogSuffix = hasSPMLogSuffix ? '_'
				+ Settings.getSPMCorrelationID() : "";
		final File infoLogFile = new File(sumHomeDir, "logs/info/info"
				+ spmLogSuffix + ".log");
		return infoLogFile.getAbsolutePath();
	}

	public static IFixTree cloneTree(IFixTree tree) {
		// The source index is refreshed first so that getIndexedNodes reflects the current tree.
		tree.refreshIndex();
		FixGroupNode root = new FixGroupNode("All fixes");
		FixTree provisionedFixTree = new FixTree(root);

		List<IFixEntryNode> ius = tree.getIndexedNodes().stream()
		.filter(node -> node instanceof IFixEntryNode)
		.map(node -> (IFixEntryNode) node)
		.collect(Collectors.toList());

		for(IFixEntryNode unit : ius) {

			IInstallableUnit iu = unit.getIU();
			String groupString = iu.getProperty("com.zallador.wm.fix.displayGroupName");

			if (groupString == null) {
				// Fixes without a display group go under "UnAssociated".
				groupString = "UnAssociated";
			}

			// Group names are dot-separated paths, and a backslash keeps a dot inside one group
			// name.
			String[] groupsArray = getTokens(groupString, '.', '\\');

			FixGroupNode parent = (FixGroupNode) provisionedFixTree.getGroupNode(groupsArray);

			parent.setSelectable(false);
			parent.setSelectMode(SelectMode.NOT_SELECTED);
			provisionedFixTree.getRootNode().setSelectMode(SelectMode.NOT_SELECTED);

			// Clones are fresh AVAILABLE, resolved, unselected entries; only the IU and display
			// name are copied.
			FixEntryNode entryNode = new FixEntryNode(iu, FixUnitState.AVAILABLE);
			entryNode.setDisplayName(unit.getDisplayName());
			entryNode.setSelectable(true);
			entryNode.setResolveStatus(ResolveStatus.RESOLVED);
			entryNode.setSelectMode(SelectMode.NOT_SELECTED);
			parent.addChild(entryNode);
		}
		provisionedFixTree.refreshIndex();
		return provisionedFixTree;
	}
	
	/**
	 * Helper method which checks if a string contains a substring (ignoring case differences)
	 * 
	 * @param str string to be checked 
	 * @param searchStr substring to be seeked for within a str
	 * 
	 * @return true if a string contains the substring or false otherwise
	 */
	public static boolean containsIgnoreCase(String str, String searchStr) {
		if(str == null || searchStr == null) {
			return false;
		}
		final int length = searchStr.length();
		if (length == 0) {
			return true;
		}
		// Tries each start position from the end; an empty search string always matches.
		for (int i = str.length() - length; i >= 0; i--) {
			if (str.regionMatches(true, i, searchStr, 0, length)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Removes the standard 'wMProduct.' prefix (shorthand notation)
	 * that is removed internally by SUM prior to data processing.
	 * @param prodName
	 * @return the product name without the prefix 'wMProduct.'
	 */
	public static String cleanProductNamePrefix(final String prodName) {
		if (prodName == null) {
			return null;
		}
		// With the prefix present the rest is returned untrimmed; otherwise the name is only
		// trimmed.
		if(prodName.startsWith("wMProduct.")) {
			return prodName.substring("wMProduct.".length());
		} 
		return prodName.trim();
	}
	
	
	/**
     * Returns a set with all passed items.
     * <p>
     * Order and duplicates will not be preserved.
     *
     * @param <T>
     *            type of the collected items
     * @param items
     *            a list of items to be collected
     *
     * @return a new set containing all passed items
     * 
     */
    @SafeVarargs
    public static final <T> Set<T> setOf(final T... items) {
        return new HashSet<>(Arrays.asList(items));
    }
    
    public static final <T> Stream<T> stream(Collection<T> collection) {
        return StreamSupport.stream(collection.spliterator(), false);
    }

    @SafeVarargs
    public static final <T> Stream<T> stream(T... array) {
        return StreamSupport.stream(Arrays.spliterator(array), false);
    }
    
    public static <T> Comparator<T> comparingLong(ToLongFunction<T> fun) {
        return (x,y) -> Long.compare(fun.applyAsLong(x), fun.applyAsLong(y));
    }
    
    /**
     * Method with check which will enable us to see if
     * current product is on IBM Java or it is not.
     * 
     * @return true if product runs on IBM Java 
     */
    public static boolean isIBMJava() {
    	final String strVendor = System.getProperty("java.vendor");
    	// Each vendor property is checked in turn for "IBM", ignoring case.
    	if ((strVendor != null) && (strVendor.toUpperCase(Locale.ENGLISH).indexOf("IBM") >= 0)) {
    		return true;
    	}
    	final String strVmVendor = System.getProperty("java.vm.vendor");
    	if ((strVmVendor != null) && (strVmVendor.toUpperCase(Locale.ENGLISH).indexOf("IBM") >= 0)) {
    		return true;
    	}
        final String strFullVer = System.getProperty("java.fullversion");
        if ((strFullVer != null) && (strFullVer.toUpperCase(Locale.ENGLISH).indexOf("IBM") >= 0)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if this unit is sag fix unit.
     * 
     * @param iu metadata object describing an Installable Unit.
     * 
     * @return true if installable unit is sag fix unit.
     */
    public static boolean isSagFixUnit(IInstallableUnit iu) {
    	
    	final String prop = iu.getProperty("com.zallador.wm.type.fix");
		final String emFixprop = iu.getProperty("com.zallador.wm.type.emfix");
		final String diagProp = iu.getProperty("com.zallador.wm.type.customdiagnoser");

		// True when any of the fix, custom diagnoser or EM fix type flags is exactly "true".
		return ((prop != null && prop.equals("true")) || (diagProp != null && diagProp.equals("true")) || (emFixprop != null && emFixprop.equals("true")));
    }
    
}
