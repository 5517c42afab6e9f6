package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IUserInput;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class to hold application command line arguments.
 * 
 */
public class AppArgs {
	
	/**
	 * Action names accepted on the command line (ie. to identify the menu option/actions)
	 */
	public static final String VIEW_INSTALLED_FIXES = "View installed fixes";
	/**
	 * Camel-case alias accepted for -action on the command line; consume rewrites it to
	 * VIEW_INSTALLED_FIXES.
	 */
	private static final String VIEW_INSTALLED_FIXES_CAMEL_CASE = "viewInstalledFixes";
	public static final String VIEW_AVAILABLE_FIXES_FAKE_MENU = "View available fixes";
	public static final String VIEW_AVAILABLE_FIXES_CAMEL_CASE_FAKE_MENU = "viewAvailableFixes";
	public static final String VIEW_IMAGE_FIXES_FAKE_MENU = "View image fixes";
	public static final String VIEW_IMAGE_FIXES_CAMEL_CASE_FAKE_MENU = "viewImageFixes";
	public static final String INSTALL_FROM_CACHE = "installFromCache";
	public static final String INSTALL_FIXES_FROM_CACHE = "Install fixes from cache";
	public static final String INSTALL_FIXES_FROM_EMPOWER_MENU = "Install fixes from Empower";

	public static final String CREATE_FIX_IMAGE_MENU = Messages.App_Actionname_Create_Image;
	public static final String CREATE_SP_IMAGE_MENU = Messages.New_App_Actionname_Create_Or_Add_To_Support_Patch_Image;
	public static final String INSTALL_FIX_IMAGE_MENU = Messages.App_Actionname_Install_Image;
	public static final String INSTALL_SP_IMAGE_MENU = Messages.New_App_Actionname_Install_Support_Patch_From_Image;


	/**
	 * Same text as the "osgiP2PatchVerify" common argument name registered in the constructor.
	 */
	public final static String OSGI_P2_VERIFY = "osgiP2PatchVerify";

	String[] inArgs = null; /* command line arguments */
	Map<String, String> args = new HashMap<>(); /* All Command Line Arguments */
	Map<String, String> userInputargs = new HashMap<>(); /* UserInput Specific Args */
	Map<String, String> productInputargs = new HashMap<>(); /* Product Input related Args */
	Collection<String> commonArgNames = new ArrayList<>();
	Collection<String> userInputArgNames = new ArrayList<>();
	Collection<String> prodInputArgNames = new ArrayList<>();

	/**
	 * Only these -action values are candidates for rewriting in consume; any other value is stored
	 * unchanged.
	 */
	private List<String> validActionParams = Arrays.asList(new String[] { VIEW_INSTALLED_FIXES, VIEW_INSTALLED_FIXES_CAMEL_CASE, 
		INSTALL_FROM_CACHE, INSTALL_FIXES_FROM_EMPOWER_MENU, VIEW_AVAILABLE_FIXES_FAKE_MENU, VIEW_AVAILABLE_FIXES_CAMEL_CASE_FAKE_MENU, 
		VIEW_IMAGE_FIXES_FAKE_MENU, VIEW_IMAGE_FIXES_CAMEL_CASE_FAKE_MENU });
	
	/**
	 * Reads the command line and initializes the AppArgs
	 * 
	 * @param strInArgs: Command line arguments
	 * @throws Exception
	 */
	public AppArgs(String[] strInArgs) throws Exception {
		// Clone so later changes to the caller's array do not affect argument lookup in consume.
		this.inArgs = strInArgs.clone();

		//Common Arguments used by all command-line and GUI products.
		commonArgNames.add("server");
		commonArgNames.add("readScript");
		commonArgNames.add("showAll");
		commonArgNames.add("build");
		commonArgNames.add("showEOM");
		commonArgNames.add("overInstall");
		commonArgNames.add("diagnosis");
		commonArgNames.add("internal");
		commonArgNames.add("crossMachine");
		commonArgNames.add("useSSL");
		commonArgNames.add("skipJVMCheck");
		commonArgNames.add("skipMwsInit");
		commonArgNames.add("checksumEnabled");
		commonArgNames.add("dumpAll");
		commonArgNames.add("selfUpdate");
		commonArgNames.add("empowerUser");
		commonArgNames.add("empowerPass");
		commonArgNames.add("forceOSGiUninstall");
		commonArgNames.add("clearCache");
		commonArgNames.add("clearProfileMetadata");
		commonArgNames.add("createImage");
		commonArgNames.add("spKey");
		commonArgNames.add("installFromImage");
		commonArgNames.add("fixBackupCleanup");
		commonArgNames.add("osgiActionsP2Debug");
		commonArgNames.add("osgiP2PatchVerify");
		commonArgNames.add("specialHandleForPatchesInternalUseOnly");
		commonArgNames.add("imagePlatform");
		commonArgNames.add("propertiesFile");
		commonArgNames.add("disableProductsStartup"); // This is for turning off products startup
		commonArgNames.add("windowWidth");
		commonArgNames.add("windowHeight");
		commonArgNames.add("windowPositionX");
		commonArgNames.add("windowPositionY");

		/** User Input argument names */
		Field[] fields = IUserInput.class.getDeclaredFields();

		// Each public static field of IUserInput is read as a String argument name; a non-String
		// field would throw ClassCastException from this constructor.
		for (Field field : fields) {
			int modifier = field.getModifiers();
			if (Modifier.isStatic(modifier) && Modifier.isPublic(modifier)) {
				userInputArgNames.add((String) field.get(null));
			}
		}

		/** Product Input argument names */
		fields = IProductInput.class.getDeclaredFields();

		// Same reflection scan for IProductInput; names found both here and in IUserInput are
		// treated as user input, since consume checks that list first.
		for (Field field : fields) {
			int modifier = field.getModifiers();
			if (Modifier.isStatic(modifier) && Modifier.isPublic(modifier)) {
				prodInputArgNames.add((String) field.get(null));
			}
		}
	}

	/**
	 * Return the value set for argument name
	 * 
	 * @param argName name of the argument
	 * @return Argument Value
	 */
	public String getArgValue(String argName) {
		return args.get(argName);
	}

	/**
	 * sets the argument <code>arg</code> with value <code>value</code>.
	 * 
	 * @param argName Argument Name
	 * @param argValue Argument Value
	 */
	public void setArgValue(String argName, String argValue) {

		// The remove is redundant with put, which already replaces an existing value.
		if (args.containsKey(argName)) {
			args.remove(argName);
		}

		args.put(argName, argValue);
	}

	/**
	 * @return a Map of All the Command Line Arguments 
	 */
	public Map<String, String> getAllArgs() {
		// Returns the live map, so callers' changes affect this instance.
		return args;
	}

	/**
	 * @return a Map of All the UserInput Specific Arguments
	 */
	public Map<String, String> getAllUserInputArgs() {
		return userInputargs;
	}

	/**
	 * @return a Map of All the Product Input Specific Arguments
	 */
	public Map<String, String> getAllProdInputArgs() {
		return productInputargs;
	}

	/**
	 * Add a Common Command Line Argument
	 * 
	 * @param argName Argument Name
	 * @param argVal Argument Value
	 */
	public void addCommonArg(String argName, String argVal) {
		args.put(argName, argVal);
	}

	/**
	 * Add a User Input specific Command Line Argument
	 * 
	 * @param argName Argument Name
	 * @param argVal Argument Value
	 */
	public void addUserInputArg(String argName, String argVal) {
		userInputargs.put(argName, argVal);
		// User and product input arguments are also stored in args so getArgValue finds every
		// argument by name.
		args.put(argName, argVal);
	}

	/**
	 * Add a Product Input specific Command Line Argument
	 * 
	 * @param argName Argument Name
	 * @param argVal Argument Value
	 */
	public void addProdInputArg(String argName, String argVal) {
		productInputargs.put(argName, argVal);
		args.put(argName, argVal);
	}

	/**
	 * Consumes a command line argument and associate the argument to its respective type
	 * 
	 * @param name (Name of the command line argument)
	 * @param i (Position of argument in the command line)
	 * @param appContext
	 * @return Status of the request
	 */
	public IStatus consume(String name, int i, AppContext appContext) {

		// i points at the argument name; the value is the next element, e.g. for
		// {"-server","h:80"} and i=0 the value is inArgs[1].
		i++;

		// A trailing name with no value is reported as an error status instead of indexing past
		// the array.
		if (i >= inArgs.length) {
			Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "No value specified for arg "
				+ name);
			CoreUtil.markDetailedError(status, 50);
			return status;
		}

		// A name without a leading '-' throws, unlike the other errors, which return a status; an
		// empty name passes this check and fails at substring(1).
		if ((name.length() > 0) && (name.charAt(0) != '-')) {
			String msg = "Invalid argument syntax " + name + "\nStart an arugment with (-)";
			IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", msg);
			CoreUtil.markDetailedError(status, 50);
			throw new RuntimeException(msg);
		}

		String argName = name.substring(1);
		String argValue = inArgs[i];

		if (this.commonArgNames.contains(argName)) {
			addCommonArg(argName, argValue);
		} else if (this.userInputArgNames.contains(argName)) {
			// -action key can be "View installed fixes", "View available fixes", "View image fixes"/"viewImageFixes" and "viewInstalledFixes".
			// in case of "View image fixes", "viewImageFixes" should be treated as action "Install fixes from Image".
			// in case of "viewInstalledFixes", action needs to set as "View installed fixes".
			// in case of "viewAvailableFixes", action needs to set as "View available fixes".
			// in case of "installFromCache", action needs to set as "Install fixes from cache".

			if (argName.equals("action") && this.validActionParams.contains(argValue)) {
				// Rewriting of action aliases happens only for the command-line app type; other
				// app types store the raw value.
				if (appContext.getAppType().equals("app_cmdline")) {

					switch (argValue) {
						case VIEW_IMAGE_FIXES_CAMEL_CASE_FAKE_MENU:
						case VIEW_IMAGE_FIXES_FAKE_MENU:
							argValue = Messages.App_Actionname_Install_Image;
							// Image-fix viewing runs as Install from Image, with installed fixes
							// left out of the tree.
							appContext.setIgnoreInstalledInTree(true);
							break;
						case INSTALL_FROM_CACHE:
							argValue = INSTALL_FIXES_FROM_CACHE;
							break;
						case VIEW_INSTALLED_FIXES_CAMEL_CASE:
							argValue = VIEW_INSTALLED_FIXES;
							break;
						case VIEW_AVAILABLE_FIXES_CAMEL_CASE_FAKE_MENU:
							argValue = VIEW_AVAILABLE_FIXES_FAKE_MENU;
							break;
						default: // If valid action argument is not any of above, simply add user input arg
							break;
					}
				}
				addUserInputArg(argName, argValue);
			} else {
				addUserInputArg(argName, argValue);
			}
		} else if (this.prodInputArgNames.contains(argName)) {
			addProdInputArg(argName, argValue);
		} else {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Invalid argument " + argName);
		}

		//-- the following actions requires some additional work

		//If an image is being created, set the user input argument for the action
		if (argName.equals("createImage")) {
			// Any -createImage value sets the action to image creation, overwriting an earlier
			// -action.
			addUserInputArg("action", CREATE_FIX_IMAGE_MENU);
		}

		//If support patch key provided set both diagnoserKey and installSP
		if (null != args.get("spKey")) {
			addUserInputArg("diagnoserKey", args.get("spKey"));
			addUserInputArg("installSP", "Y");
		}

		//If install from image - then set the user input argument for the action
		if (argName.equals("installFromImage")) {
			addUserInputArg("action", INSTALL_FIX_IMAGE_MENU);
		}

		// Check server name e.g. "abc:8585": extract the server name
		// and reject it if it contains an underscore
		if ((null != args.get("server"))) {
			// Server must be host:port with a non-empty host; "abc:8585" gives host "abc", while
			// ":8585" or "abc" is rejected.
			int index = args.get("server").indexOf(':');
			if (index > 0) {
				String sName = (args.get("server")).substring(0, index);

				// Only the host part is checked for underscores; the port part is not validated.
				if (sName.contains("_")) { // if the servername contains "_"
					StringBuilder buffer = new StringBuilder(47);
					buffer.append("Invalid server argument.")
							.append("SUM doesn't recognize server with underscore character.")
							.append("If you are connecting to aquarius server, please replace the ")
							.append("underscore character with hyphen and try again.");
					IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", buffer.toString());
					CoreUtil.markDetailedError(status, 50);
					return status;
				}
			} else {
				Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Invalid server argument ");
				CoreUtil.markDetailedError(status, 50);
				return status;
			}
		}

		return Status.OK_STATUS;
	}
}
