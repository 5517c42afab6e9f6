package com.zallador.fixinstall.core.inventory;

/**
 * This interface holds all constants that are used for
 * reading/parsing/writing inventory file profile.
 */
public interface IInventoryFileConstants {

	//Fix constants
	public static final String FIX_ID = "id";
	/**
	 * Product id whose version is taken as the release version, both for the generated file name
	 * and for licenseVersion on load.
	 */
	public static final String LICENSE = "license";
	
	
	/**
	 * The keys below, PLATFORM_JSON and UPDATE_MANAGER_VERSION, are written under the envVariables
	 * object and must match what InventoryFile reads back, so renaming one breaks loading of files
	 * already generated.
	 */
	public static final String PLATFORM_GROUP = "platformGroup";
	public static final String PLATFORM_JSON = "platform";
	public static final String UPDATE_MANAGER_VERSION = "UpdateManagerVersion";
	/**
	 * Written by the generator but never read on load, so changing it does not affect parsing.
	 */
	public static final String HOST_NAME = "Hostname";					  //MachineName
	
	//Installed Product name related
	public static final String DISPLAY_NAME = "displayName";
	public static final String VERSION = "version";
	public static final String PRODUCT_ID = "productId";

	//Inventory file JSON
	public static final String ENV_VARIABLES = "envVariables";
	public static final String INSTALLED_PRODUCTS = "installedProducts";
	public static final String INSTALLED_SUPPORT_PATCHES = "installedSupportPatches";
	public static final String INSTALLED_FIXES = "installedFixes";
	public static final String INVENTORY_OPTION = "C";
	
	/**
	 * Folder created under the SUM home directory to hold generated inventory files.
	 */
	public static final String INVENTORY_FILE_FOLDER = "inventory";

}
