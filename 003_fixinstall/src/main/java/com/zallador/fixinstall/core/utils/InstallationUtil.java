package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.FrameworkUtil;

/**
 * Installation utilities.
 * 
 */
@SuppressWarnings("restriction")
public final class InstallationUtil {
	private static final IFixLogger logger = LoggerFactory
			.getLogger(InstallationUtil.class);
	private static final Pattern VERSION_PATTERN = Pattern
			.compile("\\d+\\.\\d+\\.\\d+");
	/**
	 * The timestamp that is returned when the product didn't report any correct
	 * date/timestamp. (prop is not readable, cannot be read, etc)
	 */
	public static final long DEFAULT_PRODUCT_TIMESTAMP = 11;
	private static final String INSTALL_DATE_PROP = "installDate";

	// never call
	private InstallationUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Builds installer access for the given directory and returns its local products in
	 * fix-friendly form; products without a valid version are dropped.
	 */
	public static Set<String> getInstalledProductVersions(File installDir) {
		InstallerAccess ia = new InstallerAccess();
		ia.setInstallDir(installDir.getAbsolutePath());
		InstallerProductProps ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(ia);
		ia.setInstallerProductProps(ipp);
		return getCanocicalProductsToFixProducts(ipp.getLocalProducts());
	}

	public static String getSUMApiVersion(Class<?> classFromBundle) {
		return FrameworkUtil.getBundle(classFromBundle).getVersion()
				.toString();
	}

	/**
	 * Applies both mappings in sequence and drops nulls, so invalid product strings vanish from
	 * the result; duplicates after mapping collapse into one entry of the set.
	 */
	public static Set<String> getCanocicalProductsToFixProducts(
			String[] productStrings) {
		return Arrays.stream(productStrings)
				.map(mapProductFromCanonical()
						.andThen(mapInstallProductToFixFriendly()))
				.filter(input -> input != null).collect(Collectors.toSet());
	}

	/**
	 * Transform canonical product id to a standard product id format used by us
	 * (product_version).
	 * 
	 * @return a function mapping a canonical product id to product_version, or
	 *         to <code>null</code> if no valid version is found.
	 */
	public static Function<String, String> mapProductFromCanonical() {
		return new Function<String, String>() {
			@Override
			public String apply(String canonicalProduct) {
				// The product is the last path element; if the string has no '/', the whole string
				// is used.
				String product = canonicalProduct.substring(
						canonicalProduct.lastIndexOf('/') + 1);
				String[] arrSplitProduct = canonicalProduct.split("/");

				String version = null;
				// Get version of the product: the part after the last '_' of
				// the third path element, if there are more than three
				if(arrSplitProduct.length > 3) {
					String bmv = arrSplitProduct[2];
					int idx = bmv.lastIndexOf('_');
					// An '_' at index 0 is ignored, so a third element such as "_1.2.3" yields no
					// version.
					if (idx > 0) {
						version = bmv.substring(idx + 1);
					}
				}
				if (version != null && VERSION_PATTERN.matcher(version).find()) {
					product += '_' + version;
				} else {
					product = null;
					logger.error(
							"SUM_INVALID_PRODUCT_STRING " + canonicalProduct);
				}  
				return product;
			}
		};
	}

	/**
	 * 32 bit Java is installed in the installation dir if matching prop file
	 * exists.
	 * 
	 *
	 * @param installDir
	 *            - installer directory of the given installation.
	 * @return <code>true</code> if 32 bit java was installed, <code>false</code>
	 *         otherwise.
	 *
	 */
	public static boolean is32BitJavaInstalled(File installDir) {
		return new File(installDir, "install/products/sjp32.prop").exists();
	}

	/**
	 * Transform (Install) product to the fix friendly form: the part after the
	 * last '_' is dropped, the wMProduct. prefix is added if missing and the
	 * first version (x.y.z) found in the product is appended.
	 *
	 * @return a function mapping an install product to its fix friendly form,
	 *         or to <code>null</code> if no version is found.
	 */
	public static Function<String, String> mapInstallProductToFixFriendly() {
		return new Function<String, String>() {
			@Override
			public String apply(String product) {
				// A null from the canonical mapping passes straight through, so the stream filter
				// can drop it afterwards.
				if (product == null) {
					return product;
				}
				StringBuilder sb = new StringBuilder();

				int idx = product.lastIndexOf('_');
				// Without any '_' nothing is copied, so the result is only the prefix plus the
				// version, e.g. "wMProduct._1.2.3".
				if (idx > -1) {
					sb.append(product.substring(0, idx));
				}
				// The prefix check is done on the input, not the builder, so an input already
				// carrying the prefix keeps it once.
				if (!product.startsWith("wMProduct.")) {
					sb.insert(0, "wMProduct.");
				}

				// Get version of the product.
				Matcher matcher = VERSION_PATTERN.matcher(product);
				// The version is taken from the whole input, not only from after the last '_', so
				// the first x.y.z anywhere wins.
				if (matcher.find()) {
					sb.append('_').append(matcher.group(0));
				} else {
					// Not valid so we return null and logs to the user
					// that this product is not valid.
					logger.error(
							"SUM_INVALID_PRODUCT_STRING " + product);
					return null;
				}
				String mappedProduct = sb.toString();
				// This one mapped value is replaced by a fixed string with a different version
				// form; other products are not touched.
				if ("wMProduct.WmPSFT_E1_898_8.98.6282010".equals(mappedProduct)) {
					mappedProduct = "wMProduct.WmPSFT_E1_898_8.98.06282010";
				}
				return mappedProduct;
			}
		};
	}

	public static Function<String, String> removeWMProductPrefix() {
		return new Function<String, String>() {
			@Override
			public String apply(String product) {
				// Removes every occurrence of the prefix, not only a leading one.
				return product == null ? product
						: product.replace("wMProduct.", "");
			}
		};
	}

	/**
	 * @return a list of profile names.
	 */
	public static Collection<String> getAvailableProfileNames(
			File installDir) {
		return getAvailableProfiles(installDir).stream().map(File::getName)
				.collect(Collectors.toList());
	}

	/**
	 * @return a list of available profiles.
	 */
	public static List<File> getAvailableProfiles(File installDir) {
		List<File> profiles = new ArrayList<>();
		File profilesDir = new File(installDir, "profiles");
		// A missing or unreadable profiles directory gives an empty list rather than an error.
		if (profilesDir.isDirectory()) {
			File[] availableProfileDirs = profilesDir.listFiles();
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
	 * Checks only for the shutdown script and the config.ini file.
	 *
	 * @param profileDir
	 *            to check.
	 * @return true if the profile has both a shutdown script and a config.ini.
	 */
	public static boolean isProfileValid(File profileDir) {
		// Check profile bin
		File profileBinDirectory = new File(profileDir, "bin");
		boolean hasShutdown = false;
		// The script name depends on the running OS, so a profile holding only the other
		// platform's script counts as invalid.
		if (profileBinDirectory.isDirectory()) {
			// Check profile binary
			String shutdownScript = "shutdown"
					+ (EnvironmentUtil.isWindows() ? ".bat" : ".sh");
			hasShutdown = new File(profileBinDirectory, shutdownScript)
					.exists();
		}

		// Check profile config
		File profileConfigurationDir = new File(profileDir,
				"configuration");
		boolean hasConfig = false;
		if (profileConfigurationDir.isDirectory()) {
			// Check profile config file
			hasConfig = new File(profileConfigurationDir, "config.ini")
					.exists();
		}
		return hasConfig && hasShutdown;
	}

	/**
	 * Geneate required manager file.
	 *
	 * @param installDir
	 *            - installation directory.
	 * @param launcherHomeDir
	 *            - directory containing the UpdateManager.
	 * @return path to manager file or null if that folder cannot be created.
	 * @throws IOException
	 *             if the manager file cannot be written.
	 */
	public static File generateManagerFile(File installDir,
			File launcherHomeDir) throws IOException {

		File installFixDir = new File(installDir,
				"install" + File.separator + "fix");
		File managerFile = new File(installFixDir, "manager");
		// An existing manager file is returned unchanged; its content is not rewritten even if
		// launcherHomeDir differs.
		if (managerFile.exists()) {
			return managerFile;
		}
		// mkdirs() also returns false when the directory already exists, so an existing fix
		// directory is accepted as it is.
		if (!installFixDir.isDirectory() && !installFixDir.mkdirs()) {
			logger.warn(
					"Cannot create " + installFixDir.getAbsolutePath());
			return null;
		}
		Properties sumManagerProperties = new Properties();
		sumManagerProperties.setProperty("id",
				new File(launcherHomeDir, "UpdateManager").getAbsolutePath());
		// Overwrites nothing here since the file was checked absent above; the stream is closed
		// even if store fails.
		try (FileOutputStream fos = new FileOutputStream(managerFile)) {
			sumManagerProperties.store(fos, "Update Manager information");
		}
		return managerFile;
	}

	/**
	 * Load timestamps for each product found in the given <code>productsDir</code>.
	 * Filenames represent the products.
	 * 
	 * @param productsDir - directory that is being read.
	 * @return a map of products and timestamps which represent the prop-files.
	 */
	public static Map<String, Long> getTimestampOnPropFiles(
			File productsDir) {
		// listFiles() gives null for a missing or non-directory path, which makes Stream.of throw.
		// Two names differing only in where ".prop" appears could map to the same key, and toMap
		// throws on duplicate keys.
		return Stream.of(productsDir.listFiles())
				.filter(f -> f.getName().endsWith(".prop")).collect(Collectors
						.toMap(f -> f.getName().replace(".prop", ""),
								InstallationUtil::getProductTimestamp));
	}

	/**
	 * Returns the installDate value if present, else the file's modification time, else
	 * DEFAULT_PRODUCT_TIMESTAMP on null or read failure.
	 */
	public static long getProductTimestamp(File productPropFile) {
		long productTimestamp;
		if (productPropFile == null) {
			logger.debug("Prop file was null using default timestamp {}",
					DEFAULT_PRODUCT_TIMESTAMP);
			return DEFAULT_PRODUCT_TIMESTAMP;
		}
		try {
			Properties properties = BaseUtil.loadPropFile(productPropFile);
			// Any key ending in "installDate" qualifies; with several, the first the hash order
			// yields is taken.
			Optional<Map.Entry<Object, Object>> productTimestampOptionalEntry = properties
					.entrySet().stream()
					.filter(p -> String.valueOf(p.getKey())
							.endsWith(INSTALL_DATE_PROP))
					.findFirst();
			// A non-numeric value throws NumberFormatException, which is not caught here. A
			// missing file gives lastModified() 0 rather than the default.
			productTimestamp = productTimestampOptionalEntry.isPresent()
					? Long.valueOf(String
							.valueOf(productTimestampOptionalEntry.get().getValue()))
					: productPropFile.lastModified();
			logger.debug("Prop file: {} was installed at {} (source {})",
					productPropFile.getName(), productTimestamp,
					productTimestampOptionalEntry.isPresent() ? "installDate property"
							: "last modified date");
		} catch (IOException e) {
			logger.debug("Cannot read/load prop file "
					+ productPropFile.getAbsolutePath() + " properly");
			productTimestamp = DEFAULT_PRODUCT_TIMESTAMP;
		}
		return productTimestamp;
	}
}
