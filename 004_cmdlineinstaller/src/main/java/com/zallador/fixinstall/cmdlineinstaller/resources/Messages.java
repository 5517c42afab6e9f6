/*
 * Exposes the command-line installer's user-facing text as public static String fields, filled
 * from a localized properties bundle. On first use of the class, its static initializer hands the
 * bundle name and this class to Eclipse's NLS, which gives each public static non-final field the
 * text stored under the key with exactly the same name. Callers simply read a field such as
 * Cmdline_Welcome_Msg. There is no separate init call to make, because reading any static field
 * starts class initialization first.
 */
package com.zallador.fixinstall.cmdlineinstaller.resources;

import org.eclipse.osgi.util.NLS;

/**
 * Localization properties for the command-line installer messages
 * 
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved on the class path like a class name, so it
     * names a messages.properties file in this package, and NLS also tries locale-suffixed
     * variants of it. Because this field is private and final, NLS does not try to assign bundle
     * text to it.
     */
    private static final String BUNDLE = "com.zallador.fixinstall.cmdlineinstaller.resources.messages";

    /**
     * Every message field below must stay public, static and non-final, because NLS assigns values
     * only to fields with that shape. Its name must match a key in the bundle character for
     * character. Renaming a field without renaming its key leaves the field with NLS's
     * missing-message text rather than the intended wording.
     */
    public static String CmdLine_Navigation_BiDirSaveRdme_Prompt;

    /**
     * Key matching is case-sensitive, so names with the Cmdline_ prefix and names with the
     * CmdLine_ prefix are separate keys, and each must appear in the bundle with the same spelling
     * as its field.
     */
    public static String Cmdline_Welcome_Msg;

    public static String Cmdline_Action_label;

    public static String Cmdline_Installdir_Label;

    public static String Cmdline_InventoryFile_Label;

    public static String Cmdline_Imagefile_Label;

    public static String Cmdline_Scriptfile_Label;

    public static String Cmdline_Script_Confirm_Label;

    public static String Cmdline_Install_SP_Confirm_Label;

    public static String Cmdline_Empoweruser_Label;

    public static String Cmdline_Empowerpwd_Label;

    public static String Cmdline_EmpowerFixImage_Label;

    public static String Cmdline_DiagnoserKey_Label;

    public static String Cmdline_TreeAvailable_Install_Label;

    public static String Cmdline_TreeAvailable_Image_Label;

    public static String Cmdline_TreeAvailable_Create_Script_Label;

    public static String Cmdline_TreeAvailable_Uninstall_Label;

    public static String Cmdline_TreeAvailable_ViewFixes_Label;

    public static String Cmdline_TreeAvailable_ViewDiagnosers_Label;

    public static String Cmdline_TreeResolved_Install_Label;

    public static String Cmdline_TreeResolved_Image_Label;

    public static String Cmdline_TreeResolved_Uninstall_Label;

    public static String Cmdline_ScriptSuccessMessage_label;

    public static String Cmdline_PasswordToEncrypt_label;

    public static String Cmdline_PasswordToEncrypt_Confirm_label;

    public static String Cmdline_TreeResolved_DiagnoserImage_Label;

    public static String Cmdline_TreeAvailable_DiagnoserImage_Label;

    public static String Cmdline_TreeResolved_DiagnoserInstall_Label;

    public static String Cmdline_TreeAvailable_DiagonoserInstall_Label;

    public static String Cmdline_TreeAvailable_Diagnoser_Uninstall_Label;

    public static String Cmdline_TreeResolved_Diagnoser_Uninstall_Label;

    public static String Cmdline_TreeProcessed_Install_Label;

    public static String Cmdline_TreeProcessed_Image_Label;

    public static String Cmdline_TreeProcessed_Uninstall_Label;

    public static String Cmdline_TreeProcessed_DiagnoserImage_Label;

    /**
     * Declaration order and grouping have no effect on loading, because NLS matches each field to
     * its key by name alone. A new message can therefore go anywhere in the class, as long as its
     * key is added to the bundle.
     */
    public static String DeleteBackupPage_CONFIRM_DELETE;

    public static String DeleteBackupPage_EMPTY_PERIOD;

    public static String DeleteBackupPage_EXC_CALCULATING_PERIOD;

    public static String DeleteBackupPage_EXC_GETTING_FIXES;

    public static String DeleteBackupPage_INFO_IMUTABLE_LABEL;

    public static String DeleteBackupPage_INFO_FOR_BEHAVIOR;

    public static String DeleteBackupPage_INSTALL_DIR;

    public static String DeleteBackupPage_INVALID_LENGTH;

    public static String DeleteBackupPage_INVALID_PERIOD;

    public static String DeleteBackupPage_INVALID_PERIOD_TYPE;

    public static String DeleteBackupPage_NO_FIXES;

    public static String DeleteBackupPage_NO_FIXES_FOR_PERIOD;

    public static String DeleteBackupPage_PERIOD_VALUE;

    public static String DeleteBackupPage_TIME_PERIOD;

    public static String DiagnoserInstallSuccessMessage;

    /**
     * Java does not allow two fields with the same name in one class, so each bundle key feeds at
     * most one field here. Adding a second field for text that already exists means adding a
     * second key.
     */
    public static String DialogRenderer_C_FOR_CANCEL;

    public static String DialogRenderer_NOT_IMEPLEMENTED_YES;

    public static String DialogRenderer_PRESS_ANY_KEY_TO_CONTINUE;

    public static String DialogRenderer_Y_OR_N_AS_RESPONSE;

    /**
     * The fields are shared static state. Any code that reassigns one changes that text for every
     * later reader in the same JVM, because the bundle is not read again.
     */
    public static String InputPage_ACTION_NOT_IMPL;

    public static String InputPage_INVALID_ACTION;

    public static String InputPage_NOT_COMPATIBLE_JAVA;

    public static String InputPage_PROXY_REQUIRED;

    public static String InstallDiagnoserFailMessage;

    public static String InstallDiagnoserPartialMessage;

    public static String Cmdline_TreeProcessed_Diagnoser_Uninstall_Label;

    public static String CmdLine_SelfUpdate_Prompt;

    /**
     * Values are fixed when the class is first initialized, using the locale NLS chooses at that
     * moment. A locale change made after the first field access does not reload these strings.
     */
    public static String CmdLine_ISPanel_Host_Label;

    public static String CmdLine_ISPanel_Port_Label;

    public static String CmdLine_ISPanel_UserName_Label;

    public static String CmdLine_ISPanel_Pwd_Label;

    public static String CmdLine_MWSPanel_Port_Label;

    public static String CmdLine_MWSPanel_UserName_Label;

    public static String CmdLine_MWSPanel_Pwd_Label;

    public static String CmdLine_MWSPanel_Instance_Label;

    public static String CmdLine_ListBox_Prompt;

    public static String CmdLine_Navigation_BiDirection_Prompt;

    public static String CmdLine_Navigation_Forward_Prompt;

    public static String CmdLine_Navigation_Backward_Prompt;

    public static String CmdLine_Navigation_Exit_Prompt;

    public static String CmdLine_Invalid_Input_Msg;

    public static String CmdLine_Invalid_Input_Prompt;

    /**
     * Fields with no matching key are still filled in, with NLS's missing-message text naming the
     * field and bundle, so callers do not see null for a key that was left out of the bundle.
     */
    public static String CmdLine_Proxy_Protocol_Label;

    public static String CmdLine_Proxy_Host_Label;

    public static String CmdLine_Non_Proxy_Host_Label;

    public static String CmdLine_Proxy_Port_Label;

    public static String CmdLine_Proxy_User_Label;

    public static String CmdLine_Proxy_Pwd_Label;

    public static String ImageSuccessMessage;

    public static String InstallSuccessMessage;

    /**
     * A field is read like any other static String, for example
     * Messages.PasswordEncryptPage_EMPTY_PASS, and holds the bundle text loaded during class
     * initialization.
     */
    public static String PasswordEncryptPage_EMPTY_PASS;

    public static String PasswordEncryptPage_ENC_PASS;

    public static String PasswordEncryptPage_PASS_NOT_MATCH;

    public static String PreInstallMessage;

    public static String PreUninstallMessage;

    public static String ProductPanelPage_NO_COMBOLIST;

    public static String PostInstallMessage;

    public static String PostUninstallMessage;

    public static String InstallReadmeMessage;

    public static String InstallFailMessage;

    public static String FailLogMessage;

    public static String FixTreePage1_EXC_CALCSIZE;

    public static String FixTreePage1_INSTALL_DIR;

    public static String FixTreePage2_IMPROPER_INPUT;

    public static String FixTreePage2_INSTALL_DIR;

    public static String FixTreePage2_NOT_RESOLVED_FIXES;

    public static String FixTreePage3_POST_INSTALL;

    public static String RollbackSuccessMessage;

    public static String InstallPartialMessage;

    public static String GlobalSupportCall;

    public static String UninstallSuccessMessage;

    public static String UninstallFailMessage;

    public static String CmdLine_Navigation_Just_Exit_Prompt;

    public static String HomePrompt;

    public static String AbstractRenderer_FOR_THE_INPUT;

    public static String App_Menu_Fixes;

    public static String App_Menu_Diagnostics;

    public static String Old_App_Menu_Diagnostics;

    public static String App_Menu_Pass_Encrypt;

    /**
     * Each of these related names is a separate key, so each needs its own entry in the bundle.
     * The numeric suffix is part of the key and must appear in the bundle exactly as spelled here.
     */
    public static String JavaClassVerBad;

    public static String JavaClassVerBad1;

    public static String JavaClassVerBad2;

    public static String JavaClassVerBad3;

    public static String UsageLines;

    public static String UsageLines10;

    public static String Cmdline_TreeAvailable_Fixes_Label;

    public static String Cmdline_WhereSaveReadme_label;
    /**
     * These fields are declared without blank lines between them, but the same name-equals-key
     * rule applies to each one individually.
     */
    public static String Cmdline_SaveReadme_OK_mess;
    public static String Cmdline_SaveReadme_FAIL_mess;
    public static String Cmdline_SaveReadme_NoTarget_mess;
    public static String Cmdline_PrintReadme_NoTargetPrinter_mess;
    public static String Cmdline_PrintReadme_OK_mess;
    public static String Cmdline_PrintReadme_FAIL_mess;
    public static String Cmdline_WhichPrinterPrintReadme_label;

    public static String CmdLine_Navigation_BiDirSavePrnRdme_Prompt;

    public static String CmdLine_Navigation_BiDirWitoutNextSavePrnRdme_Prompt;

    public static String CmdLine_Navigation_More_Backward_Prompt;

    public static String InstallDirInUse;

    public static String InstalledFixesTreeViewRender_SEE_LOGS;

    /**
     * Unlike the neighboring message fields, this one and the next are declared as Object, so
     * readers receive the bundle text through an Object reference.
     */
    public static Object CmdLine_Navigation_ProxySettings;

    public static Object CmdLine_Navigation_Back_Exit_Prompt;

    public static String NeedSizeText;

    public static String NOT_SUPPORTED;

    public static String TextBoxRender_EMPTY_VALUE;

    public static String TotalSizeText;

    public static String TreeBoxRender_INVALID_INPUT;

    public static String TreeViewRender_NOT_RESOLVED_FIX;

    public static String TreeViewRender_RELATED_FIX;

    public static String TreeViewRender_SEE_LOGS_FOR_FAILED;

    public static String AvailSizeLabelText;

    /**
     * Like every field here, this value is set once by NLS during class initialization and is only
     * meant to be read afterwards, for the reasons given above.
     */
    public static String Use_SUMLauncher;

    public static String CmdLine_Navigation_DeleteBackupSettings;

    public static String CmdLine_Backup_Delete_Install_Dir;

    public static String CmdLine_Navigation_CreateInventoryFileSettings;

    public static String CmdLine_Backup_Delete_Period;

    public static String CmdLine_Backup_Type_Label;

    public static String Cmdline_Deleteconfirm_Label;

    public static String Cmdline_Inventory_File_Confirm_Label;

    public static String CmdLine_Backup_Delete_Info;

    public static String CmdLine_Backup_Delete_Msg;

    public static String CmdLine_Backup_Delete_Log_File_Msg;

    public static String CmdLine_FAILED_STARTING;

    public static String Cmdline_NoPrintersAvailable;

    public static String RUNNING_SUM;

    public static String SUM_ALREADY_RUNNING;

    public static String SelectedFixesTreeViewRender_SEE_LOGS_FOR_DETAILS;

    public static String SET_EXIT_CODE;

    public static String SUM_FAILED_INIT;

    public static String SUM_VER;

    public static String NOT_COMPATIBLE_JAVA;

    public static String SUM_SELFUPDATE_OK;

    public static String SUM_SELFUPDATE_FAILED;

    public static String SUM_UP_TO_DATE;

    public static String SUM_UPDATE_CHECK_FAIL;

    public static String EMPOWER_LOGIN_FAIL;

    public static String FREE_SPACE_REQUIQRED;

    public static String DEP_FIXES;

    public static String IMPROPER_INPUT;

    public static String ViewReadmePage_MISSING_README;

    public static String ViewReadmePage_EXC_CLOSING_IS;

    public static String ViewReadmePage_EXC_LOAD_README;

    public static String ViewReadmePage_EXC_SHOWING_README;

    public static String ViewReadmePage_README_END;

    public static String ViewReadmePage_SELECT_ONE_FIX_TO_SHOW_README;

    public static String ViewReadmePage_SHOW_README;

    public static String DeleteFixBackupSuccessMessage;

    public static String DeleteFixBackupFailMessage;

    /**
     * Text read from the bundle is stored exactly as written under the matching key, so changing a
     * message means editing the properties file, not this class.
     */
    public static String WelcomePage_SPECIFICATION_VER;

    public static String TimeMachinePage_INSTALL_DIR;

    public static String TimeMachinePage_CONFIRM_DELETE;

    public static String TimeMachinePage_LISTBOX_SESSIONS;

    public static String TimeMachinePage_CONFIRM_BACKUP;

    public static String TimeMachinePage_FIX_TREE;

    public static String TimeMachinePage_IMAGE_PATH;

    /**
     * These fields follow the same naming contract. Each needs a bundle key with the identical
     * name, including its mixed capitalization and spelling.
     */
    public static String Cmdline_TimeMachine_Header_Label;

    public static String Cmdline_Revertconfirm_Label;

    public static String Cmdline_TimeMachine_SessionList_Label;

    public static String Cmdline_NO_SESSION;

    public static String Cmdline_TimeMachine_FixTreeBySession_Label;

    public static String Cmdline_TimeMachine_DiffFixTree_Label;

    public static String Cmdline_TimeMachine_Successfull_Final_Revert_Label;

    public static String Cmdline_TimeMachine_Fail_Final_Revert_Label;

    public static String Cmdline_TimeMachine_Image_label;

    public static String Cmdline_TimeMachine_Backup_Agreement_label;

    public static String Cmdline_TimeMachine_Current_Session;

    public static String Cmdline_TimeMachine_NotCurrent_Session;

    public static String Cmdline_TimeMachine_Session_WithoutFixes;

    public static String Cmdline_TimeMachine_Instuction_Label;

    /**
     * The keys for the last fields in the class must also be in the bundle. Otherwise they receive
     * the missing-message text described above.
     */
    public static String Cmdline_Keyword_Label;

    public static String Cmdline_FilterTree_twice_Error_label;

    public static String Cmdline_FilteredTree_label;



    /**
     * Runs once, when the class is first initialized, which happens before any message field can
     * be read. It loads the bundle and assigns every eligible field in one pass, so every field is
     * filled by the time its first reader sees it.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE, Messages.class);
    }


}
