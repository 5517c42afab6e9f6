package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.EnumSet;

/**
 * This enum defines the set of actions supported by the App.
 *
 */
public enum AppAction {
	
	//Specify in the order of actions to be shown on console
	INSTALL_ONLINE(Messages.App_Actionname_Install_Empower, true, Messages.App_Action_Group_FixManagment, ProvisionAction.INSTALL),
	/**
	 * Enum order is the order getAllActionNames returns names in, so reordering constants changes
	 * the console menu order.
	 */
	INSTALL_IMAGE(Messages.App_Actionname_Install_Image, true, Messages.App_Action_Group_FixManagment, ProvisionAction.INSTALL),
	INSTALL_SCRIPT(Messages.App_Actionname_Install_Script, false, Messages.App_Action_Group_FixManagment, ProvisionAction.INSTALL),
	CREATE_IMAGE(Messages.App_Actionname_Create_Image, true, Messages.App_Action_Group_FixManagment, ProvisionAction.IMAGE),
	CREATE_SCRIPT(Messages.App_Actionname_Create_Script, false, Messages.App_Action_Group_FixManagment, ProvisionAction.CREATE_SCRIPT),
	VIEW_INSTALLED(Messages.App_Actionname_Viewfixes, true, Messages.App_Action_Group_FixManagment, ProvisionAction.VIEW),
	UNINSTALL(Messages.App_Actionname_Uninstall, true, Messages.App_Action_Group_FixManagment, ProvisionAction.UNINSTALL),
	/**
	 * CACHE_INSTALL maps to ProvisionAction.INSTALL; getProvisionAction callers see
	 * it as an install.
	 */
	CACHE_INSTALL(Messages.App_Actionname_CacheInstall, true, Messages.App_Action_Group_FixManagment, ProvisionAction.INSTALL),
	VIEW_AVAILABLE_FIXES(Messages.App_Actionname_ViewAvailFixes, true, Messages.App_Action_Group_FixManagment, ProvisionAction.INVALID),
	CREATE_INVENTORY(Messages.App_Actionname_Create_Inventory, true, Messages.App_Action_Group_FixManagment, ProvisionAction.VIEW),
	DELETE_BACKUP(Messages.App_Actionname_Delete_Backup, true, Messages.App_Action_Group_FixManagment, ProvisionAction.VIEW),
	CLEAN_METADATA(Messages.App_Actionname_Clean_metadata, false, Messages.App_Action_Group_FixManagment, ProvisionAction.VIEW),
	UTILITY_PASSWORD_ENCRYPTION(Messages.App_Actionname_Utility_For_Password_Encryption, true, Messages.App_Action_Group_FixManagment,
		ProvisionAction.INVALID),
	REVERT(Messages.App_Actionname_Revert, true, Messages.App_Action_Group_FixManagment, ProvisionAction.REVERT);

	/**
	 * Static logger is passed to Settings.isInOnlineMode when REVERT decides its online mode.
	 */
	private static final IFixLogger logger = LoggerFactory.getLogger(AppAction.class);
	String actionName; // Name of the Action 
	boolean enabled; // Indicates if action is enabled or disabled
	String group; // Name of the group the action belongs to
	ProvisionAction provisionAction; // Indicates the Provisioning Action for the action 

	/*
	 * Private constructor that initializes the action
	 */
	private AppAction(String name, boolean en, String gr, ProvisionAction act) {
		actionName = name;
		enabled = en;
		group = gr;
		provisionAction = act;
	}

	/**
	 * @return Returns the name of the action
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * @return Returns TRUE if enabled else FALSE
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return Returns the provisioning action for the FixInstaller action 
	 */
	public ProvisionAction getProvisionAction() {
		return provisionAction;
	}

	/*
	 ***************************************************************************
	 * GLOBAL STATIC FUNCTIONS
	 ***************************************************************************
	 */

	/**
	 * Returns ALL of the action names for the installer, 
	 * optionally filtered by a group name
	 * 
	 * @param groupName
	 *            Name of the group to filter actions (can be null)
	 * @return Array of Strings containing the names of all the supported actions.
	 */
	public static String[] getAllActionNames(AppContext appContext, String groupName) {

		// EnumSet iterates in declaration order, so both passes below visit actions in the same
		// sequence and the array lines up with the menu order.
		EnumSet<AppAction> set = EnumSet.allOf(AppAction.class);
		int count = 0;

		for (AppAction objAppAction : set) {

			// A null groupName accepts every action; otherwise group must equal it exactly, and a
			// non-null group on every constant keeps equals from failing.
			if ((groupName == null) || objAppAction.group.equals(groupName)) {

				// Hidden or disabled actions are skipped here and must be skipped identically in
				// the second pass, or the array size from this count will not match the filled
				// entries.
				if ((objAppAction == UTILITY_PASSWORD_ENCRYPTION) // Hide Encryption Utility Option in GUI App type
					&& appContext.getAppType().equals("app_gui")) {
					continue;
				} else if ((objAppAction == VIEW_AVAILABLE_FIXES) // Hide View Available fixes Option in CMD Line App type
					&& appContext.getAppType().equals("app_cmdline")) {
					continue;
				} else if (!objAppAction.isEnabled()) {
					continue;
				}
				// With all 14 constants in one group, three disabled, one hidden per app type,
				// this reaches 10.
				count++;
			}
		}

		// The array is sized from the first pass; if the two filters drift apart, the second pass
		// either overruns it or leaves trailing nulls.
		String[] arrayStrings = new String[count];
		int cnt = 0;

		for (AppAction objAppAction : set) {
			if ((groupName == null) || objAppAction.group.equals(groupName)) {

				if ((objAppAction == UTILITY_PASSWORD_ENCRYPTION) // Hide Encryption Utility Option in GUI App type
					&& appContext.getAppType().equals("app_gui")) {
					continue;
				} else if ((objAppAction == VIEW_AVAILABLE_FIXES) // Hide View Available fixes Option in CMD Line App type
					&& appContext.getAppType().equals("app_cmdline")) {
					continue;
				} else if (!objAppAction.isEnabled()) {
					continue;
				}
				arrayStrings[cnt] = objAppAction.getActionName();
				cnt++;
			}

		}

		return arrayStrings;
	}

	/**
	 * @return all the action names
	 */
	public static String[] getAllActionNames(AppContext appContext) {
		return getAllActionNames(appContext, null);
	}

	/**
	 * @return all the group of action names
	 */
	public static String[] getActionGroups() {
		// Every action shares App_Action_Group_FixManagment, so this single entry covers all
		// groups.
		String[] arrayStrings = new String[1];
		arrayStrings[0] = Messages.App_Action_Group_FixManagment;
		return arrayStrings;
	}

	/**
	 * @param action: Action for which ONLINE mode check needs to be performed
	 * @return Returns TRUE if the action is an ONLINE action 
	 */
	public static boolean isOnlineAction(final AppAction action) {
		boolean isOnlineAction = false;

		// A null action throws NullPointerException on the switch.
		switch (action) {
			case INSTALL_ONLINE:
			case VIEW_AVAILABLE_FIXES:
			case CREATE_IMAGE:
			case CREATE_SCRIPT:
				isOnlineAction = true;
				break;

			case CACHE_INSTALL:
			case INSTALL_IMAGE:
			case CLEAN_METADATA:
			case CREATE_INVENTORY:
			case UNINSTALL:
			case VIEW_INSTALLED:
			case UTILITY_PASSWORD_ENCRYPTION:
				isOnlineAction = false;
				break;

			case REVERT:
				// REVERT alone has no fixed answer; it depends on the current settings.
				isOnlineAction = Settings.isInOnlineMode(logger, action);
				break;

			// Actions not listed, such as DELETE_BACKUP, count as online by default.
			default:
				isOnlineAction = true;
				break;
		}

		return isOnlineAction;
	}
}
