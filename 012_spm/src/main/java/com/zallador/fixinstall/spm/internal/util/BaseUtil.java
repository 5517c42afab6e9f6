package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.rest.api.dto.JobStatus;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.CipherService;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IEvaluationContext;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * General helpers of the fix-service library.
 */
public class BaseUtil {

	private static final Logger logger = LoggerFactory.getLogger(BaseUtil.class);

	private static final String PLUGIN_ID = BaseUtil.class.getName();

	/** the p2 repository bundle keeps its cache in its data area of the agent location */
	private static final String P2_REPOSITORY_BUNDLE = "org.eclipse.equinox.p2.repository";

	private static final String CONFIG_INI = "configuration" + File.separator + "config.ini";
	private static final String PROPERTY_ECLIPSE_P2_PROFILE = "eclipse.p2.profile";
	private static final String PROPERTY_SHARED_CONFIG_AREA = "osgi.sharedConfiguration.area";

	/** keys of the SSL configuration the update manager reads from the file named by SUM_SSL_CONF */
	private static final String KEYSTORE_FILE_PROP = "keystoreFile";
	private static final String KEYSTORE_PASS_PROP = "keystorePass";

	private static final String SUM_INTERNAL_USER = "sum";
	private static final String INTERNAL_DOMAIN = "ZALLADOR.COM";

	private BaseUtil() {
	}

	/**
	 * @return the stack trace of the throwable, or an empty string for null
	 */
	public static String logExceptionAsString(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		// printStackTrace also writes the causes and suppressed exceptions.
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static Properties loadPropFile(File propFile) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(propFile)) {
			// Properties.load reads the stream as ISO 8859-1 with backslash escapes.
			properties.load(in);
		}
		return properties;
	}

	public static boolean isNotNullAndEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * @throws IllegalArgumentException with the given message when the value is null
	 */
	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Writes the truststore the update manager shall trust (the one set by
	 * com.zallador.plm.sum.cc.java.truststore or javax.net.ssl.trustStore) to a temporary SSL
	 * configuration file, the password encrypted as the update manager decrypts it.
	 *
	 * @return the file, or null when no truststore is set or the file cannot be written
	 */
	public static File storeSSLConfiguration() {
		String truststore = Settings.getCustomTruststore(System.getProperty("javax.net.ssl.trustStore"));
		if (truststore == null || truststore.isEmpty()) {
			return null;
		}
		Properties sslConf = new Properties();
		sslConf.setProperty(KEYSTORE_FILE_PROP, truststore);
		// Without a password property the file holds only the keystore path.
		String truststorePass = System.getProperty("javax.net.ssl.trustStorePassword");
		if (truststorePass != null) {
			CipherService cipherService = new CipherService();
			cipherService.initialize();
			sslConf.setProperty(KEYSTORE_PASS_PROP,
					cipherService.encryptPassword(truststorePass.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			// Each call creates a new temp file that is deleted when the JVM exits, so it must be
			// read before then.
			File sslConfFile = File.createTempFile("sum_ssl", ".conf");
			sslConfFile.deleteOnExit();
			try (OutputStream out = new FileOutputStream(sslConfFile)) {
				sslConf.store(out, null);
			}
			return sslConfFile;
		} catch (IOException e) {
			logger.error("Cannot store the SSL configuration for Update Manager", e);
			return null;
		}
	}

	/**
	 * Reads the p2 profile id of an OSGi profile of the installation from the profile's
	 * configuration/config.ini, or from the config.ini of its shared configuration area.
	 *
	 * @param installDir the installation
	 * @param profileName the profile directory name under installDir/profiles
	 * @return the p2 profile id, or null when none is configured
	 */
	public static String getP2ProfileName(File installDir, String profileName) {
		File configIni = new File(installDir, "profiles" + File.separator + profileName + File.separator + CONFIG_INI);
		String sharedConfigArea = null;
		try {
			Properties props = loadPropFile(configIni);
			// containsKey means an empty eclipse.p2.profile in the profile's own config.ini still
			// wins over the shared area.
			if (props.containsKey(PROPERTY_ECLIPSE_P2_PROFILE)) {
				return props.getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
			}
			sharedConfigArea = props.getProperty(PROPERTY_SHARED_CONFIG_AREA);
		} catch (IOException e) {
			// A missing or unreadable config.ini is only logged; with no shared area known, the
			// result is null.
			logger.warn("Cannot read {}: {}", configIni, e.getMessage());
		}
		if (sharedConfigArea != null) {
			File sharedConfigIni;
			try {
				// The shared area must be an absolute file: URI; anything else makes URI.create or
				// the File constructor throw IllegalArgumentException.
				sharedConfigIni = new File(new File(URI.create(sharedConfigArea)), "config.ini");
			} catch (IllegalArgumentException e) {
				logger.warn("Invalid shared configuration area {}: {}", sharedConfigArea, e.getMessage());
				return null;
			}
			try {
				return loadPropFile(sharedConfigIni).getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
			} catch (IOException e) {
				logger.warn("Cannot read {}: {}", sharedConfigIni, e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Loads the p2 profile of an OSGi profile (its registry under profileDir/p2) and applies the
	 * action to it.
	 *
	 * @return the action's result, or false when the profile cannot be loaded
	 */
	public static Boolean withProfile(BundleContext context, File profileDir, String p2ProfileName,
			Function<IProfile, Boolean> profileAction) {
		// A null or empty profile name gives false before any p2 service is touched.
		if (p2ProfileName == null || p2ProfileName.isEmpty()) {
			logger.warn("No p2 profile configured for {}", profileDir);
			return Boolean.FALSE;
		}
		ServiceReference<IProvisioningAgentProvider> reference = context.getServiceReference(IProvisioningAgentProvider.class);
		if (reference == null) {
			logger.warn("No p2 agent provider available to read profile {}", p2ProfileName);
			return Boolean.FALSE;
		}
		IProvisioningAgentProvider agentProvider = context.getService(reference);
		IProvisioningAgent agent = null;
		try {
			File profileP2Dir = new File(profileDir, "p2");
			// Each call creates its own agent on profileDir/p2 and stops it in finally, so no
			// agent outlives the call.
			agent = agentProvider.createAgent(profileP2Dir.toURI());
			IProfileRegistry profileRegistry = agent.getService(IProfileRegistry.class);
			IProfile profile = profileRegistry.getProfile(p2ProfileName);
			if (profile == null) {
				logger.warn("Cannot find p2 profile '{}' in profile registry at {}", p2ProfileName, profileP2Dir);
				return Boolean.FALSE;
			}
			// The action's result, null included, is returned as it is.
			return profileAction.apply(profile);
		} catch (ProvisionException e) {
			logger.error(String.format("Cannot load p2 profile '%s' at %s", p2ProfileName, profileDir), e);
			return Boolean.FALSE;
		} finally {
			if (agent != null) {
				agent.stop();
			}
			// Released on every path after getService, including the early return for a missing
			// profile.
			context.ungetService(reference);
		}
	}

	/**
	 * Parses a profile IU matching expression, e.g.
	 * <code>iu.profileId == 'ABCD' &amp;&amp; iu.version ~= [3.0.0, 3.2.1]</code>.
	 *
	 * @return the expression, or null for null
	 */
	public static IExpression parseIuMatchExpression(String iuMatchExpression) {
		if (iuMatchExpression == null) {
			return null;
		}
		return ExpressionUtil.getParser().parse(iuMatchExpression);
	}

	/**
	 * Evaluates the expression on the IUs of a profile.
	 *
	 * @return true when the expression yields true or at least one match
	 * @throws ProvisionException when the expression cannot be evaluated or yields something else
	 */
	public static boolean matchProfileIUs(IExpression expression, String profileName,
			IQueryResult<IInstallableUnit> profileIUs) throws ProvisionException {
		Object value;
		try {
			IExpressionFactory factory = ExpressionUtil.getFactory();
			IExpression thisVariable = factory.thisVariable();
			// The context has a single variable, this, set to the profile's IUs, so the expression
			// evaluates against that query result.
			IEvaluationContext context = factory.createContext(new IExpression[] { thisVariable }, new Object[] { null });
			context.setValue(thisVariable, profileIUs);
			value = expression.evaluate(context);
		} catch (RuntimeException e) {
			// A runtime failure of the expression becomes a ProvisionException naming the
			// expression and the profile.
			throw new ProvisionException(String.format("Failed to evaluate expression '%s' on the installable units of profile '%s'.",
					expression, profileName), e);
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// A query expression yields an iterator, and a single element counts as a match.
		if (value instanceof Iterator<?>) {
			return ((Iterator<?>) value).hasNext();
		}
		throw new ProvisionException(String.format("Expression '%s' on the installable units of profile '%s' yields '%s', not a boolean",
				expression, profileName, value));
	}

	/**
	 * Splits at the separator; entries are trimmed and empty ones dropped.
	 */
	public static Collection<String> stringToCollection(String input, String separator) {
		List<String> result = new ArrayList<>();
		if (input == null) {
			return result;
		}
		// Pattern.quote makes the separator literal, so "." or "|" split as plain characters. For
		// example, " a, ,b " with "," gives [a, b].
		for (String entry : input.split(Pattern.quote(separator))) {
			String trimmed = entry.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/**
	 * Sleeps, keeping the interrupt flag when interrupted.
	 */
	public static void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the caught exception cleared, so callers can still
			// see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Status of a finished job of the headless Update Manager.
	 */
	public static IStatus generateStatus(JobStatus jobStatus) {
		if (jobStatus == JobStatus.DONE) {
			return Status.OK_STATUS;
		}
		if (jobStatus == JobStatus.WARNING) {
			return new Status(IStatus.WARNING, PLUGIN_ID, "Operation finished with warnings.");
		}
		if (jobStatus == JobStatus.CANCELED) {
			return new Status(IStatus.CANCEL, PLUGIN_ID, "Operation was canceled.");
		}
		// Every other status, null included, becomes an error.
		return new Status(IStatus.ERROR, PLUGIN_ID, "Operation failed with status " + jobStatus + '.');
	}

	/**
	 * The unit and every unit of the repository it requires, directly or through other units.
	 */
	public static Set<IInstallableUnit> collectDepends(IInstallableUnit iu, IMetadataRepository metaRepo) {
		Set<IInstallableUnit> result = new LinkedHashSet<>();
		Deque<IInstallableUnit> toVisit = new ArrayDeque<>();
		toVisit.add(iu);
		while (!toVisit.isEmpty()) {
			IInstallableUnit unit = toVisit.poll();
			// A unit already collected is skipped, so cycles between units end.
			if (!result.add(unit)) {
				continue;
			}
			for (IRequirement requirement : unit.getRequirements()) {
				// Requirements are matched against this repository only; units outside it are not
				// collected.
				for (IInstallableUnit match : FixQueryUtils.queryLatestUnit(requirement, metaRepo, null)) {
					// Keeps collected units off the queue; a unit queued twice before its visit is
					// still caught by the add check above.
					if (!result.contains(match)) {
						toVisit.add(match);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the folder where the agent's repository manager caches downloaded metadata
	 */
	public static File getMetadataCacheLocation(IProvisioningAgent agent) {
		IAgentLocation agentLocation = agent.getService(IAgentLocation.class);
		// The trailing slash makes cache a folder, giving <data area>/cache/.
		return URIUtil.toFile(URIUtil.append(agentLocation.getDataArea(P2_REPOSITORY_BUNDLE), "cache/"));
	}

	/**
	 * @return the error stream for an error response (when there is one), the input stream
	 *         otherwise
	 */
	public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
		// Codes from 400 up read the error stream, because getInputStream throws for them. With no
		// error body the call falls back to getInputStream, which then throws.
		if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			InputStream errorStream = connection.getErrorStream();
			if (errorStream != null) {
				return errorStream;
			}
		}
		return connection.getInputStream();
	}

	/**
	 * Internal users are the update manager's own test account and users of the vendor's domain.
	 */
	public static boolean isInternalUser(String user) {
		// Locale.US keeps the upper-casing independent of the default locale, such as the Turkish
		// dotless i. endsWith matches any name ending in the domain text.
		return user != null
				&& (SUM_INTERNAL_USER.equals(user) || user.toUpperCase(Locale.US).endsWith(INTERNAL_DOMAIN));
	}

	/**
	 * Gives the file transfer the credentials of a remote repository: the HTAuth credentials of
	 * the fix server, the user's credentials for a web published repository. Local repositories and
	 * trusted (token) logins need none.
	 */
	public static void setAdapterContextForAuthentication(FixRepoDesc repo, FixServiceFacade fixService,
			IRetrieveFileTransferContainerAdapter adapter) {
		if (!(repo instanceof FixRepoDescRemote)) {
			return;
		}
		// Web published repositories use the user's credentials and others the HTAuth ones; either
		// may be null.
		UserCredentials credentials = ((FixRepoDescRemote) repo).isWebPublished() ? fixService.getUserCredentials()
				: fixService.getHTAuthCredentials();
		// Trusted logins and credentials without user or password set no connect context, so the
		// transfer runs unauthenticated.
		if (credentials == null || credentials.getType() == UserCredentials.AuthType.TRUSTED
				|| credentials.getUser() == null || credentials.getPass() == null) {
			return;
		}
		adapter.setConnectContextForAuthentication(ConnectContextFactory
				.createUsernamePasswordConnectContext(credentials.getUser(), String.valueOf(credentials.getPass())));
	}

	public static <K, V> boolean areEqualMaps(Map<K, V> first, Map<K, V> second) {
		// Two nulls count as equal, and map equality compares entries, not map classes.
		return Objects.equals(first, second);
	}
}
