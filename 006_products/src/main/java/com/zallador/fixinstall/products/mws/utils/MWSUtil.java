package com.zallador.fixinstall.products.mws.utils;

import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.ProductsSharedUtils;
import com.zallador.fixinstall.products.resources.Messages;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helpers of the MWS fix actions. The MWS instances are the folders MWS/server/<instance> that hold
 * a deployed portal (deploy/portal.war/WEB-INF/web.xml); the OSGi profile of an instance is
 * profiles/MWS_<instance>. Work on an instance is done by the MWS command (MWS/bin/MWS_CMD) run as
 * "MWS_CMD -s <instance> <command>" from MWS/bin.
 */
public class MWSUtil {

	/** File name of the MWS command in MWS/bin. */
	public static final String MWS_CMD = ProductsSharedUtils.isWindows() ? "mws.bat" : "mws.sh";

	/** Gives "id/version" of an installable unit. */
	public static final Function<IInstallableUnit, String> IU_ID_VERSION_COLLECTOR = new Function<IInstallableUnit, String>() {
		@Override
		public String apply(IInstallableUnit iu) {
			return getIUIdVersionString(iu);
		}
	};

	/** Installer product id of the MWS program files (see MWSProduct). */
	private static final String MWS_PRODUCT_ID = "MwsProgramFiles";
	private static final String PROFILE_PREFIX = "MWS_";
	/** Pause between two checks of a state that MWS changes on its own. */
	private static final long SLEEP_TIME = 5000;

	/**
	 * Joins the parts with the platform separator, skipping null or blank parts and trimming the
	 * rest; / and \ inside a part both become the separator. On Unix ("/opt", " MWS ", null,
	 * "bin\") gives "/opt/MWS/bin/"; no parts give "".
	 */
	public static String createPath(String... parts) {
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.trim().length() == 0) {
				continue;
			}
			part = part.trim().replace('\\', File.separatorChar).replace('/', File.separatorChar);
			// A separator goes only between parts, and only when the path so far does not end in
			// one.
			if (path.length() > 0 && path.charAt(path.length() - 1) != File.separatorChar) {
				path.append(File.separatorChar);
			}
			path.append(part);
		}
		return path.toString();
	}

	public static void log(Class<?> clazz, String message, IFixLogger logger) {
		log(clazz, message, new Object[] {}, logger);
	}

	/**
	 * NLS.bind fills {0}, {1} and so on in the message from args, in order.
	 */
	public static void log(Class<?> clazz, String message, Object[] args, IFixLogger logger) {
		logger.info(clazz.getSimpleName() + ": " + NLS.bind(message, args));
	}

	public static void logException(Class<?> clazz, String message, Exception e, IFixLogger logger) {
		logger.error(clazz.getSimpleName() + ": " + message, e);
	}

	public static void sleepForSometime() throws InterruptedException {
		Thread.sleep(SLEEP_TIME);
	}

	public static boolean isMwsInstalled(String installDir) {
		// Only checks that MWS/server is a directory; its instances are not looked at.
		return new File(createPath(installDir, "MWS", "server")).isDirectory();
	}

	/**
	 * @return the MWS instance names, the default instance first; empty when there is none
	 */
	public static List<String> findInstances(String installDir, IFixLogger logger) {
		List<String> instances = new ArrayList<String>();
		// Only folders holding a deployed portal count. listFiles gives null when the folder is
		// missing or unreadable, and then the list stays empty.
		File[] dirs = new File(createPath(installDir, "MWS", "server")).listFiles(new FileFilter() {
			@Override
			public boolean accept(File dir) {
				return dir.isDirectory() && new File(dir, createPath("deploy", "portal.war", "WEB-INF", "web.xml")).exists();
			}
		});
		if (dirs != null) {
			for (File dir : dirs) {
				if ("default".equals(dir.getName())) {
					// The default instance goes first; the others keep the order of listFiles,
					// which is not sorted.
					instances.add(0, dir.getName());
				} else {
					instances.add(dir.getName());
				}
			}
		}
		if (instances.isEmpty()) {
			log(MWSUtil.class, Messages.MWS_SERVER_INSTANCES_NONE, logger);
		} else {
			log(MWSUtil.class, Messages.MWS_SERVER_INSTANCES, new Object[] { join(instances, ", ") }, logger);
		}
		return instances;
	}

	/**
	 * @return the names of the OSGi profiles (profiles/MWS_<instance>) the MWS instances have
	 */
	public static Collection<String> findProfiles(String installDir, IFixLogger logger) {
		Collection<String> profiles = new ArrayList<String>();
		for (String instance : findInstances(installDir, logger)) {
			// Instances without configuration/config.ini in their profile are left out.
			if (hasProfile(installDir, instance)) {
				profiles.add(PROFILE_PREFIX + instance);
			}
		}
		return profiles;
	}

	/**
	 * @return the version of the installed MWS as the installer's product registry records it,
	 *         null when it records none
	 */
	public static String getServerBundleVersion(String installDir) {
		InstallerAccess access = new InstallerAccess();
		access.setInstallDir(installDir);
		InstallerProductProps ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(access);
		// The first product whose node name is MwsProgramFiles gives the version.
		for (String product : ipp.getLocalProducts()) {
			if (MWS_PRODUCT_ID.equals(ipp.getNodeName(product))) {
				return ipp.productVersionString(product, access.getEncryptionLevel());
			}
		}
		return null;
	}

	/**
	 * An instance needs the upgrade command when it has no OSGi profile yet, i.e. it was made by a
	 * release before the OSGi based server; 7.1 servers are never upgraded.
	 */
	public static boolean isMwsUpgrade(String installDir, String instance, IFixLogger logger) {
		String version = getServerBundleVersion(installDir);
		boolean profile = hasProfile(installDir, instance);
		log(MWSUtil.class, Messages.MWS_VERSION_LOG, new Object[] { instance, version, Boolean.valueOf(profile) }, logger);
		// Checked before the profile, so a 7.1 server without profile is still not upgraded.
		if (version != null && version.startsWith("7.1")) {
			log(MWSUtil.class, Messages.MWS_UPGRADE_SKIP_71, logger);
			return false;
		}
		if (profile) {
			log(MWSUtil.class, Messages.MWS_NOT_UPGRADE, new Object[] { instance }, logger);
			return false;
		}
		return true;
	}

	public static void runUpgradeCommand(String installDir, String instance, IFixLogger logger) throws Exception {
		log(MWSUtil.class, Messages.MWS_UPGRADE_RUN, new Object[] { instance }, logger);
		try {
			logger.info(runCommand(installDir, instance, "upgrade"));
		} catch (Exception e) {
			// The cause holds the command's output and exit code from runCommand.
			throw new Exception(NLS.bind(Messages.MWS_UPGRADE_RUN_ERROR, instance), e);
		}
	}

	/**
	 * @return true when the MWS command started the instance
	 */
	public static boolean startMWS(String installDir, String instance, IFixLogger logger) {
		log(MWSUtil.class, Messages.MWS_SERVER_START, new Object[] { instance }, logger);
		try {
			logger.info(runCommand(installDir, instance, "start"));
		} catch (Exception e) {
			// A failure is reported by the return value, not thrown; only the message is logged,
			// without the stack.
			logger.error(NLS.bind(Messages.MWS_SERVER_START_UNSUCCESSFUL, instance, e.getMessage()));
			return false;
		}
		log(MWSUtil.class, Messages.MWS_SERVER_START_SUCCESSFUL, new Object[] { instance }, logger);
		return true;
	}

	/**
	 * @return true when the MWS command stopped the instance
	 */
	public static boolean stopMWS(String installDir, String instance, IFixLogger logger) {
		log(MWSUtil.class, Messages.MWS_SERVER_STOP, new Object[] { instance }, logger);
		try {
			logger.info(runCommand(installDir, instance, "stop"));
		} catch (Exception e) {
			logger.error(e.getMessage());
			log(MWSUtil.class, Messages.MWS_SERVER_STOP_UNSUCCESSFUL, new Object[] { instance }, logger);
			return false;
		}
		log(MWSUtil.class, Messages.MWS_SERVER_STOP_SUCCESSFUL, new Object[] { instance }, logger);
		return true;
	}

	/**
	 * Updates the instance from the installed components.
	 * 
	 * @return the output of the MWS command
	 */
	public static String update(IFixLogger logger, String installDir, String instance) throws Exception {
		return runCommand(installDir, instance, "update");
	}

	/**
	 * @return the output of the MWS command
	 */
	public static String createOsgiProfile(IFixLogger logger, String installDir, String instance) throws Exception {
		log(MWSUtil.class, Messages.MWS_CREATE_PROFILE, new Object[] { instance }, logger);
		return runCommand(installDir, instance, "create-osgi-profile");
	}

	/**
	 * @return the output of the MWS command
	 */
	public static String updateOsgiProfile(IFixLogger logger, String installDir, String instance) throws Exception {
		log(MWSUtil.class, Messages.MWS_UPDATE_PROFILE, new Object[] { instance }, logger);
		return runCommand(installDir, instance, "update-osgi-profile");
	}

	/**
	 * The profiles are made anew when an instance has none that can be updated.
	 */
	public static boolean requiresProfileRecreate(String installDir, IFixLogger logger) {
		// Every instance is checked and logged, even after one without profile has been found.
		boolean recreate = false;
		for (String instance : findInstances(installDir, logger)) {
			if (!hasProfile(installDir, instance)) {
				log(MWSUtil.class, Messages.MWS_DEPRECATE_PROFILE, new Object[] { instance }, logger);
				recreate = true;
			}
		}
		return recreate;
	}

	public static void delete(File file) throws IOException {
		FileUtil.deleteFilesRecursively(file.toPath());
	}

	/**
	 * Runs a p2 query on a metadata repository (all units when the query is null); the repository
	 * is removed from the repository manager afterwards.
	 */
	public static IQueryResult<IInstallableUnit> queryRepository(BundleContext context, File repository,
			IQuery<IInstallableUnit> query) throws ProvisionException {
		ServiceReference<IProvisioningAgentProvider> providerRef = context.getServiceReference(IProvisioningAgentProvider.class);
		try {
			IProvisioningAgent agent = context.getService(providerRef).createAgent(null);
			IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent
					.getService(IMetadataRepositoryManager.SERVICE_NAME);
			URI location = repository.toURI();
			// loadRepository throws ProvisionException when the location holds no repository it
			// can load.
			IMetadataRepository metadataRepo = manager.loadRepository(location, null);
			try {
				return metadataRepo.query(query != null ? query : QueryUtil.createIUAnyQuery(), null);
			} finally {
				// Removed in finally, so the manager keeps no entry even when the query throws.
				manager.removeRepository(metadataRepo.getLocation());
			}
		} finally {
			// Released in finally, even when the agent or the repository cannot be made.
			context.ungetService(providerRef);
		}
	}

	public static String getIUIdVersionString(IInstallableUnit iu) {
		// Id "a.b" with version 1.2.3 gives "a.b/1.2.3".
		return iu.getId() + "/" + iu.getVersion();
	}

	public static <T, R> Collection<R> collect(Collection<T> items, Function<T, R> collector) {
		// One result per item, in the items' order; a collector that returns null adds null.
		Collection<R> result = new ArrayList<R>(items.size());
		for (T item : items) {
			result.add(collector.apply(item));
		}
		return result;
	}

	public static <T> String join(Collection<T> items, String separator) {
		StringBuilder builder = new StringBuilder();
		for (T item : items) {
			// Decided on the builder's length, so an item printing as "" at the start adds no
			// separator: ["", "a"] with "," gives "a".
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(item);
		}
		return builder.toString();
	}

	private static boolean hasProfile(String installDir, String instance) {
		return new File(createPath(installDir, "profiles", PROFILE_PREFIX + instance, "configuration", "config.ini")).exists();
	}

	/**
	 * Runs "MWS_CMD -s instance command" in MWS/bin and returns its output (standard output and
	 * error together); a non-zero exit code raises an exception.
	 */
	private static String runCommand(String installDir, String instance, String command) throws Exception {
		String binDir = createPath(installDir, "MWS", "bin");
		// Arguments are passed one by one with no shell, so an instance name is never split or
		// expanded.
		ProcessBuilder pb = new ProcessBuilder(createPath(binDir, MWS_CMD), "-s", instance, command);
		pb.directory(new File(binDir));
		// Error output is merged into standard output so a single read drains the process; reading
		// one stream alone could block on a full pipe of the other.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		StringBuilder output = new StringBuilder();
		// Read with the platform's default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		// Waited for only after the output is read to its end, so the process cannot stall on a
		// full pipe.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			// The message holds command, instance and exit code; the whole output follows after a
			// newline.
			throw new Exception(NLS.bind(Messages.MWS_PROFILE_COMMAND_FAILED, new Object[] { command, instance,
					Integer.valueOf(exitCode) }) + "\n" + output);
		}
		return output.toString();
	}
}
