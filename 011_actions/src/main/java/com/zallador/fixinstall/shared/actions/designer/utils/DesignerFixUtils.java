/*
 * Static helpers for installing platform updates into a Designer installation. They read
 * update-site jar names from each product's .prop file under install/products, and they find the
 * installed layout by probing the DesignerEnv folders in declaration order. That layout is then
 * used to build the profile, updates and launcher paths. executeCommand runs an external command
 * and retries it once with -clean on exit code 13, 23 or 24; its output goes to the context
 * logger, prefixed with the target product id. checkFixVersion rejects an action when the fix
 * version is at or above a given major.minor.
 */
package com.zallador.fixinstall.shared.actions.designer.utils;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.products.designer.products.AbstractDesignerProduct;
import com.zallador.fixinstall.shared.actions.designer.actions.DesignerPlatformException;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DesignerFixUtils {
	/**
	 * Command substring that marks a p2 reconciler run; after a zero exit its stderr is not logged
	 * at all.
	 */
	private static final String RECONCILER_APPLICATION = "org.eclipse.equinox.p2.reconciler.application";
	private static final String COM_WEBMETHODS_SC_LOGGER = "com.webmethods.sc.config.ConfigurationLogger";
	/**
	 * This name and the configuration logger class name must both appear in a successful run's
	 * stderr for that stderr to be logged as info instead of error.
	 */
	private static final String BLUEPRINT_CHAIN_ACTIVATOR = "org.eclipse.gemini.blueprint.extender.internal.boot.ChainActivator";

	public static final String CONFIG_DIR = "configuration";

	public static final String DESIGNER_BACKUP_DIR = "backup/Designer/repo";

	private static final String UPDATES_FOLDER = "updates";

	/**
	 * The profile path below the Designer folder is PART1 + profile name + PART2, e.g.
	 * p2/org.eclipse.equinox.p2.engine/profileRegistry/epp.package.jee.profile.
	 */
	private static final String COMMON_PROFILE_DIR_PART1 = "p2/org.eclipse.equinox.p2.engine/profileRegistry/";
	private static final String PROFILE_NAME_V3 = "SDKProfile";
	private static final String PROFILE_NAME_V4 = "epp.package.jee";
	private static final String COMMON_PROFILE_DIR_PART2 = ".profile";

	private static final String INSTALL_PRODUCTS_PATH = "/install/products/";
	/**
	 * Matched as a substring anywhere in a .prop line; the first matching line supplies the update
	 * list.
	 */
	private static final String DESIGNER_UPDATE_SITES_PROPERTY = "/props/designerBulkRepos";

	/**
	 * These exit codes, together with PROFILE_OUT_OF_SYNC, make executeCommand rerun the command
	 * once with -clean appended.
	 */
	private static final int EXIT_RESTART = 23;
	private static final int EXIT_RELAUNCH = 24;
	private static final int PROFILE_OUT_OF_SYNC = 13;

	public static final boolean isStringEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String addFileSeparator(String dirName) {
		return dirName + File.separator;
	}

	public static String spaceCorrectAndSurroundWithQuotes(File file) {
		return OSGiUtils.spaceCorrectAndSurroundWithQuotes(file.toURI().toString());
	}

	/**
	 * Extract the update sites to be updated in the platform and return them.
	 * 
	 * This implies:
	 * 
	 * Check to which products the platform update needs to be applied Obtain the
	 * properties file containing the information about the update sites Extract
	 * the update sites (jar files) from these properties files and return them as
	 * list of Strings
	 */
	public static List<String> extractUpdatesFromPropFile(IFixActionContext context) throws DesignerPlatformException {
		// Ids of products whose .prop file yielded update sites; the second pass uses it to skip
		// them.
		List<String> pids = new ArrayList<>();
		List<String> updates = new ArrayList<>();

		boolean found = false;
		// The loop stops after the first context target product whose file has a matching line;
		// later target products are not read.
		for (Iterator<IFixProduct> it = context.getTargetProducts().iterator(); it.hasNext() && !found;) {
			IFixProduct product = it.next();
			found = collectUpdateSites(context, updates, product);
			if (found) {
				pids.add(product.getId());
			}
		}

		// For each action-named id not already handled, a minimal product is built whose only
		// override is getId, so the same .prop lookup applies. Unlike the first loop, this one
		// tries every such id.
		String[] othersTargetProducts = context.getTargetProductsFromAction();
		if (othersTargetProducts != null && othersTargetProducts.length != 0) {
			for (final String actionTargetProduct : othersTargetProducts) {
				if (!pids.contains(actionTargetProduct)) {
					IFixProduct product = new AbstractDesignerProduct() {
						@Override
						public String getId() {
							return actionTargetProduct;
						}
					};
					found = collectUpdateSites(context, updates, product);
					if (found) {
						pids.add(product.getId());
					}
				}
			}
		}
		// Jar names are de-duplicated across all products, in first-seen order.
		return updates;
	}

	/**
	 * Reads <base>/install/products/<id>.prop as UTF-8. It returns true after appending the jar
	 * names from the first line containing the update-sites property. A missing file leaves the
	 * result false without reading anything, and I/O errors are printed to standard error rather
	 * than propagated.
	 */
	private static boolean collectUpdateSites(IFixActionContext context, List<String> updates, IFixProduct iFixProduct)
			throws DesignerPlatformException {
		String line = "";
		boolean found = false;
		try {

			String propFileName = retreiveProductPropertyFile(context, iFixProduct);
			File propFile = new File(propFileName);
			if (propFile.exists()) {
				InputStream fis = new FileInputStream(propFileName);
				InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8"));
				BufferedReader br = new BufferedReader(inputStreamReader);

				// Collect update sites from the product prop file
				while ((line = br.readLine()) != null) {
					// Breaking here keeps the matching text in line for use after the streams are
					// closed.
					if (line.indexOf(DESIGNER_UPDATE_SITES_PROPERTY) > -1) {
						found = true;
						break;
					}
				}
				// Cleanup
				br.close();
				br = null;
				inputStreamReader.close();
				inputStreamReader = null;
				fis.close();
				fis = null;

				if (found) {
					extractPropertyUpdates(updates, line);
				} else {
					throw new DesignerPlatformException(
							"Error finding product properties file: The property file of the product '" + iFixProduct
									+ "' being updated could not be found under "
									+ getInstallProductsPath(context) + ". Make sure that the file exists or the product is installed correctly.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	/**
	 * Takes the text from '=' onward, splits it on commas, and keeps the last '/' segment of each
	 * entry with every '!' removed. split drops trailing empty strings, so
	 * "=jar:file:/r/a.jar!/,jar:file:/r/b.jar!/" yields a.jar and b.jar.
	 */
	private static void extractPropertyUpdates(List<String> updates, String line) {
		String propertyValue = line.substring(line.indexOf('='));
		String propertyUpdates[] = propertyValue.split(",");
		for (String update : propertyUpdates) {
			String updatePath[] = update.split("/");
			String jar = updatePath[updatePath.length - 1].replace("!", "");
			// A jar already listed, from an earlier entry or product, is not added again.
			if (!updates.contains(jar)) {
				updates.add(jar);
			}
		}
	}

	private static String retreiveProductPropertyFile(IFixActionContext context, IFixProduct product) {
		// For example, base /opt/i and id abc give /opt/i/install/products/abc.prop.
		String propFileName = getInstallProductsPath(context) + product.getId() + ".prop";
		return propFileName;
	}

	private static String getInstallProductsPath(IFixActionContext context) {
		return context.getTargetInstallation().
				getBaseDirectory().
				getAbsolutePath() + INSTALL_PRODUCTS_PATH;
	}

	private static boolean checkPathExists(String path) {
		File sourceLoc = new File(path);
		return sourceLoc.exists();
	}

	/**
	 * Deals with the different versions of designer. An enum is used to hold all
	 * the required information, that is: Designer and updates folder location, the
	 * profile name, the folder with the repository containing the platform
	 * updates, etc.
	 *
	 */
	public enum DesignerEnv {
		/**
		 * getCurrentEnv tests constants in this order and takes the first whose folder exists, so
		 * the macOS layout is checked before Designer/eclipse.
		 */
		VERSION_910_OSX("Designer", "/Designer/Eclipse.app/Contents/Eclipse", PROFILE_NAME_V4),
		VERSION_96("Designer", "/Designer/eclipse", PROFILE_NAME_V4),
		VERSION_95("eclipse", "/eclipse/v43_95", PROFILE_NAME_V4),
		VERSION_90("eclipse", "/eclipse/v36_90", PROFILE_NAME_V3),
		VERSION_82("eclipse", "/eclipse/v36", PROFILE_NAME_V3),
		VERSION_80("eclipse", "/eclipse/v34", PROFILE_NAME_V3);

		// folder within the platform installation
		private final String updatesFolder;
		// designer folder within the platform installation
		private final String designerFolder;
		// (generic) profile name
		private final String profileName;

		DesignerEnv(String updatesFolder, String designerFolder, String profileName) {
			this.updatesFolder = updatesFolder;
			this.designerFolder = designerFolder;
			this.profileName = profileName;
		}

		public String getUpdatesFolder() {
			return updatesFolder;
		}

		public String getDesignerFolder() {
			return designerFolder;
		}

		public String retreiveDesignerPath(String commonInstallDir) {
			return commonInstallDir + getDesignerFolder();
		}

		public String getProfileName() {
			return profileName;
		}

		/**
		 * For install dir /opt/i with VERSION_96, this gives
		 * /opt/i/Designer/eclipse/p2/org.eclipse.equinox.p2.engine/profileRegistry/epp.package.jee.profile
		 * before OSGiUtils.fixFileSeparators runs.
		 */
		public String getCommonProfile(String commonInstallDir) {
			String strProfileDir = addFileSeparator(retreiveDesignerPath(commonInstallDir))
					+ COMMON_PROFILE_DIR_PART1 + getProfileName() + COMMON_PROFILE_DIR_PART2;
			
			strProfileDir = OSGiUtils.fixFileSeparators(strProfileDir);
			return strProfileDir;
		}

		/**
		 * .zip is appended only when product does not already contain it. For example, /opt/i with
		 * VERSION_95 and product p gives /opt/i/eclipse/updates/p.zip.
		 */
		public String getCommonUpdates(String commonInstallDir, String product) {
			String strUpdatesDir = addFileSeparator(commonInstallDir)
					+ addFileSeparator(getUpdatesFolder()) + addFileSeparator(UPDATES_FOLDER) + product
					+ (product.indexOf(".zip") < 0 ? ".zip" : "");
			
			strUpdatesDir = OSGiUtils.fixFileSeparators(strUpdatesDir);
			return strUpdatesDir;
		}

		public String retrieveRepositoryPath(String commonInstallDir) {
			return addFileSeparator(commonInstallDir) + getDesignerFolder();
		}

		public static DesignerEnv getCurrentEnv(String commonInstallDir) throws DesignerPlatformException {
			for (DesignerEnv designer : DesignerEnv.values()) {
				if (DesignerFixUtils.checkPathExists(addFileSeparator(commonInstallDir) + designer.getDesignerFolder())) {
					return designer;
				}
			}
			// Thrown when none of the six layouts exists under the install directory.
			throw new DesignerPlatformException("Error locating Eclipse folder: folder not found. Make sure that Eclipse is installed correctly");
		}

		/**
		 * Returns the folder with the repository within the designer installation.
		 */
		public static String getRepository() {
			return "repo";
		}
	}

	/**
	 * If the first run exits with 23, 24 or 13, the method appends -clean to the caller's builder
	 * and runs it once more, returning the second exit code. The builder stays changed after the
	 * call.
	 */
	public static int executeCommand(StringBuilder command, IFixActionContext context, File dir) {
		int result = execute(command, context);
		if (result == DesignerFixUtils.EXIT_RESTART || result == DesignerFixUtils.EXIT_RELAUNCH
				|| result == DesignerFixUtils.PROFILE_OUT_OF_SYNC) {
			// Restart/relaunch requested or profile out of sync: run once more with -clean
			command.append(" -clean ");
			result = execute(command, context);
		}

		return result;
	}

	/**
	 * Returns -1 if the process could not be started; otherwise it returns the exit code that
	 * ProcessOutputConsumer reports after waitFor. A nonzero code logs the command, stdout and
	 * stderr as errors, and a zero code is handled in the finally block.
	 */
	private static int execute(StringBuilder command, IFixActionContext context) {
		int result = -1;
		ProcessOutputConsumer consumer = null;
		Process process = null;

		Runtime runtime = Runtime.getRuntime();

		try {
			// Runtime.exec(String) splits the string on whitespace into the program and its
			// arguments.
			process = runtime.exec(command.toString());
			consumer = new ProcessOutputConsumer(process, true, context.getLogger());
			consumer.waitFor();
			result = consumer.getExitCode();
			if (result != 0) {
				printError(DesignerFixUtils.class,
						"The result from execution of '" + command.toString() + "' is different than zero - " + result, context);
				printError(DesignerFixUtils.class, "The output from execution of '" + command.toString()
						+ "' is " + consumer.getOutputData(), context);
				printError(DesignerFixUtils.class,
						"The error from execution of '" + command.toString() + "' is " + consumer.getErrorData(), context);
			} 		
		} catch (IOException ioe) {
			printError(DesignerFixUtils.class, "Execution of '" + command.toString() + "' failed with exception " + ioe.getMessage(), context);
		} finally {
			// On success, blueprint activation messages on stderr are logged as info and
			// stderr of the reconciler application is not logged at all
			if (process != null && consumer != null) {
				// After a zero exit, stdout is logged as info. Non-empty stderr is logged as info
				// when it is blueprint activation output, skipped for reconciler runs, and logged
				// as error otherwise.
				if (result == 0) {
					String errorData = consumer.getErrorData();
					if (null != errorData && !errorData.isEmpty()) {
						boolean isBluePrintInfo = errorData.contains(BLUEPRINT_CHAIN_ACTIVATOR) &&
								errorData.contains(COM_WEBMETHODS_SC_LOGGER);
						
						boolean isReconcilerApp = command.toString().contains(RECONCILER_APPLICATION);
						
						if (isBluePrintInfo) {
							printInfo(DesignerFixUtils.class, errorData, context);
						} else if (!isReconcilerApp) {
							printError(DesignerFixUtils.class, errorData, context);
						}
					}
					
					String outputData = consumer.getOutputData();
					if(null != outputData && !outputData.isEmpty()) {
						printInfo(DesignerFixUtils.class, consumer.getOutputData(), context);
					}
				}
			}
        }
		return result;
	}

	/**
	 * Each message is prefixed with the context's target product id and "> ", e.g. "abc> text".
	 */
	public static void printError(Class<?> classArg, String message, IFixActionContext context) {
		context.getLogger().error(context.getTargetProduct().getId() + "> " + message);
	}

	public static void printInfo(Class<?> classArg, String message, IFixActionContext context) {
		context.getLogger().info(context.getTargetProduct().getId() + "> " + message);
	}

	/**
	 * Looks for the Equinox launcher jar in ../resources/agent/plugins relative to the Designer
	 * folder. If that directory is absent, it uses the Designer folder's own plugins directory.
	 */
	public static String getDesignerLauncher(IFixActionContext context) throws DesignerPlatformException {
		String strDesignerProfileDir = getDesignerProfileDir(context);
		File dirDesignerProfileDir = new File(strDesignerProfileDir);
		File dir = new File(dirDesignerProfileDir, "../resources/agent/plugins");
		if (!dir.exists())
			dir = new File(dirDesignerProfileDir, "plugins");

		String launcher = OSGiUtils.findEquinoxLauncherJar(dir);
		return launcher;
	}

	/**
	 * Throws DesignerPlatformException when no DesignerEnv folder exists under the installation
	 * base directory.
	 */
	public static String getDesignerProfileDir(IFixActionContext context) throws DesignerPlatformException {
		String commonInstallDir = context.getTargetInstallation().
				getBaseDirectory().getAbsolutePath();
		DesignerEnv currentEnv = DesignerEnv.getCurrentEnv(commonInstallDir);
		String strDesignerProfileDir = currentEnv.retreiveDesignerPath(commonInstallDir);
		return strDesignerProfileDir;
	}

	/**
	 * Throws the exception if the fix version is the given target version or later,
	 * as such fixes do not support the instructions of the action.
	 * 
	 * @param action The action the version should match
	 * @param targetMajorVersion The major number to compare current with
	 * @param targetMinorVersion The minor number to compare current with
	 * @param context the action context
	 * @param response the corresponding response
	 * @throws DesignerPlatformException
	 */
	public static void checkFixVersion(IFixAction action, int targetMajorVersion, int targetMinorVersion, 
			IFixActionContext context, IFixActionResponse response) throws DesignerPlatformException {
		String fixVersion = context.getFixVersion();
		// A missing or empty fix version skips the check.
		if (fixVersion == null || fixVersion.isEmpty()) 
			return;
		
		StringTokenizer st = new StringTokenizer(fixVersion, ".");
		
		// -1 stays when a part is absent, so a version like "10." has minor -1, which is below any
		// target minor of zero or more.
		int currentMajorVersion = -1; 
		int currentMinorVersion = -1;
		
		if (st.hasMoreTokens()) {
			// Integer.parseInt throws NumberFormatException on a non-numeric part such as "10a".
			currentMajorVersion = Integer.parseInt(st.nextToken());
		}
		if (st.hasMoreTokens()) {
			currentMinorVersion = Integer.parseInt(st.nextToken());
		}
		
		int indexOfDot = fixVersion.indexOf(".");
		
		// The first part must be followed by a dot. For target 10.3, fix 10.5 is rejected (same
		// major, 5 >= 3), 9.9 passes, and "10" with no dot always passes.
		if (indexOfDot > 0 &&  (currentMajorVersion > targetMajorVersion || (currentMajorVersion == targetMajorVersion && currentMinorVersion >=  targetMinorVersion ))) {
			// The doubled single quotes print literal quotes around the action name, and
			// MessageFormat formats the int arguments with locale grouping.
			String message =  MessageFormat.format("Internal error for fix {0}: Designer fix (version {1}.{2} or later) does not support the ''{3}'' instructions.",context.getFixId(), targetMajorVersion, targetMinorVersion,  action.getName() );
			
			DesignerPlatformException e = new DesignerPlatformException(new Exception(message));
			// The response gets an ERROR status, with the fix id as plug-in id, and the message is
			// logged before the exception is thrown.
			response.setStatus(new Status(IStatus.ERROR, context.getFixId(),e.getMessage(),e) );
			context.getLogger().error(message);
			throw e;
		}
	}
}
