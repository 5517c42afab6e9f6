/*
 * Builds the command-line page that collects the installer's inputs (install directory, fix server
 * credentials, script and image choices, diagnoser key) and then starts the network work for the
 * chosen action. buildPage registers each prompt renderer under a string key, and
 * configureRenderers hides the prompts the current action does not need. As each answer arrives,
 * validateRendererInput shows or hides the prompts that depend on it. The renderers are bound to
 * the application's named user inputs, so the prompts and the later steps share those values. Once
 * the prompts are done, validate checks the inputs, runs login, update check, update and fix-tree
 * fetch through performAppOperations, and turns the result into a flow value that may insert a
 * proxy, self-update or revert page or end the run.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppArgs;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppDialog;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.cmdlineinstaller.renderer.CheckBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.LabelRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.NavBarRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RevertResultRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class InputPage extends AbstractFixPage {
    /**
     * Index 0, used to take the first character of a one-letter string for the third image option.
     */
    private static final int FIRST_CHAR = 0;
    /**
     * Keys under which renderers are registered and later looked up by getRenderer;
     * validateRendererInput also compares them with renderer names.
     */
    public static final String RENDER_TEXTBOX_SCRIPT = "script_textbox"; //$NON-NLS-1$
    public static final String RENDER_TEXTBOX_INSTALLDIR = "installdir_textbox"; //$NON-NLS-1$
    public static final String RENDER_CHECKBOX_SCRIPT = "script_checkbox"; //$NON-NLS-1$
    public static final String RENDER_CHECKBOX_INSTALL_SP = "install_sp_checkbox"; //$NON-NLS-1$
    public static final String RENDER_CHECKBOX_EMPOWER_IMAGE = "empower_fix_image_checkbox"; //$NON-NLS-1$
    public static final String RENDER_TEXTBOX_USERID = "userid_textbox"; //$NON-NLS-1$
    public static final String RENDER_TEXTBOX_PASSWORD = "password_textbox"; //$NON-NLS-1$
    public static final String RENDER_CUSTOM_DIAGNOSER_KEY = "diagoser_key_textbox"; //$NON-NLS-1$
    public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar"; //$NON-NLS-1$
    public static final String RENDER_ERROR_MESSAGE = "error_implementation"; //$NON-NLS-1$
    public static final String RENDER_EXIT = "exit_render"; //$NON-NLS-1$
    /**
     * Unlike the other keys, this one is a message string rather than a literal, and it must stay
     * distinct from the other keys for the lookup to find the backup prompt.
     */
    private static final String RENDER_CONFIRM_BACKUP = Messages.TimeMachinePage_CONFIRM_BACKUP;
    private static final String RENDER_TEXTBOX_INVENTORY_FILE = "inventory_file_textbox" ;
    /**
     * The silent flag goes to the base page; configureRenderers uses it to hide the credential
     * prompts.
     */
    public InputPage(boolean silent){
        super(silent);
    }

    @Override
    protected void buildPage() {
        logger.debug("->buildPage"); //$NON-NLS-1$
        // Every prompt is registered before configureRenderers runs, because that method looks
        // each one up by key to set its skip flag.
        addRenderer(buildEmpowerFixImageCheckBoxRenderer(), InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE);
        addRenderer(buildConfirmBackupRenderer(), InputPage.RENDER_CONFIRM_BACKUP);
        addRenderer(buildInstallDirRenderer(), InputPage.RENDER_TEXTBOX_INSTALLDIR);
        addRenderer(buildInventoryFileRenderer(), InputPage.RENDER_TEXTBOX_INVENTORY_FILE);
        addRenderer(buildCredentialRenderer("empowerUser", Messages.Cmdline_Empoweruser_Label, false), InputPage.RENDER_TEXTBOX_USERID); //$NON-NLS-1$
        addRenderer(buildCredentialRenderer("empowerPwd", Messages.Cmdline_Empowerpwd_Label, true), InputPage.RENDER_TEXTBOX_PASSWORD); //$NON-NLS-1$
        addRenderer(buildScriptCheckBoxRenderer(), InputPage.RENDER_CHECKBOX_SCRIPT);
        addRenderer(buildScriptFileRenderer(), InputPage.RENDER_TEXTBOX_SCRIPT);
        addRenderer(buildInstallSPCheckBoxRenderer(), InputPage.RENDER_CHECKBOX_INSTALL_SP);
        addRenderer(buildDiagnoserKeyRenderer(), InputPage.RENDER_CUSTOM_DIAGNOSER_KEY);
        addRenderer(new NavBarRender("bidirection"), InputPage.RENDER_NAVBAR_BIDIRECTION); //$NON-NLS-1$
        addRenderer(buildErrorRenderer(),InputPage.RENDER_ERROR_MESSAGE );
        addRenderer(new NavBarRender("exit"), InputPage.RENDER_EXIT); //$NON-NLS-1$

        // Skip flags are set here once from the action; validateRendererInput changes some of them
        // later as answers arrive.
        configureRenderers(application.getContext().getAction());

        logger.debug("<-buildPage"); //$NON-NLS-1$
    }
    /**
     * Label carrying the not-implemented-action message; in the shown code only the REVERT path
     * hides it.
     */
    private IRenderer buildErrorRenderer(){
        logger.debug("->buildErrorRenderer"); //$NON-NLS-1$
        LabelRender renderer = new LabelRender();
        renderer.setLabelValue(Messages.InputPage_ACTION_NOT_IMPL);
        logger.debug("<-buildErrorRenderer"); //$NON-NLS-1$
        return renderer;
    }
    private IRenderer buildInstallDirRenderer() {
        logger.debug("->buildInstallDirRenderer"); //$NON-NLS-1$
        TextBoxRender renderer = new TextBoxRender();
        renderer.setLabel(Messages.Cmdline_Installdir_Label);
        // The current installDir value becomes the default, so an earlier answer or a scripted
        // value is offered again.
        String defaultValue = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("installDir")); //$NON-NLS-1$
        logger.debug("<-buildInstallDirRenderer"); //$NON-NLS-1$
        return renderer;
    }
    /**
     * Prompt defaulting to N; configureRenderers hides it for every action and shows it again only
     * for REVERT.
     */
    private IRenderer buildConfirmBackupRenderer() {
        logger.debug("->buildConfirmBackupRenderer"); //$NON-NLS-1$
        RevertResultRender renderer = new RevertResultRender();
        renderer.setLabel(Messages.Cmdline_TimeMachine_Backup_Agreement_label);
        renderer.setDefaultValue("N"); //$NON-NLS-1$
        logger.debug("<-buildConfirmBackupRenderer"); //$NON-NLS-1$
        return renderer;
    }
    private IRenderer buildInventoryFileRenderer() {
        logger.debug("->buildInventoryFileRenderer"); //$NON-NLS-1$
        TextBoxRender renderer = new TextBoxRender();
        // Starts with an empty default; validateRendererInput shows it only when the image choice
        // is C.
        renderer.setLabel(Messages.Cmdline_InventoryFile_Label);
        renderer.setDefaultValue(""); //$NON-NLS-1$
        renderer.setInput(getApplication().getUserInput("installDir")); //$NON-NLS-1$
        logger.debug("<-buildInventoryFileRenderer"); //$NON-NLS-1$
        return renderer;
    }
    /**
     * One builder serves both user id and password: input names the user input to read and fill,
     * and hideInput asks the text box not to echo what is typed.
     */
    private IRenderer buildCredentialRenderer(String input, String label, boolean hideInput) {
        logger.debug("->buildCredentialRenderer " + input); //$NON-NLS-1$
        TextBoxRender renderer = new TextBoxRender(hideInput);
        renderer.setLabel(label);
        renderer.setDefaultValue(application.getUserInput(input).getValue());
        renderer.setInput(getApplication().getUserInput(input));
        // Empty answers go on to the login, which refuses them as bad credentials.
        renderer.setAllowNull(true);
        logger.debug("<-buildCredentialRenderer"); //$NON-NLS-1$
        return renderer;
    }
    private IRenderer buildScriptFileRenderer() {
        logger.debug("->buildScriptFileRenderer"); //$NON-NLS-1$
        TextBoxRender renderer = new TextBoxRender();
        renderer.setLabel(Messages.Cmdline_Scriptfile_Label);
        String defaultValue = application.getUserInput("scriptFile").getValue(); //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("scriptFile")); //$NON-NLS-1$
        logger.debug("<-buildScriptFileRenderer"); //$NON-NLS-1$
        return renderer;
    }
    /**
     * A missing or empty saved answer falls back to N, so the prompt never offers a blank default.
     */
    private IRenderer buildScriptCheckBoxRenderer() {
        logger.debug("->buildScriptCheckBoxRenderer"); //$NON-NLS-1$
        CheckBoxRender renderer = new CheckBoxRender();
        renderer.setLabel(Messages.Cmdline_Script_Confirm_Label);
        String defaultValue = application.getUserInput("scriptConfirm").getValue(); //$NON-NLS-1$
        if(defaultValue == null || defaultValue.equals("")) //$NON-NLS-1$
            defaultValue = "N"; //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("scriptConfirm")); //$NON-NLS-1$
        logger.debug("<-buildScriptCheckBoxRenderer"); //$NON-NLS-1$
        return renderer;
    }
    /**
     * Uses the same defaulting as the script box: a blank saved installSP answer becomes N.
     */
    private IRenderer buildInstallSPCheckBoxRenderer() {
        logger.debug("->buildInstallSPCheckBoxRenderer"); //$NON-NLS-1$
        CheckBoxRender renderer = new CheckBoxRender();
        renderer.setLabel(Messages.Cmdline_Install_SP_Confirm_Label);
        String defaultValue = application.getUserInput("installSP").getValue(); //$NON-NLS-1$
        if(defaultValue == null || defaultValue.equals("")) //$NON-NLS-1$
            defaultValue = "N"; //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("installSP")); //$NON-NLS-1$

        logger.debug("<-buildInstallSPCheckBoxRenderer"); //$NON-NLS-1$
        return renderer;
    }
    private IRenderer buildEmpowerFixImageCheckBoxRenderer() {
        logger.debug("->empowerFixImageCheckBoxRenderer"); //$NON-NLS-1$
        // Three-option box with I, L and C; the third option is the first character of the string
        // C.
        CheckBoxRender renderer = new CheckBoxRender('I', 'L', "C".charAt(FIRST_CHAR)); //$NON-NLS-1$
        renderer.setLabel(Messages.Cmdline_EmpowerFixImage_Label);
        String defaultValue = application.getUserInput("createEmpowerImage").getValue(); //$NON-NLS-1$
        // Any saved value other than exactly I, L or C falls back to I, including blank and
        // lowercase values; a saved "l", for example, becomes "I" because equals here is
        // case-sensitive.
        if(defaultValue == null || defaultValue.equals("") || (!defaultValue.equals("I") && !defaultValue.equals("L") && !defaultValue.equals("C"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            defaultValue = "I"; //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("createEmpowerImage")); //$NON-NLS-1$

        logger.debug("<-empowerFixImageCheckBoxRenderer"); //$NON-NLS-1$
        return renderer;
    }
    private IRenderer buildDiagnoserKeyRenderer() {
        logger.debug("->buildDiagnoserKeyRenderer"); //$NON-NLS-1$
        TextBoxRender renderer = new TextBoxRender();
        renderer.setLabel(Messages.Cmdline_DiagnoserKey_Label);
        // A key already held in the context wins over the saved diagnoserKey answer, but the
        // prompt stays bound to diagnoserKey, so whatever the user types lands there.
        String defaultValue = (application.getContext().getSPKey() != null) ? (application.getContext().getSPKey())
                : (application.getUserInput("diagnoserKey").getValue()); //$NON-NLS-1$
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("diagnoserKey")); //$NON-NLS-1$
        logger.debug("<-buildDiagnoserKeyRenderer"); //$NON-NLS-1$
        return renderer;
    }

    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
        logger.debug("->validateRendererInput"); //$NON-NLS-1$
        // X, in either case, ends the run from any prompt before any prompt-specific check runs.
        if (renderer.getInputValue().equalsIgnoreCase("X")) //$NON-NLS-1$
        {
            nextFlow = RenderFlowControl.EXIT;
        }
        else if (renderer.getName().equals(InputPage.RENDER_CHECKBOX_SCRIPT))
        {
            // Reads the bound user input; isCheckBoxSelected then reads the same scriptConfirm
            // input again.
            String value = renderer.getInput().getValue();
            if (isValidCheckBoxInput(value))
            {
                // The script box follows the answer: shown for Y, skipped for N.
                if (!isCheckBoxSelected("scriptConfirm")) //$NON-NLS-1$
                {
                    getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(true);
                }
                else
                {
                    getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(false);
                }
            }
            else
            {
                // RENDER_INVALID asks the same prompt again; anything but Y or N in either case,
                // such as "yes", lands here.
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        }
        else if (renderer.getName().equals(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE)) {
            // The cast holds because this key is registered with a CheckBoxRender in buildPage.
            CheckBoxRender chk = (CheckBoxRender) renderer;
            String value = renderer.getInput().getValue();
            if (value.equalsIgnoreCase(chk.getFirstOption()) || value.equalsIgnoreCase(chk.getSecondOption())
                    || value.equalsIgnoreCase(chk.getThirdOption())) {
                if(value.equalsIgnoreCase("L")){
                    getRenderer(InputPage.RENDER_TEXTBOX_INSTALLDIR).setSkip(true);
                    getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
                } else if(value.equalsIgnoreCase("C")) {
                    getRenderer(InputPage.RENDER_TEXTBOX_INSTALLDIR).setSkip(true);
                    getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(false);
                }else {
                    getRenderer(InputPage.RENDER_TEXTBOX_INSTALLDIR).setSkip(false);
                    getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
                }
            } else {
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        }
        else if (renderer.getName().equals(InputPage.RENDER_CHECKBOX_INSTALL_SP))
        {
            String value = renderer.getInput().getValue();
            if (isValidCheckBoxInput(value))
            {
                // Only an N answer changes anything here, by hiding the diagnoser key prompt; a Y
                // leaves that prompt's skip flag as configureRenderers or an earlier answer left
                // it.
                if (!isCheckBoxSelected("installSP")) //$NON-NLS-1$
                {
                    getRenderer(InputPage.RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
                }
            }
            else
            {
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        }

        logger.debug("<-validateRendererInput nextFlow = " + nextFlow.name()); //$NON-NLS-1$
        return nextFlow;
    }

    @Override
    public RenderFlowControl validate(RenderFlowControl nextFlow) {
        logger.debug("->validate nextFlow = " + nextFlow.name()); //$NON-NLS-1$

        // if previous or Exit is selected in navbar return to main loop
        String value = getRenderer(InputPage.RENDER_NAVBAR_BIDIRECTION).getInputValue();
        // D and C are passed through in the same way as previous; none of these three answers
        // starts input validation or network work.
        if (("P".equalsIgnoreCase(value)) || "D".equalsIgnoreCase(value) || "C".equalsIgnoreCase(value))
        {
            return nextFlow;
        }
        AppContext appContext = application.getContext();
            AppAction action = appContext.getAction();
            // The password encryption utility needs none of the checks or network steps below.
            if (action == AppAction.UTILITY_PASSWORD_ENCRYPTION) {

                logger.debug("->validate pass enc return nextFlow = " + nextFlow.name()); //$NON-NLS-1$
                return nextFlow;
            }

        // Local input checks run before any login, so a bad value costs no network call.
        IStatus status = application.validateUserInputs().getStatus();
        if (!status.isOK()) {
            logger.debug("->validate validateUserInputs status = " + status); //$NON-NLS-1$
            setInvalidInput(true, status.getMessage());
            nextFlow = RenderFlowControl.PAGE_INVALID;
            logger.debug("<-validate app dialog yes nextFlow= " + nextFlow.name()); //$NON-NLS-1$

            AppArgs appArgs = application.getAppArgs();
            String strArgValue=appArgs.getArgValue("action"); //$NON-NLS-1$
            // For the command-line app, a failed check ends the run instead of asking again when
            // three things hold: the action argument is the image install menu or viewImageFixes,
            // and the ignore-installed-in-tree flag is set.
            if(appContext.getAppType().equals("app_cmdline") && strArgValue!=null && (strArgValue.equalsIgnoreCase(AppArgs.INSTALL_FIX_IMAGE_MENU) || strArgValue.equalsIgnoreCase("viewImageFixes") ) && appContext.isIgnoreInstalledInTree()) //$NON-NLS-1$ //$NON-NLS-2$
            {
                nextFlow = RenderFlowControl.EXIT;
            }

            return nextFlow;
        }
        // Attach dialog listener
        application.registerDialogListener(new IFixDialogListener() {
            @Override
            public IFixDialog.Response onDialog(IFixDialog dialog) {

                return InputPage.this.showAppDialog(dialog);
            }
        });
        // The response's subtype decides the branches below: a connection failure may ask for a
        // proxy, a self-update check may add the update page, and a finished self update ends the
        // run.
        AppResponse response = performAppOperations();

        IStatus stat = response.getStatus();
        Throwable exception = stat.getException();
        final String strMessage = stat.getMessage();

        //If Proxy required(Needed To Download SUM) is not provided prompt for further action
        if(!stat.isOK() &&  response instanceof AppResponse.Connection &&  ((AppResponse.Connection) response).isPromptForProxy()){
                logger.error(strMessage,exception);

            AbstractFixDialog dialog = new AppDialog() {
                    @Override
                    public String getMessage() {
                        return Messages.InputPage_PROXY_REQUIRED;
                    }

                    @Override
                    public IFixDialog.Type getType() {
                        return IFixDialog.Type.YES_NO;
                    }
                };
                // With NO as the silent-mode response, a silent run skips the proxy page and takes
                // the PAGE_INVALID path below.
                dialog.setSilentModeResponse(IFixDialog.Response.NO);
                final IFixDialog.Response dialogRes = showAppDialog(dialog);
                if(dialogRes == IFixDialog.Response.YES ){
                    // YES inserts a ProxyPage and moves on to the next page.
                    insertPage(new ProxyPage(isSilent()));
                    nextFlow = RenderFlowControl.PAGE_NEXT;
                    logger.debug("<-validate app dialog yes nextFlow= " + nextFlow.name()); //$NON-NLS-1$
                    return nextFlow;
                }
                nextFlow = RenderFlowControl.PAGE_INVALID;
                logger.console(strMessage);
            logger.debug("<-validate app dialog yes nextFlow = PAGE_INVALID");  //$NON-NLS-1$
            return nextFlow;
        }

        // if a non-silent self update is available, insert the self update page first
        if(stat.isOK() &&  response instanceof AppResponse.SelfUpadteCheck &&  ((AppResponse.SelfUpadteCheck) response).isSelfupdateAvailable() && !((AppResponse.SelfUpadteCheck) response).isSilentSelfUpdate()){
            // This branch requires a non-silent update, so the second operand is false and the
            // page's own silent flag alone decides; a silent page gets a silent SelfUpdatePage.
            boolean silent = isSilent() || ((AppResponse.SelfUpadteCheck) response).isSilentSelfUpdate() ? true : false;
            insertPage(new SelfUpdatePage(silent));
            nextFlow = RenderFlowControl.PAGE_NEXT;
            logger.debug("<-validate SelfUpdatePage nextFlow= " + nextFlow.name()); //$NON-NLS-1$
            return nextFlow;
        }
        // if self update is done then return EXIT
        if(stat.isOK() && response instanceof AppResponse.SelfUpdate){
            nextFlow = RenderFlowControl.EXIT;
            logger.debug("<-validate SelfUpdatePage EXIT nextFlow= " + nextFlow.name()); //$NON-NLS-1$
            return nextFlow;
        }
        // General failure handling; every branch below prints the message to standard output.
        if(!stat.isOK()){

            if (exception != null)
                logger.error(strMessage, exception);
            // Silent installs can retry only on code 1, while interactive runs ask again in every
            // case.
            if (appContext.isSilentInstall()) {
            // The status is marked with -1 first (an exit code marked before stays). Code 1 asks
            // again; any other code, as a rejected login's 25, ends the run.
            CoreUtil.markDetailedError(stat, -1);
            if(stat.getCode() != 1) {
                nextFlow=RenderFlowControl.EXIT;
                System.out.println(strMessage);
             }
            else if(stat.getCode()  ==  1){
                System.out.println(strMessage);
                this.setInvalidInput(true, strMessage);
                nextFlow = RenderFlowControl.PAGE_INVALID;
            }
            }
            else {
                // Interactive runs show the message against the page and ask again, whatever the
                // status code.
                System.out.println(strMessage);
                this.setInvalidInput(true, strMessage);
                nextFlow = RenderFlowControl.PAGE_INVALID;
        }
            logger.debug("<-validate SelfUpdatePage !response.getStatus().isOK nextFlow= " + nextFlow.name()); //$NON-NLS-1$
            return nextFlow;
        }
        // Reached only when the operations succeeded and no branch above matched, for example
        // after a fetched fix tree; the caller's proposed flow goes on unchanged.
        logger.debug("<-validate finally nextFlow= " + nextFlow.getClass().getName()); //$NON-NLS-1$
        return nextFlow;
    }

    /**
     * Runs the network steps in a fixed order and returns the first response that needs handling:
     * login, then the update check, then either the update or the fix-tree fetch. Any failing step
     * is returned as it is, and the later steps do not run.
     */
    private AppResponse performAppOperations(){
        boolean skipSUMUpdate = false;
        AppResponse response=null;
    // A failed login stops here. Interactive runs close the application and exit the process with
    // code 65, while silent runs return the failure for validate to handle.
    response = application.loginEmpower(new NullProgressMonitor());
        if (!response.getStatus().isOK())
        {
        System.out.println("Invalid credentials. Please, check Connectivity settings..."); //$NON-NLS-1$
            if (!application.isSilentInstall())
            {
                application.close();
                System.exit(Integer.parseInt("65"));
            }
            return response;
        }
    // check for updates
    response = application.checkForSumUpdate(new NullProgressMonitor());
    // A failed update check is returned before the cast below.
    if (!response.getStatus().isOK())
    {
    	return response;
    }
    // The cast relies on a successful update check returning this subtype.
    AppResponse.SelfUpadteCheck respSelfUpadte=(AppResponse.SelfUpadteCheck)response;

    // An update that needs a newer Java than this runtime is reported as an error instead of being
    // installed or offered.
    if(respSelfUpadte.isSelfupdateAvailable() && !respSelfUpadte.isSumUpdateCompatibleWithJava())
    {
    	skipSUMUpdate = true ;
        logger.debug(Messages.InputPage_NOT_COMPATIBLE_JAVA); //$NON-NLS-1$

        int iClassFileMajorVersion = respSelfUpadte.getClassVersionRequired();
        // class file major version minus 44 gives the Java version (e.g. 52 -> 8)
        String strReqVer=Integer.toString(iClassFileMajorVersion - 44);
        StringBuilder sb= new StringBuilder();
        // The message names the required Java version twice, around the running runtime version; a
        // required class version of 55, for example, gives 11.
        sb.append(Messages.JavaClassVerBad).append(strReqVer).append(' ').append(Messages.JavaClassVerBad1).append(' ').append(System.getProperty("java.runtime.version")).append(' ').append(Messages.JavaClassVerBad2).append(strReqVer).append(' ').append(Messages.JavaClassVerBad3);
        String strMess =sb.toString();
        logger.debug(strMess);
        logger.debug(Messages.SET_EXIT_CODE + -1);
        // The error status is created with code 0 and marked with exit code -1 before it replaces
        // the check response's status, so validate handles it as a general failure.
        Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", 0, strMess, new RuntimeException(strMess)); //$NON-NLS-1$
       CoreUtil.markDetailedError(status, -1);

        response.setStatus(status);
        return response;

        }
    // With no update, the code goes straight to the fix tree. An interactive update returns the
    // check so that validate inserts SelfUpdatePage, and a silent update falls through to
    // updateSUM.
    if (!respSelfUpadte.isSelfupdateAvailable())
    {
    	skipSUMUpdate = true ;
    }
    else if(respSelfUpadte.isSelfupdateAvailable() && !respSelfUpadte.isSilentSelfUpdate())
    {
        return response;
    }


    // The update result is returned without fetching the fix tree, and validate ends the run when
    // it succeeded.
    if(!skipSUMUpdate)
    {
    	// update to latest sum version
        response = application.updateSUM(new NullProgressMonitor());
        return response;
    }
    // the fix tree is not fetched for REVERT
    if(application.getContext().getAction() != AppAction.REVERT) {
        response = application.getFixTree(new NullProgressMonitor());
    }
    // For REVERT, the response returned here is the successful update check.
    return response;
    }

    /**
     * True only for a non-null saved answer equal to Y in either case; a null or blank value
     * counts as not selected.
     */
    private boolean isCheckBoxSelected(String input) {
        String confirmScript = application.getUserInput(input).getValue();

        return confirmScript != null && confirmScript.equalsIgnoreCase("Y"); //$NON-NLS-1$
    }

    /**
     * Accepts Y or N in either case; any other text, blank included, is rejected.
     */
    private boolean isValidCheckBoxInput(String value) {
        if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("N")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the initial skip flags in this order: the script box from the saved scriptConfirm
     * answer, the backup prompt hidden, the credentials by the rule below, then per-action hiding
     * in the switch. Apart from the REVERT case, every case only hides prompts.
     */
    private void configureRenderers(AppAction action) {
        // Read from the context's silent-install flag, which is separate from the page's own
        // silent flag, and passed on to the revert pages.
        boolean isSilentPage = application.getContext().isSilentInstall();
        getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(!isCheckBoxSelected("scriptConfirm")); //$NON-NLS-1$
        getRenderer(InputPage.RENDER_CONFIRM_BACKUP).setSkip(true);
        // The fix server credentials are asked for where the action goes to the fix server; silent
        // runs take them from their script or the credentials store.
        getRenderer(InputPage.RENDER_TEXTBOX_USERID).setSkip(isSilent() || !AppAction.isOnlineAction(action));
        getRenderer(InputPage.RENDER_TEXTBOX_PASSWORD).setSkip(isSilent() || !AppAction.isOnlineAction(action));
        switch (action) {
        case INSTALL_ONLINE:
        	getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
        	getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
          break;

        case INSTALL_IMAGE:
            getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
        getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
          break;

        case UNINSTALL:
          // skip fields that are not relevant
          getRenderer(InputPage.RENDER_CHECKBOX_INSTALL_SP).setSkip(true);
          getRenderer(InputPage.RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
        getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
          break;

        case INSTALL_SCRIPT:
          // Script installs hide the credentials whatever the online check above decided.
          getRenderer(InputPage.RENDER_TEXTBOX_USERID).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_PASSWORD).setSkip(true);
          getRenderer(InputPage.RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
        getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
        getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);

          break;

        case CREATE_IMAGE:
          // Image creation keeps the image and inventory prompts; validateRendererInput then picks
          // the install dir or the inventory file from the I, L or C answer.
          getRenderer(InputPage.RENDER_CHECKBOX_SCRIPT).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(true);
          break;

        case CREATE_SCRIPT:
          getRenderer(RENDER_CHECKBOX_INSTALL_SP).setSkip(true);
          getRenderer(RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
          getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
          getRenderer(InputPage.RENDER_CHECKBOX_SCRIPT).setSkip(true);
          // The script box's skip flag was already set from the earlier scriptConfirm value at the
          // top of this method; forcing Y here affects later readers of scriptConfirm, not that
          // flag in this call.
          getApplication().getUserInput("scriptConfirm").setValue("Y"); //$NON-NLS-1$ //$NON-NLS-2$
          break;

        // CACHE_INSTALL has no statements and falls through, so it hides the same prompts as
        // VIEW_INSTALLED.
        case CACHE_INSTALL:

        case VIEW_INSTALLED:
          getRenderer(RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
          getRenderer(InputPage.RENDER_CHECKBOX_INSTALL_SP).setSkip(true);
        getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
        getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
          getRenderer(InputPage.RENDER_CHECKBOX_SCRIPT).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(true);
          break;

        case VIEW_AVAILABLE_FIXES:
          getRenderer(InputPage.RENDER_CHECKBOX_INSTALL_SP).setSkip(true);
          getRenderer(RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
        getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
        getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
          getRenderer(InputPage.RENDER_CHECKBOX_SCRIPT).setSkip(true);
          getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(true);
          break;

        case REVERT:
          // Revert keeps only the backup confirmation and install dir prompts on this page and
          // queues four revert pages, inserted from the fourth down to the first.
          skipAllRenderers();
          getRenderer(RENDER_CONFIRM_BACKUP).setSkip(false);
          insertPage(new RevertMachinePage4(isSilentPage));
          insertPage(new RevertMachinePage3(isSilentPage));
          insertPage(new RevertMachinePage2(isSilentPage));
          insertPage(new RevertMachinePage1(isSilentPage));
          break;

        default:
          // An unknown action only prints a message, and the skip flags set before the switch stay
          // as they are.
          System.out.println(Messages.InputPage_INVALID_ACTION);
          break;
        }
    }

    /**
     * Runs each time the page is drawn, so the lock is released whenever the user comes back to
     * this page.
     */
    @Override
    public RenderFlowControl render()
        {
        // Free install dir lock if held
        CoreUtil.releaseInstallDirLock();
        return super.render();
        }

    /**
     * Hides eleven of the thirteen prompts registered in buildPage; the install dir box and the
     * backup confirmation keep their current flags.
     */
    private void skipAllRenderers()
    {
      getRenderer(InputPage.RENDER_CHECKBOX_EMPOWER_IMAGE).setSkip(true);
      getRenderer(InputPage.RENDER_CHECKBOX_INSTALL_SP).setSkip(true);
      getRenderer(InputPage.RENDER_CUSTOM_DIAGNOSER_KEY).setSkip(true);
      getRenderer(InputPage.RENDER_TEXTBOX_INVENTORY_FILE).setSkip(true);
      getRenderer(InputPage.RENDER_TEXTBOX_USERID).setSkip(true);
      getRenderer(InputPage.RENDER_TEXTBOX_PASSWORD).setSkip(true);
      getRenderer(InputPage.RENDER_CHECKBOX_SCRIPT).setSkip(true);
      getRenderer(InputPage.RENDER_TEXTBOX_SCRIPT).setSkip(true);
      getRenderer(InputPage.RENDER_NAVBAR_BIDIRECTION).setSkip(true);
      getRenderer(InputPage.RENDER_ERROR_MESSAGE).setSkip(true);
      getRenderer(InputPage.RENDER_EXIT).setSkip(true);
    }
}
