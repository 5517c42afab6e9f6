/*
 * Lists the actions the command-line installer can run. Each carries three display labels, for the
 * available, resolved and processed stages of its fix tree, and the getters return them. An empty
 * string marks a stage that has no label. The labels are read from Messages fields when the enum
 * initializes, so later changes to those fields are not seen here.
 */
package com.zallador.fixinstall.cmdlineinstaller;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public enum CmdLineAppAction {
    /**
     * The four install variants share the same three labels and differ only in which constant is
     * chosen.
     */
    INSTALL_ONLINE(Messages.Cmdline_TreeAvailable_Install_Label, Messages.Cmdline_TreeResolved_Install_Label,
            Messages.InstallSuccessMessage),
    CACHE_INSTALL(Messages.Cmdline_TreeAvailable_Install_Label, Messages.Cmdline_TreeResolved_Install_Label,
            Messages.InstallSuccessMessage),
    INSTALL_IMAGE(Messages.Cmdline_TreeAvailable_Install_Label, Messages.Cmdline_TreeResolved_Install_Label,
            Messages.InstallSuccessMessage),
    INSTALL_SCRIPT(Messages.Cmdline_TreeAvailable_Install_Label, Messages.Cmdline_TreeResolved_Install_Label,
            Messages.InstallSuccessMessage),
    CREATE_IMAGE(Messages.Cmdline_TreeAvailable_Image_Label, Messages.Cmdline_TreeResolved_Image_Label,
            Messages.Cmdline_TreeProcessed_Image_Label),
    /**
     * Script creation has no resolved-stage label; it has only an available label and a success
     * label.
     */
    CREATE_SCRIPT(Messages.Cmdline_TreeAvailable_Create_Script_Label, "", Messages.Cmdline_ScriptSuccessMessage_label),

    /**
     * The view actions have only an available-stage label; both later stages are empty.
     */
    VIEW_INSTALLED(Messages.Cmdline_TreeAvailable_ViewFixes_Label, "", ""),
    UNINSTALL(Messages.Cmdline_TreeAvailable_Uninstall_Label, Messages.Cmdline_TreeResolved_Uninstall_Label,
            Messages.Cmdline_TreeProcessed_Uninstall_Label),
    VIEW_AVAILABLE_FIXES(Messages.Cmdline_TreeAvailable_Fixes_Label, "", "");

    /**
     * Arguments are stored in the order available, resolved, processed, matching the three
     * getters.
     */
    CmdLineAppAction(String availableLabel, String resolvedLabel, String processedLabel) {
        this.availableLabel = availableLabel;
        this.resolvedLabel = resolvedLabel;
        this.processedLabel = processedLabel;
    }

    String availableLabel;
    String resolvedLabel;
    String processedLabel;

    public String getAvailableLabel() {
        return availableLabel;
    }

    public String getResolvedLabel() {
        return resolvedLabel;
    }

    public String getProcessedLabel() {
        return processedLabel;
    }
}
