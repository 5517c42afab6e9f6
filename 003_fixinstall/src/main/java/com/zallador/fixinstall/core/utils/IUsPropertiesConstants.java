/*
 * Property keys and name prefixes shared across the fix-install code. Several of them appear again
 * as string literals in FixUnitUtil, so a change here has to be mirrored there.
 */
package com.zallador.fixinstall.core.utils;

public interface IUsPropertiesConstants {

    /**
     * Read by FixUnitUtil.getCustomDiagnoserKey.
     */
    String CD_KEY = "com.zallador.wm.customdiagnoser.key";
    String TARGET_PRODUCT = "com.zallador.wm.fix.targetProduct";
    String TARGET_PRODUCT_NAME = "com.zallador.wm.fix.targetProductName";
    String TARGET_PRODUCT_COUNT = "com.zallador.wm.fix.targetProductsCnt";
    String TARGET_PRODUCT_VERSION = "com.zallador.wm.fix.targetProductVersion";
    String DISPLAY_NAME = "com.zallador.wm.fix.displayName";

    String ADMIN_RIGHTS = "com.zallador.wm.fix.windowsAdminRights";
    
    String DISPLAY_GROUP_NAME = "com.zallador.wm.fix.displayGroupName";
    String TARGET_PLATFORM = "com.zallador.wm.fix.targetPlatform";
    String AFFECTED_PRODUCTS = "com.zallador.wm.fix.affectedProducts";
    String RELEASE_DATE = "com.zallador.wm.fix.releaseDate";
    String PRECEDES_ALL = "com.zallador.wm.fix.precedesAll";
    
    /**
     * Same string as the literal in FixUnitUtil.getEmpowerFixID.
     */
    String EMPOWER_FIX_ID = "com.zallador.fix.empowerFixId";
    
    
    String REMOVED_BACKUP = "removeBackup";
    
    /**
     * Added by FixUnitUtil.splitTargetProductsRequired to product names that lack it.
     */
    String  WM_PRODUCT_PREFIX = "wMProduct.";
    /**
     * Same string as the literal in FixUnitUtil.addFixPrefix.
     */
    String  WM_FIX_PREFIX = "wMFix.";
    String  INSTALL_TIMESTAMP = "installTimestamp";
    String REQUIRE_SUM_BUILD = "com.zallador.wm.fix.requireSUMBuild";
    String EOM_PHASE = "com.zallador.wm.fix.emPhase";
    String FIX_TYPE = "com.zallador.wm.type.fix";
    String EM_TYPE = "com.zallador.wm.type.emfix";
    String CD_TYPE = "com.zallador.wm.type.customdiagnoser";
	String SUM_FEATURE = "com.zallador.fixinstall.feature.feature.group";
	String SUM_FEATURE_PATCH = "com.zallador.fixinstall.feature.patch.feature.group";
	/**
	 * Same string as the literal read by FixUnitUtil.isNotUninstallable.
	 */
	String NOT_UNINSTALLABLE = "com.zallador.wm.fix.notUninstallable";
	String UNINSTALLABLE = "com.zallador.wm.fix.uninstallable";

	String WM_FIX = "com.zallador.wm.fix";

	/**
	 * Derived from WM_FIX, so changing WM_FIX changes all six super-fix and sub-fix keys.
	 */
	String SUPER_FIX = WM_FIX+".superFix";
	String SUPER_FIX_NAME = WM_FIX+".superFixName";
	String SUPER_FIX_VERSION = WM_FIX+".superFixVersion";

	String SUB_FIX = WM_FIX+".subFix";
	/**
	 * Same strings as the literals read by FixUnitUtil.getSubFixIU.
	 */
	String SUB_FIX_NAME = WM_FIX+".subFixName";
	String SUB_FIX_VERSION = WM_FIX+".subFixVersion";

	String MANUAL_PHASES = "com.zallador.wm.fix.manualPhases";
}
