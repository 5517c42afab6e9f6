/*
 * Supplies the installer GUI's user-visible text as public static String fields, filled once from
 * a properties bundle through Eclipse NLS when the class initializes. The static block picks the
 * bundle name: the base name, or that name plus an underscore and the wlCode system property
 * value. It passes that name and this class to NLS, which matches property keys to field names.
 * Callers just read the fields; reading any of them triggers class initialization, so nothing has
 * to be called first.
 */
package com.zallador.fixinstall.guiinstaller.resources;

import org.eclipse.osgi.util.NLS;

/**
 * NLS assigns these fields by reflection, so they must stay public, static and non-final, and each
 * field name must equal a key in the bundle; renaming a field without renaming its key leaves that
 * field without the bundle's text.
 */
public class Messages extends NLS {
  public static String DefaultFont;

  public static String bannerLabel_wl;

  public static String FrameTitle_wl;

  public static String InstallerIcon_wl;

  public static String NextButton;

  public static String DeleteButton;

  public static String BackButton;

  public static String CancelButton;

  public static String FontName;

  public static String FontStyle;

  public static String FontSize;

  public static String AboutLabel;

  /**
   * Numbered suffixes such as _0, _11 and _19 need not form an unbroken run, because each field is
   * matched only by its exact name.
   */
  public static String UserInputPage_0;

  public static String UserInputPage_1;

  public static String UserInputPage_11;

  public static String UserInputPage_12;

  public static String UserInputPage_19;

  public static String UserInputPage_2;

  public static String UserInputPage_3_wl;

  public static String UserInputPage_4;

  public static String UserInputPage_5;

  public static String UserInputPage_6;

  public static String UserInputPage_7;

  public static String UserInputPage_8;

  public static String UserOptionLabel;

  public static String ScriptCreate;

  public static String InstalledProductImage;

  public static String EmpowerImage;

  public static String InventoryImage;

  public static String InventoryFileLabel;

  public static String CreateInventoryButton;

  public static String ChooseFrom;

  public static String InstallDirLabel;

  public static String EmpowerUserNameLabel;

  public static String EmpowerPasswordLabel;

  public static String ImageFileNameLabel;

  public static String ScriptFileNameLabel;

  public static String BrowseButton;

  public static String AboutInfo;

  public static String AboutIcon_wl;

  public static String ExecuteWorker;

  public static String ProxyError;

  public static String FixUnavailableError;

  public static String DiagnoserUnavailableErrorForDiagnoserKey;

  public static String NewVersionAvailableText;

  public static String LoginEmpowerText;

  public static String SUMUpdateCheck;

  public static String SUMUpdateText;

  public static String Customdiagnoserkey;

  public static String txtCustomCodeRef;

  public static String executeButtonLabel;

  public static String FixNotInstalled;

  public static String privacyPolicyLabel;

  public static String ProductInputPage_banner_icon_wl;

  public static String ProductInputPage_BackButton_text;

  public static String ProductInputPage_NextButton_text;

  public static String ProductInputPage_CancelButton_text;

  public static String ProductInputPage_info_label;

  public static String PreInstallMessage;

  public static String PreUninstallMessage;

  public static String PreInstallCheckboxLabel;

  public static String PreUninstallCheckboxLabel;

  public static String HomeButton;

  public static String ImageSuccessMessage;

  public static String ScriptSuccessMessage;

  public static String InstallSuccessMessage;

  public static String PostInstallMessage;

  public static String PostUninstallMessage;

  public static String InstallReadmeMessage;

  public static String InstallFailMessage;

  public static String FailLogMessage;

  public static String RollbackSuccessMessage;

  public static String InstallPartialMessage;

  public static String GlobalSupportCall_wl;

  public static String UninstallSuccessMessage;

  public static String UninstallFailMessage;

  public static String CloseButton;

  public static String DiagnosersInstallSuccess;

  public static String DiagnosersFailMessage;

  public static String DiagnosersPartialInstall;

  public static String DiagnoserImageSuccessMessage;

  public static String DiagnoserUninstallSuccessMessage;

  public static String DiagnoserUninstallFailMessage;

  public static String DiagnoserNotInstalled;

  public static String UninstallPartialFailMessage;

  public static String DeleteFixBackupSuccessMessage;

  public static String DeleteFixBackupFailMessage;

  public static String DeleteFixBackupImutableLabel;

  public static String UpdateManagerAbstractClass_0;

  public static String UpdateManagerAbstractClass_1;

  public static String UpdateManagerAbstractClass_10;

  public static String UpdateManagerAbstractClass_11;

  public static String UpdateManagerAbstractClass_12;

  public static String UpdateManagerAbstractClass_13;

  public static String UpdateManagerAbstractClass_14;

  public static String UpdateManagerAbstractClass_15;

  public static String UpdateManagerAbstractClass_16;

  public static String UpdateManagerAbstractClass_16_wl;

  public static String UpdateManagerAbstractClass_17;

  public static String UpdateManagerAbstractClass_17_wl;

  public static String UpdateManagerAbstractClass_18;

  public static String UpdateManagerAbstractClass_19;

  public static String UpdateManagerAbstractClass_2;

  public static String UpdateManagerAbstractClass_20;

  public static String UpdateManagerAbstractClass_3;

  public static String UpdateManagerAbstractClass_34;

  public static String UpdateManagerAbstractClass_36;

  public static String UpdateManagerAbstractClass_37;

  public static String UpdateManagerAbstractClass_4;

  public static String UpdateManagerAbstractClass_5;

  public static String UpdateManagerAbstractClass_6;

  public static String UpdateManagerAbstractClass_7;

  public static String UpdateManagerAbstractClass_8;

  public static String UpdateManagerAbstractClass_9;

  public static String DiagnosersPartialImage;

  /**
   * Declaration order does not affect loading, so the textual ordering that places gui_10 before
   * gui_2 is harmless.
   */
  public static String gui_1;

  public static String gui_10;

  public static String gui_11;

  public static String gui_12;

  public static String gui_13;

  public static String gui_14;

  public static String gui_15;

  public static String gui_16;

  public static String gui_17;

  public static String gui_18;

  public static String gui_19;

  public static String gui_2;

  public static String gui_20_wl;

  public static String gui_21;

  public static String gui_3;

  public static String gui_5;

  public static String JavaClassVerBad;

  public static String JavaClassVerBad1;

  public static String JavaClassVerBad2;

  public static String JavaClassVerBad3;

  public static String ReadmeButton;

  public static String UsageLines;

  public static String UsageLines10;

  public static String InstallDirInUse;
  
  public static String DeleteFixBackupDialogMsg;
  
  public static String DeleteFixBackupProgressMsg;
  
  public static String TimeMachineSuccessMsg;
  
  public static String RevertBackupInstructions;
  
  public static String DeleteBackupInfoMsg;
  public static String DeleteBackupInstallDirLabel;
  /**
   * DeleteBackupActioLabel and DeleteBackupPerionValidation below must keep the same spelling as
   * their bundle keys, or they will not be filled.
   */
  public static String DeleteBackupActioLabel;
  public static String DeleteBackupErrNoBackups;
  public static String DeleteBackupExceptionNoBackups;
  public static String DeleteBackupNoBackups;
  public static String DeleteBackupStateOne;
  public static String DeleteBackupExecutingMsg;
  public static String DeleteBackupExecutingPerformAppOpr;
  public static String DeleteBackupCannotDeleteBackup;
  public static String DeleteBackupEmptyPeriod;
  public static String DeleteBackupPerionValidation;
  public static String DeleteBackupInvalidPeriod;
  public static String DeleteBackupWarning;
 
  /**
   * Base name in dotted package form; NLS resolves it through the class loader to a properties
   * resource in this package and also tries locale-suffixed names derived from it for the default
   * locale.
   */
  private static final String BUNDLE = "com.zallador.fixinstall.guiinstaller.resources.messages";

  static {
    // A "wlCode" system property selects a suffixed variant of the message bundle
    String msgSuffix = System.getProperty("wlCode");

      // Example: with -DwlCode=xy the name becomes
      // com.zallador.fixinstall.guiinstaller.resources.messages_xy, so messages_xy.properties and
      // its locale variants are read instead of messages.properties. Keys missing from that file
      // are not taken from the base file.
      if(null != msgSuffix){
    	  // Runs on standard output whenever the class initializes with the property set. The
    	  // escaped quotes print the expression text literally before the resolved name in
    	  // brackets.
    	  System.out.println("BUNDLE + \"_\" + msgSuffix = ["+BUNDLE+"_"+msgSuffix+"]");
          // Each branch makes exactly one initialization call inside the static block, so all
          // fields are assigned before other code can read them.
          NLS.initializeMessages(BUNDLE+"_"+msgSuffix, Messages.class);
      }
      else
          NLS.initializeMessages(BUNDLE, Messages.class);
  }

}
