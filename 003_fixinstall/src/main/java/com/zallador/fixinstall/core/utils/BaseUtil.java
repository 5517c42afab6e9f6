package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AbstractFixApplication;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Function;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IEvaluationContext;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Small helpers shared by the fix services: properties files, argument checks, OSGi profiles of
 * an installation and their p2 profiles.
 */
public final class BaseUtil {

	private static final IFixLogger logger = LoggerFactory.getLogger(BaseUtil.class);

	private static final String PROFILES_SUBDIR = "profiles";
	private static final String CONFIG_DIR_NAME = "configuration";
	private static final String CONFIG_INI_FILE = "config.ini";
	private static final String PROPERTY_ECLIPSE_P2_PROFILE = "eclipse.p2.profile";
	private static final String PROPERTY_SHARED_CONFIG_AREA = "osgi.sharedConfiguration.area";

	private BaseUtil() {
	}

	/**
	 * @return the release of the installation: the version of its "license" product
	 */
	public static String getInstallationVersion(InstallerSession installerSession) {
		InstallerProductProps ipp = installerSession.getIpp();
		String license = AbstractFixApplication.findProduct(ipp, ipp.getLocalProducts(), "license");
		return ipp.productVersionString(license, installerSession.getInstallerAccess().getEncryptionLevel());
	}

	/**
	 * Reads the p2 profile id of an OSGi profile of the installation from the profile's
	 * configuration/config.ini, or from the shared configuration area that file names.
	 * 
	 * @return the p2 profile id, or null when neither file gives one
	 */
	public static String getP2ProfileName(File installDir, String profileName) {
		// E.g. installDir/profiles/<profile>/configuration/config.ini.
		File profileConfigDir = new File(installDir,
				PROFILES_SUBDIR + File.separator + profileName + File.separator + CONFIG_DIR_NAME);
		try {
			Properties configIni = loadPropFile(new File(profileConfigDir, CONFIG_INI_FILE));
			String p2Profile = configIni.getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
			// The profile's own eclipse.p2.profile wins over the one in the shared area.
			if (p2Profile != null) {
				return p2Profile;
			}
			String sharedConfigurationDir = configIni.getProperty(PROPERTY_SHARED_CONFIG_AREA);
			if (sharedConfigurationDir == null) {
				return null;
			}
			// The shared area is given as a URI such as file:/opt/install/configuration/. A
			// malformed, relative or non-file URI throws IllegalArgumentException, which is caught
			// below.
			File sharedConfigIni = new File(new File(URI.create(sharedConfigurationDir)), CONFIG_INI_FILE);
			return loadPropFile(sharedConfigIni).getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
		} catch (IOException | IllegalArgumentException e) {
			logger.warn("Cannot read the p2 profile id of profile " + profileName + " from " + profileConfigDir + ": "
					+ e.getMessage());
			return null;
		}
	}

	/**
	 * Same as CoreUtil.getTokens.
	 */
	public static String[] getTokens(String in, char delimit, char escape) {
		return CoreUtil.getTokens(in, delimit, escape);
	}

	/**
	 * @return true if the collection is neither null nor empty
	 */
	public static boolean isNotNullAndEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static Properties loadPropFile(File file) throws IOException {
		Properties properties = new Properties();
		// Properties.load reads ISO 8859-1. The stream is closed even when loading fails.
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Evaluates a parsed IU match expression over the IUs of a profile.
	 * 
	 * @return the boolean result, or for an expression that yields IUs whether it yields any
	 * @throws ProvisionException
	 *             if the expression fails or yields something else
	 */
	public static boolean matchProfileIUs(IExpression iusMatchingExpression, String profileName,
			IQueryResult<IInstallableUnit> profileIUs) throws ProvisionException {
		Object value;
		try {
			IExpressionFactory factory = ExpressionUtil.getFactory();
			IExpression thisVariable = factory.thisVariable();
			// The context has one variable, this. It is made with null and then bound to the
			// profile's IUs, so the expression sees them as this.
			IEvaluationContext evaluationContext = factory.createContext(new IExpression[] { thisVariable },
					new Object[] { null });
			evaluationContext.setValue(thisVariable, profileIUs);
			value = iusMatchingExpression.evaluate(evaluationContext);
		} catch (RuntimeException e) {
			throw new ProvisionException(String.format("Failed to evaluate expression '%s' on the installable units of profile '%s'.",
					iusMatchingExpression, profileName), e);
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// An expression that yields IUs gives an iterator. Only whether it has a first element is
		// checked.
		if (value instanceof Iterator<?>) {
			return ((Iterator<?>) value).hasNext();
		}
		throw new ProvisionException(String.format(
				"Expression '%s' on the installable units of profile '%s' yields neither a boolean nor installable units but: %s",
				iusMatchingExpression, profileName, value));
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the object is null
	 */
	public static void notNull(Object object, String name) {
		if (object == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	/**
	 * Parses an IU match expression such as <code>iu.id == 'ABCD' &amp;&amp; iu.version ~= [3.0.0, 3.2.1]</code>.
	 */
	public static IExpression parseIuMatchExpression(String iuMatchingExpression) {
		// Nothing is caught here: a parse failure reaches the caller as the parser throws it.
		return ExpressionUtil.getParser().parse(iuMatchingExpression);
	}

	/**
	 * Sleeps, giving up early (and keeping the interrupt) when the thread is interrupted.
	 */
	public static void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Same as CoreUtil.stringToCollection.
	 */
	public static Collection<String> stringToCollection(String in, String separator) {
		return CoreUtil.stringToCollection(in, separator);
	}

	/**
	 * Opens the p2 profile registry of an OSGi profile (its p2 folder) and applies the action to
	 * the named p2 profile.
	 * 
	 * @return the action's result, or false when the profile cannot be opened
	 */
	public static Boolean withProfile(BundleContext context, File profileDir, String p2ProfileName,
			Function<IProfile, Boolean> profileAction) {
		// Returns before any service is taken, so the finally block never ungets a service it did
		// not get.
		if (p2ProfileName == null || p2ProfileName.isEmpty()) {
			logger.warn("No p2 profile id known for profile " + profileDir);
			return Boolean.FALSE;
		}
		ServiceReference<IProvisioningAgentProvider> providerRef = context
				.getServiceReference(IProvisioningAgentProvider.class);
		if (providerRef == null) {
			logger.warn("No p2 agent provider to open profile " + profileDir);
			return Boolean.FALSE;
		}
		IProvisioningAgent agent = null;
		try {
			IProvisioningAgentProvider provider = context.getService(providerRef);
			File profileP2Dir = new File(profileDir, "p2");
			// A separate agent on the profile's own p2 folder, so the profiles of another
			// installation can be read.
			agent = provider.createAgent(profileP2Dir.toURI());
			IProfileRegistry profileRegistry = agent.getService(IProfileRegistry.class);
			IProfile p2Profile = profileRegistry.getProfile(p2ProfileName);
			if (p2Profile == null) {
				logger.warn(String.format("Cannot find p2 profile '%s' in profile registry at: %s", p2ProfileName,
						profileP2Dir.getAbsolutePath()));
				return Boolean.FALSE;
			}
			// The agent is stopped once this returns, so the action must not keep the profile for
			// later use.
			return profileAction.apply(p2Profile);
		} catch (ProvisionException e) {
			logger.warn("Cannot open the p2 data of profile " + profileDir, e);
			return Boolean.FALSE;
		} finally {
			// The agent is stopped and the service released on every path: a missing profile, a
			// thrown exception, or a normal return.
			if (agent != null) {
				agent.stop();
			}
			context.ungetService(providerRef);
		}
	}
}
