/*
 * Holds the user-visible text and a few fixed strings for the fix installer. The public static
 * final constants are plain literals. Every public static non-final String is filled once, when
 * the class is initialised, by Eclipse NLS from a properties bundle whose keys match the field
 * names. The static block chooses that bundle and switches to a suffixed variant when the wlCode
 * system property is set, so the choice is fixed once the class has loaded.
 */
package com.zallador.fixinstall.core.resources;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    /**
     * NLS assigns only non-final fields, so these constants keep their literal values even if the
     * bundle has a key of the same name. This text equals the progress line FixActionWrapper
     * builds when the reported progress is 100.
     */
    public static final String COMPLETED_MSG = "Completed : 100% of 100%";

    /**
     * Starts with a space, so appending it to a name gives "Name (Already Installed)"; REINSTALL
     * below has no leading space.
     */
    public static final String ALREADY_INSTALLED = " (Already Installed)";

    /**
     * An identifier string rather than display text; the NON-NLS marker keeps externalisation
     * tooling from flagging it.
     */
    public static final String REMOVE_BACKUP = "removeBackup"; //$NON-NLS-1$

    public static final String SUM_INFO_ADDING_TO_PLAN_IU = "SUM_INFO>Adding to plan IU:"; //$NON-NLS-1$ 
    
    /**
     * Ends in a dot, so joining it with a name X gives wMProduct.X.
     */
    public static final String WM_PRODUCT_PREFIX = "wMProduct."; //$NON-NLS-1$
    	
	/**
	 * Property-name strings, not display text; unlike the lines above they lack NON-NLS markers,
	 * which only changes tooling warnings.
	 */
	public static final String PROFILE_PROP_OSGI_TARGETPROFILES	= "targetProfiles";
	public static final String PROFILE_PROP_OSGI_PATCHEDPROFILES 	= "patchedProfiles";
	public static final String PROFILE_PROP_OSGI_MATCHEXPRESSIONS 	= "matchExpressions";
	public static final String PROFILE_PROP_OSGI_FEATUREPATCHES		= "featurePatches";
	public static final String INSTALL_TIMESTAMP					= "installTimestamp";
	public static final String REINSTALL							= "(Reinstall)";
   
    /**
     * From here on, NLS sets each field from the bundle key with the identical name. Renaming a
     * field therefore needs the same change to the key in the base bundle and in every
     * wlCode-suffixed bundle, and a field with no matching key gets no bundle text.
     */
    public static String AbstractFixApplication_0_wl;

    // App Error Messages for Tab
    public static String App_Installdir_Empty;

    public static String App_Installdir_Notexist;

    public static String App_Installdir_Invalid_wl;

    public static String App_Installdir_Error;

    public static String App_Imagefile_Empty;

    public static String App_Use_SUMLauncher;

    public static String App_Imagefile_Dirnotexist;

    public static String App_Imagefile_Notexist;

    public static String App_Imagefile_Invalid;

    public static String App_Imagefile_Error;

    public static String App_Scriptfile_Empty;

    public static String App_Scriptfile_Dirnotexist;

    public static String App_Scriptfile_Error;

    public static String App_Action_Empty;

    public static String App_Action_Invalid;

    public static String App_Action_Error;

    public static String App_Scriptconfirm_Invalid;

    public static String App_Scriptconfirm_Error;

    public static String App_Empower_Authfailed;

    public static String App_Scriptconfirm_Empty;

    public static String App_Diagfile_Empty;

    public static String App_Diagfile_Dirnotexist;

    /**
     * Keys are case-sensitive, so this field and App_Diagfile_exist need bundle keys with these
     * exact lowercase spellings.
     */
    public static String App_Diagfile_notexist;

    public static String App_Diagfile_exist;

    /**
     * The _wl suffix is part of the key like any other character; the bundle entry must use the
     * full name.
     */
    public static String App_Diagfile_Invalid_wl;

    public static String App_Diagfile_Error;

    public static String App_DiagnoserKey_Empty;

    public static String App_DiagnoserKey_Invalid;

    public static String App_Cannot_Install_Fix_Before_Uninstalling_CD;

    public static String App_DependantFixes_OtherInstallation;

    // Core Messages
    public static String Core_LatestSUM_Required;

    public static String Core_FixNodes_NoSelection;

    public static String Core_Install_Shutdown_Prompt;

    public static String Core_UnInstall_Shutdown_Prompt;

    public static String Core_FixNodes_Selected_Installed;

    public static String Core_FixNodes_All_Installed;

    public static String Core_FixNodes_All_Uninstalled;

    public static String Core_DiagnoserNodes_All_Installed;

    public static String Core_DiagnoserNodes_Selected_Installed;

    public static String Core_DiagnoserNode_NoSelection;

    public static String Core_DiagnoserNodes_All_Selected_Image;

    public static String Core_DiagnoserNodes_NoSelection;

    public static String Core_Install_Diagnoser_Shutdown_Prompt;

    public static String Core_Uninstall_Diagnoser_Shutdown_Prompt;

    public static String Core_DiagnoserNodes_All_Uninstalled;

    public static String Core_Product_Not_Installed;

    public static String Core_Fix_Not_Installed_Alert;
    
    public static String SP_Success_Validation;
    
    public static String Core_Fix_Not_InstalledOnGA_Alert;

    public static String Core_Fix_Not_For_This_Platform;

    public static String Core_Uninstall_Older_Diagnoser;

    public static String Core_PreInstall_Message;

    public static String Core_PreUninstall_Message;

    public static String Core_PostInstall_Message;

    public static String Core_PostUninstall_Message;

    public static String Core_InstallReadme_Message;

    public static String Core_UninstallReadme_Message;

    // Action Texts
    public static String App_Action_Group_FixManagment;

    public static String App_Action_Group_Diagnostics;

    public static String App_Actionname_Install_Empower;

    public static String App_Actionname_Install_Image;

    public static String App_Actionname_Install_Script;
    
    public static String App_Actionname_Create_Image;
    
    public static String App_Actionname_Create_Script;
    
    public static String App_Actionname_Uninstall;

    public static String App_Actionname_Clean_metadata;

    public static String App_Actionname_CacheInstall;

    public static String App_Actionname_Viewfixes;

    public static String App_Actionname_ViewAvailFixes;

    public static String App_Actionname_Install_Custom_Diagnoser_From_Empower;

    public static String App_Actionname_Install_Custom_Diagnoser_From_Image;

    public static String App_Actionname_Create_Or_Add_To_Custom_Diagnoser_Image;

    public static String App_Actionname_View_Installed_Custom_Diagnosers;

    public static String App_Actionname_Uninstall_Custom_Diagnosers;
    
    public static String App_Actionname_Utility_For_Password_Encryption;

    public static String App_Actionname_Revert;
    
    // Privacy Policy Messages
    public static String Core_PrivacyPolicyLabel_wl;
    
    public static String Core_PrivacyPolicyLabel_html_wl;
    //OSGi Fix Select message
    
    public static String ReInstallableOSGIFixMessage;
    
    public static String App_Imagefile_NotDir;
    
    public static String App_Scriptfile_NotDir;
    
    public static String App_UserName_Empty;
    
    public static String App_Pass_Empty;
    
    /**
     * The OLD_ and New_ prefixed fields are separate keys from the unprefixed diagnoser labels
     * above, and each needs its own bundle entry.
     */
    public static String OLD_App_Actionname_Install_Custom_Diagnoser_From_Empower;

    public static String OLD_App_Actionname_Install_Custom_Diagnoser_From_Image;

    public static String OLD_App_Actionname_Create_Or_Add_To_Custom_Diagnoser_Image;

    public static String OLD_App_Actionname_View_Installed_Custom_Diagnosers;

    public static String OLD_App_Actionname_Uninstall_Custom_Diagnosers;
    
    public static String Core_MissingFixes_Install_From_Empower;
    
    public static String Core_MissingFixes_Install_From_Image;
    
    public static String Core_MissingFixes_Image_On_AllProducts;

    public static String Core_MissingFixes_Image_On_InstalledProducts;
    
    public static String App_Diagfile_ValidatingFile;
    
    public static String New_App_Actionname_Install_Support_Patch_From_Empower;

    public static String New_App_Actionname_Install_Support_Patch_From_Image;

    public static String New_App_Actionname_Create_Or_Add_To_Support_Patch_Image;

    public static String New_App_Actionname_View_Installed_Support_Patch;

    public static String New_App_Actionname_Uninstall_Support_Patch;
    
    public static String Core_RunningJavaProcess;
    
    public static String Core_FixNodes_Not_Selected;
    
    public static String InstallDirInUse;
    

    public static String DefaultInstallDir10_wl;
    
    public static String Admin_Rights_Error_Message_wl;
    
    public static String Fixes_Require_Admin_Rights;
    
    public static String Unable_to_compute_dependencies;
    
    public static String Multiple_Instances_of_Update_Manager;
    
    public static String Retrieving_Available_Fixes;
    
    public static String Upgrade_SUM_Message;
    
    public static String Check_For_SUM_Update;
     
    public static String Show_Fix_Content_Err;
    
    public static String App_InventoryFile_NotExist;
    
    public static String App_Actionname_Create_Inventory;
    
    public static String App_Actionname_Delete_Backup;
    

    /**
     * A class-path base name with dots as package separators, so it maps to
     * com/zallador/fixinstall/core/resources/messages.properties plus any locale variants NLS
     * looks for.
     */
    private static final String BUNDLE = "com.zallador.fixinstall.core.resources.messages"; //$NON-NLS-1$

    static {
        // When the wlCode system property is set, messages load from the bundle
        // "<BUNDLE>_<wlCode>" in place of the base bundle. For wlCode "abc" that is
        // com.zallador.fixinstall.core.resources.messages_abc.
        String msgSuffix = System.getProperty("wlCode");
        // The property is read only here, so setting wlCode after Messages has first loaded has no
        // effect.
        if(msgSuffix!=null){
            // Prints to standard output a line that ends with the chosen bundle name in square
            // brackets.
            System.out.println("BUNDLE + \"_\" + msgSuffix = ["+BUNDLE+"_"+ msgSuffix +"]");
            // Any non-null value is appended as is, with no trimming or validation, so spaces or
            // dots in it become part of the bundle name.
            NLS.initializeMessages((BUNDLE + "_"+ msgSuffix), Messages.class);
        }else{
            // The plain base name is passed, so the default bundle fills the fields.
            NLS.initializeMessages(BUNDLE , Messages.class);
        }
    }

}
