package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.FrameworkUtil;

/**
* Utilities for accessing major SUM infrastructure resources.
* 
*/
public class InstallationUtil {

	static final Logger logger = LoggerFactory.getLogger(InstallationUtil.class);

	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+");

	/**
	 * Builds an installer view of installDir and returns its local products as fix ids. Products
	 * whose string has no x.y.z version are dropped, so the set can be smaller than the local
	 * product list.
	 */
	public static Set<String> getInstalledProductVersions(File installDir) {
		InstallerAccess ia = new InstallerAccess();
		ia.setInstallDir(installDir.getAbsolutePath());

		InstallerProductProps ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(ia);
		ia.setInstallerProductProps(ipp);

		return getCanocicalProductsToFixProducts(ipp.getLocalProducts());
	}

	/**
	 * @return the version of the bundle that contains the given class
	 */
	public static String getSUMApiVersion(Class<?> classFromBundle) {
		return FrameworkUtil.getBundle(classFromBundle).getVersion().toString();
	}

	/**
	 * Each canonical string is first shortened to product_version, then given the wMProduct.
	 * prefix. A null from either step is filtered out, and duplicates collapse because the result
	 * is a set.
	 */
	public static Set<String> getCanocicalProductsToFixProducts(String[] productStrings) {
		return Arrays.stream(productStrings)
				// map canonical product strings to fix product ids
				.map(mapProductFromCanonical().andThen(mapInstallProductToFixFriendly())).filter(input -> input != null)
				.collect(Collectors.toSet());
	}

	/**
	 * In some cases SUM specifies version in another format e.g.
	 * "Software AG/wM Implementation Containers/10.0_Fix_3".
	 * 
	 * @return a function to reformat a resolved products string
	 */
	public static Function<String, String> mapProductFromCanonical() {
		return new Function<String, String>() {
			@Override
			public String apply(String canonicalProduct) {
				// The product name is whatever follows the last '/', e.g.
				// PSUR10.0.03.1.0-0000-FIX3 in the four-part example.
				String product = canonicalProduct.substring(canonicalProduct.lastIndexOf('/') + 1);
				String version = null;
				final String[] arrSplitProduct = canonicalProduct.split("/");
				// Strings with three or fewer '/' parts never get a version, so they map to null
				// and are logged.
				if (arrSplitProduct.length > 3) {
					// it is a '4-partes'string like: Software AG/wM Implementation
					// Containers/10.0_Fix_3/PSUR10.0.03.1.0-0000-FIX3
					// the 1st part should be prefix, the 2nd - the product, finally the 3rd -
					// version
					final String bmv = arrSplitProduct[2];

					final int idx = bmv.lastIndexOf('_');
					// The version is the text after the last '_' of the third part, e.g.
					// 10.0_Fix_3 gives 3. A '_' at index 0 or no '_' at all leaves version null.
					if (idx > 0) {
						version = bmv.substring(idx + 1);
					}
				}
				// find() only needs an x.y.z run somewhere in the version text. A bare 3 does not
				// match, so the example string above is rejected.
				if (version != null && VERSION_PATTERN.matcher(version).find()) {
					product += '_' + version;
				} else {
					product = null;
					logger.error("SUM_INVALID_PRODUCT_STRING " + canonicalProduct);
				}

				return product;
			}
		};
	}

	public static boolean is32BitJavaInstalled(File installDir) {
		return new File(installDir, "install/products/sjp32.prop").exists();
	}

	/**
	 * Map ids from a readable short SUM format to official fix one, by completing
	 * if necessary the prefix, e.g. SUM products are like wMISServer_9.7.0,
	 * however the fix one has extra prefix 'wMProduct.' => the result should be:
	 * wMProduct.wMISServer_9.7.0
	 * 
	 * @return a function to transform short version of fix ids to readable short
	 *         (in SUM) version of ids, in particular unrecognized SUM one (e.g.
	 *         string that are not versions nor with prefix) will be mapped to null
	 *         initially.
	 */
	public static Function<String, String> mapInstallProductToFixFriendly() {
		return new Function<String, String>() {
			@Override
			public String apply(String product) {

				if (product == null) {
					return product;
				}

				final StringBuilder sb = new StringBuilder();

				// some old products have a version suffix delimited by _
				final int idx = product.lastIndexOf('_');
				// Without a '_', sb stays empty here. The result is then just the prefix plus the
				// version, and the product name is lost.
				if (idx > -1) {
					sb.append(product.substring(0, idx));
				}

				// append wMProduct. if does not exist any
				if (!product.startsWith("wMProduct.")) {
					// The check uses the original string, not sb, so an already prefixed name
					// keeps a single prefix.
					sb.insert(0, "wMProduct.");
				}

				// The version is the first x.y.z run anywhere in the whole product string, not
				// necessarily the part after '_'. For wMISServer_9.7.0 this gives
				// wMProduct.wMISServer_9.7.0.
				final Matcher matcher = VERSION_PATTERN.matcher(product);
				if (matcher.find()) {
					sb.append('_').append(matcher.group(0));
				} else {
					logger.error("SUM_INVALID_PRODUCT_STRING " + product);
					return null;
				}
				final String mappedProduct = sb.toString();

				// special treatment for fix-wMProduct.WmPSFT_E1_898_8.98.6282010 (!=
				// SUM-wMProduct.WmPSFT_E1_898_8.98.06282010)
				if ("wMProduct.WmPSFT_E1_898_8.98.6282010".equals(mappedProduct)) {
					return "wMProduct.WmPSFT_E1_898_8.98.06282010";
				}

				return mappedProduct;
			}
		};
	}

	/**
	 * Remove 'wMProduct.' as prefix from a string
	 * 
	 * @return a function to remove form a string any 'wMProduct.' occurrence.
	 */
	public static Function<String, String> removeWMProductPrefix() {
		return new Function<String, String>() {
			@Override
			public String apply(String product) {
				// replace removes every occurrence of the prefix, not only a leading one.
				return product == null ? product : product.replace("wMProduct.", "");
			}
		};
	}

	/**
	 * Find the names of available profiles in the installation. It is a shortcut
	 * method over {@link #getAvailableProfiles(File)}
	 * 
	 * @param installDir installation directory having profiles a sub directory
	 * @return collection of profile names
	 */
	public static Collection<String> getAvailableProfileNames(final File installDir) {
		return getAvailableProfiles(installDir).stream().map(File::getName).collect(Collectors.toList());
	}

	/**
	 * Returns the subdirectories of installDir/profiles that pass isProfileValid. The list is
	 * empty when the profiles directory is missing or cannot be listed.
	 */
	public static List<File> getAvailableProfiles(final File installDir) {
		final List<File> profiles = new ArrayList<File>();
		final File profilesDir = new File(installDir, "profiles");

		if (profilesDir.isDirectory()) {

			final File[] availableProfileDirs = profilesDir.listFiles();

			// listFiles returns null on an I/O error, even when the path is a directory.
			if (availableProfileDirs != null) {
				for (File profileDir : availableProfileDirs) {
					if (isProfileValid(profileDir)) {
						profiles.add(profileDir);
					}
				}
			}
		}
		return profiles;
	}

	/**
	 * If we have a directory with config and shutdown script we consider the profile
	 * valid for usage in SPM.
	 * 
	 * @param profileDir
	 *            the directory that contains the configuration
	 * @return true | false 
	 */
	public static boolean isProfileValid(final File profileDir) {

		final File profileBinDirectory = new File(profileDir, "bin");

		boolean hasShutdown = false;

		if (profileBinDirectory.isDirectory()) {
			// check the shutdown script of the OS's type
			String shutdownScript = "shutdown" + (EnvironmentUtil.isWindows() ? ".bat" : ".sh");
			hasShutdown = new File(profileBinDirectory, shutdownScript).exists();
		}

		final File profileConfigurationDir = new File(profileDir, "configuration");
		boolean hasConfig = false;
		if (profileConfigurationDir.isDirectory()) {
			hasConfig = new File(profileConfigurationDir, "config.ini").exists();
		}

		return hasConfig && hasShutdown;

	}

	/**
	* Provide a file with manager information (manager) so SUM API can execute operations. 
	* 
	* <pre>
	*	#Update Manager information
	*	id=...
	* </pre>
	* 
	* @param installDir installation directory
	* @param launcherHomeDir the launcher home directory
	* @return manager file or null if the directory for the manager file cannot be created
	* @throws IOException on internal errors
	*/
	public static File generateManagerFile(File installDir, File launcherHomeDir) throws IOException {
		File installFixDir = new File(installDir, "install" + File.separator + "fix");
		File managerFile = new File(installFixDir, "manager");

		// An existing manager file is returned as is and never rewritten, even when
		// launcherHomeDir differs.
		if (managerFile.exists()) {
			return managerFile;
		}

		// The mkdirs call is reached only when the directory does not exist yet. A failure returns
		// null instead of throwing.
		if (!installFixDir.isDirectory() && !installFixDir.mkdirs()) {
			logger.warn("Cannot create " + installFixDir.getAbsolutePath());
			return null;
		}

		Properties sumManagerProperties = new Properties();
		sumManagerProperties.setProperty("id", new File(launcherHomeDir, "UpdateManager").getAbsolutePath());
		try (FileOutputStream fos = new FileOutputStream(managerFile)) {
			sumManagerProperties.store(fos, "Update Manager information");
		}

		return managerFile;
	}

	/**
	 * Assists in tracking progress of long running, indeterminate operations.
	 * 
	 * @param operation - The operation to execute.
	 * @param subMonitor - The sub monitor to report progress back to.
	 * 
	 * @throws E when the operation fails
	 */
	public static <T, R, E extends Exception> R trackIndeterminedProgress(FunctionThrow<T, R, E> operation, SubMonitor subMonitor) throws E {

		// A single worker thread loops on progress while the operation runs on the caller's
		// thread.
		final ExecutorService executor = Executors.newFixedThreadPool(1);
		Future<Boolean> future = executor.submit(indeterminedProgress(subMonitor));

		try {
			// our method variables can be anything as they are not used in our function
			return operation.applyThrows(null);
		} finally {
			// always stop looping thread
			future.cancel(true);
			executor.shutdown();
		}
	}

	/**
	 * Every second, resets the remaining work to 100 and consumes 1 unit, so the monitor keeps
	 * moving without a known total. Returns only when interrupted.
	 */
	public static Callable<Boolean> indeterminedProgress(SubMonitor monitor){
		return () -> {
			// infinite loop to show execution activity
			for (;;) {
				 monitor.setWorkRemaining(100).split(1);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before returning, so the worker thread still
					// sees it.
					Thread.currentThread().interrupt();
					return true;
				}
			}
		};
	}
}
