/*
 * Names the property keys of the install script that is handed to Update Manager, plus two enums
 * whose toString returns a display label. UpdateManagerExecutor reads SCRIPT_DIAGNOSER_KEY from
 * the script properties and passes it on the command line as -spKey.
 */
package com.zallador.fixinstall.spm.internal.util;

public class SUMScriptConstants {
    public static final String EMPOWER_USER_FIELD="empowerUser";
    public static final String EMPOWER_PWD_FIELD="empowerPwd";
    public static final String SELECTED_FIXES_FIELD="selectedFixes";
    public static final String INSTALL_DIR_FIELD="installDir";
    public static final String IMAGE_FILE_FIELD="imageFile";
    public static final String COMBO_OPTION_FIELD="combooption";
    public static final String DIAGNOSER_KEY="diagnoserKey";
    public static final String SCRIPT_DIAGNOSER_KEY="spKey";
    public static final String ACTION_FIELD="action";
    
    /**
     * Several constants share a label: INSTALL_ONLINE and INSTALL_DIAGNOSER both print "Install
     * fixes from Empower", and UNINSTALL and UNINSTALL_DIAGNOSER both print "Uninstall fixes".
     * toString therefore cannot tell them apart; use name() or the constant itself for that.
     */
    public enum SUMAction {
        INSTALL_ONLINE("Install fixes from Empower"),
        INSTALL_DIAGNOSER("Install fixes from Empower"),
        UNINSTALL_DIAGNOSER("Uninstall fixes"),        
        INSTALL_IMAGE("Install fixes from image"),
        INSTALL_DIAGNOSER_FROM_IMAGE("Install fixes from image"),
        UNINSTALL("Uninstall fixes");

        private String displayName;

        private SUMAction(String name) {
            this.displayName = name;
        }

        @Override
        public String toString() {
            return displayName;
        }
    };
    
    /**
     * Both constants return "Fix Management" from toString.
     */
    public enum SUMComboOption {
        FIX_MGMT("Fix Management"),
        FIX_DIAG("Fix Management");

        private String displayName;
        private SUMComboOption(String name) {
            this.displayName = name;
        }

        @Override
        public String toString() {
            return displayName;
        }
    };
    
    
}
