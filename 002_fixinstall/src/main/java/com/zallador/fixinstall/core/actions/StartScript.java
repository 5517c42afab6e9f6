/*
 * Runs one external script or command as a child process for a fix, optionally through sudo, and
 * turns the outcome into a response status. execute stores the context and options in fields that
 * the helpers read, so those helpers only work once execute has started. It checks the script
 * arguments, may skip the run by platform, and builds the command line from an optional sudo
 * prefix, the script and the ordered 'parameter' options. It adds 'env.' options to the process
 * environment and waits for the process with the configured timeout. When the script exits with 0,
 * checkIfProfilesMustBeStartedAreStopped may register SPM or CCE profiles as stopped.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartScript implements IFixAction {

    public static final String ACTION_NAME = "startScript";

    /**
     * The three script keys are mutually exclusive (see validate): 'script' is resolved against
     * the installation base directory, 'scriptAbsPath' is used as given, and 'scriptNoPath' runs
     * as a bare command without the sh wrapper under sudo.
     */
    public static final String SCRIPT = "script";

    public static final String SCRIPT_ABS_PATH = "scriptAbsPath";

    public static final String SCRIPT_NO_PATH = "scriptNoPath";

    /**
     * Absent or 'TRUE' in any case marks a Windows-only script, and any other value marks a
     * non-Windows script; ignored entirely when targetPlatform is set.
     */
    public static final String WINDOWS = "windows";

    public static final String TARGET_PLATFORM = "targetPlatform";

    /**
     * Passed as-is to the output consumer's waitFor; missing or non-numeric values fall back to 0.
     */
    public static final String TIMEOUT = "timeout";

    public static final String USE_SUDO = "useSUDO";

    /**
     * One of 'skip', 'fail' or 'execute' (any case, trimmed), consulted only when sudo is
     * requested but not confirmed; blank means 'fail'.
     */
    public static final String NO_SUDO_BEHAVIOR = "noSUDOBehavior";

    public static final String NO_SUDO_MESSAGE = "noSUDOMessage";

    /**
     * Prefix of argument keys whose numeric suffix orders them, e.g. 'parameter1', 'parameter2'.
     */
    public static final String PARAMETER = "parameter";

    /**
     * Keys like 'env.JAVA_HOME' become the process variable JAVA_HOME.
     */
    public static final String ENVIRONMENT = "env.";

    public static final String EXIT_CODE_CHECK = "exitCodeCheck";

    /**
     * Matched case-insensitively and only at the start of a value.
     */
    private static final String PL_INSTALL_DIR = "${install.dir}";

    /**
     * Set at the start of each execute call and read by the helpers below, including
     * getScriptToExecute when the skip dialog builds its message later.
     */
    private IFixActionContext context;

    private Map<String, String> options;

    public String getName() {
        return ACTION_NAME;
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Returns OK when the run is skipped by platform, skipped by noSUDOBehavior 'skip', or after
     * the process was started and waited for. Returns ERROR on a validation problem, a missing
     * sudo password, noSUDOBehavior 'fail', an IOException or a failed exit-code check. Without
     * exitCodeCheck, a non-zero exit code still yields OK.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) {
        this.context = context;
        this.options = options;

        IFixLogger log = context.getLogger();
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        try {
            try {
                validate();

            } catch (IllegalArgumentException iae) {
                log.warn(iae.getMessage());
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions", iae.getMessage()));
                return response;
            }

            // A platform mismatch is not an error: the action reports OK without starting
            // anything.
            if (stopScriptExecution()) {
                response.setStatus(Status.OK_STATUS);
                return response;
            }

            List<String> parameters = new ArrayList<String>();
            Map<String, String> envs = new HashMap<String, String>();
            String script;

            //Add the parameters for the script execution
            boolean useSudo = useSudo();
            // Short-circuits so the sudo panel is consulted only when useSUDO applies; on Windows
            // useSudo is always false.
            boolean sudoAvailable = useSudo && sudoAvailable();

            String sudoPassword = null;
            if (sudoAvailable) {
                if (context.isSudoCacheClearable()) {
                    executeSudoClearCache(log);
                }
                //Run the script via sudo
                log.debug("Preparing the script execution CLI command.");
                parameters.add("sudo");
                parameters.add("-S");
                // For 'script' or 'scriptAbsPath' the command becomes sudo -S sh <script> ..., and
                // for 'scriptNoPath' it becomes sudo -S <command> .... With -S, sudo reads the
                // password from standard input, which is written after the process starts.
                if (isExecutingScript()) {
                    //The script/absolute path is used, so it is run through sh
                    parameters.add("sh");
                }
                IProductPanel sudoPanel = context.getInputPanel("sudo.panel");
                // The panel is known to exist here, because sudoAvailable returned true only for a
                // non-null panel.
                sudoPassword = sudoPanel.getProductInput("sudoPassword").getValue();
                if (sudoPassword == null || sudoPassword.length() == 0) {
                    String message = "Script should be started with sudo rights, but SUDO password is not set!";
                    log.warn(message);
                    response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions", message));
                    return response;
                }
            }
            else if (useSudo && !sudoAvailable) {
                // Reached when useSUDO is set but the sudo panel is missing or not confirmed with
                // 'Y'.
                String noSudoBehavior = options.get(NO_SUDO_BEHAVIOR);

                //If the argument is not presented then the default value is "fail"                
                if (noSudoBehavior == null || noSudoBehavior.trim().equals("")) {
                    noSudoBehavior = "fail";
                }
                noSudoBehavior = noSudoBehavior.trim();
                // 'skip' queues an OK-only dialog that also answers OK in silent mode, shown after
                // install or after uninstall depending on the current phase, and reports success
                // without running the script.
                if ("skip".equalsIgnoreCase(noSudoBehavior)) {
                    ActionDialog actionDialog = new ActionDialog() {

                        @Override
                        public String getMessage() {
                            // Built when the dialog asks for it; a blank noSUDOMessage falls back
                            // to a default naming the script.
                            String noSudoMessage = options.get(NO_SUDO_MESSAGE);
                            if (noSudoMessage == null || noSudoMessage.trim().equals("")) {
                                noSudoMessage = "Script execution skipped as SUDO is not available("
                                        + getScriptToExecute() + ")";
                            }
                            return noSudoMessage;
                        }
                    };
                    actionDialog.setType(IFixDialog.Type.OK);
                    actionDialog.setSilentModeResponse(IFixDialog.Response.OK);

                    //Show message
                    if (context.isInstall()) {
                        context.addPostInstallDialog(actionDialog);
                    } else {
                        context.addPostUnInstallDialog(actionDialog);
                    }

                    response.setStatus(Status.OK_STATUS);
                    return response;
                }
                else if (noSudoBehavior.equalsIgnoreCase("fail")) {

                    String errorMessgae = "Script should be started with sudo rights, but SUDO option is not selected!("
                            + getScriptToExecute() + ")";
                    response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions", errorMessgae));

                    return response;
                }
                else if (noSudoBehavior.equalsIgnoreCase("execute")) {
                    //Just continue with the execution
                }
                else {
                    throw new IllegalArgumentException("Illegal argument detected for noSUDOBehavior");
                }

            }

            // Added only after the sudo prefix, so the script follows sudo -S [sh] in the command
            // line.
            script = getScriptToExecute();
            parameters.add(script);

            List<String> notOrderedParam = new ArrayList<String>();
            SortedMap<Integer, String> orderedParam = new TreeMap<Integer, String>();

            // Only keys starting with 'parameter' are taken; values are used as-is except for a
            // leading ${install.dir}.
            for (Map.Entry<String, String> entry : options.entrySet()) {
                if (entry.getKey().startsWith(PARAMETER)) {
                    String paramValue = entry.getValue();

                    // The ${install.dir} variable will be resolved
                    if (paramValue.regionMatches(true, 0, PL_INSTALL_DIR, 0, PL_INSTALL_DIR.length())) {
                        // Example with base directory /opt/inst: '${install.dir}/bin/tool' becomes
                        // /opt/inst/bin/tool.
                        paramValue = resolvePath(paramValue);
                    }

                    int paramOrder = 0;
                    try {
                        String orderStr = entry.getKey().substring(PARAMETER.length());
                        // Ordering is numeric, not textual: parameter2 comes before parameter10.
                        // parameter01 and parameter1 both map to 1, and the later one in map
                        // iteration replaces the earlier.
                        paramOrder = Integer.parseInt(orderStr);
                        orderedParam.put(paramOrder, paramValue);
                    } catch (NumberFormatException nfe) {
                        log.warn("Parameters passed to \"StartScript\" must be prioritized, but \"" + entry.getKey()
                                + "\" is not.");
                        // A key with no numeric suffix, such as 'parameter' or 'parameterX', is
                        // kept but placed after all numbered ones, in map iteration order.
                        notOrderedParam.add(paramValue);
                    }
                }
            }
            // Example: parameter2=b, parameter1=a, parameterX=c gives the arguments a b c after
            // the script.
            parameters.addAll(orderedParam.values());
            parameters.addAll(notOrderedParam);

            // Get the environment variables for the script
            for (Map.Entry<String, String> entry : options.entrySet()) {
                if (entry.getKey().startsWith(ENVIRONMENT)) {
                    String envKey = entry.getKey().substring(ENVIRONMENT.length());
                    String envValue = entry.getValue();

                    // The ${install.dir} variable will be resolved
                    if (envValue.regionMatches(true, 0, PL_INSTALL_DIR, 0, PL_INSTALL_DIR.length())) {
                        envValue = resolvePath(envValue);
                    }

                    envs.put(envKey, envValue);
                }
            }

            log.info("Starting script: " + parameters);

            ProcessBuilder pb = new ProcessBuilder(parameters);
            //Whenever script is run via absolute path, working directory should be set with scripts location
            File scriptFile = new File(script);
            // A 'scriptNoPath' command, or any path that is not an existing file, leaves the
            // working directory inherited from this process; isFile already implies exists.
            if (scriptFile.isFile() && scriptFile.exists()) {
                pb.directory(scriptFile.getParentFile());
            }
            // These entries go on top of the environment the child inherits, replacing any
            // variable of the same name.
            pb.environment().putAll(envs);
            log.debug("Starting the process with Environments passed to script: " + pb.environment());

            final Process process = pb.start();
            // Created right after start and later used for waiting, the collected output and the
            // exit code.
            ProcessOutputConsumer consumer = new ProcessOutputConsumer(process, true, log);

            if (sudoAvailable && sudoPassword != null) {
                Writer pw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
                try {
                    log.debug("Sudo is needed. So, will provide the sudo pass... ");
                    // The password goes to sudo -S as a single line, and standard input is then
                    // closed, so the script itself gets end of input on stdin.
                    pw.append(sudoPassword).append("\r\n");
                } finally {
                    pw.flush();
                    pw.close();
                }
            }

            consumer.waitFor(getTimeout());

            log.info("The execution of script: " + "\"" + script + "\"" + " produced following output: "
                    + consumer.getOutputData());
            log.info("The execution of script: " + "\"" + script + "\"" + " following error output: "
                    + consumer.getErrorData());

            try {
                // getExitCode throws IllegalThreadStateException while the process is still
                // running after the wait; here that case is only logged.
                int iExitCode = consumer.getExitCode();
                log.info("The execution of script: " + "\"" + script + "\"" + " returned the exitcode: "
                        + iExitCode);
                //If exit code is 0 we need to handle profile start/stop
                if (iExitCode == 0) {
                    checkIfProfilesMustBeStartedAreStopped(log, parameters, envs, script);
                }
            } catch (IllegalThreadStateException e) {
                log.info("Cannot provide the exit code, SUM will continue after the execution of script: " + "\""
                        + script + "\"" + " WAS NOT FINISHED, therefore it is still RUNNING. ");
            }

            // If check exit code is true then return an error status when exit code <> 0 
            String checkExitCode = options.get(EXIT_CODE_CHECK);
            // With exitCodeCheck set to TRUE in any case, a process still running or a non-zero
            // exit code becomes an ERROR status; otherwise the exit code does not affect the
            // result.
            if (checkExitCode != null && checkExitCode.equalsIgnoreCase("TRUE")) {
                // If the process is still running no exit code is available and an error status
                // is returned.
                int iExitCode;
                try {
                    iExitCode = consumer.getExitCode();
                } catch (IllegalThreadStateException e) {
                    response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions",
                            "Script execution did not finish, the exit code is not available"));
                    return response;
                }
                if (iExitCode != 0) {
                    response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions",
                            "Script execution returned  non zero exit code:" + iExitCode));
                    return response;
                }
                //If exit code is 0 we need to handle profile start/stop
                checkIfProfilesMustBeStartedAreStopped(log, parameters, envs, script);
            }

        } catch (IOException e) {
            // Thrown by the process start or the password write, e.g. when the script cannot be
            // executed; reported as ERROR.
            log.error("An error has occurred during the execution of the script."
                    + " Here is the error message: " + e.getMessage());
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions",
                    "An error has occurred during the execution of the script", e));
            return response;
        }
        response.setStatus(Status.OK_STATUS);
        return response;

    } //End of main execution method

    /**
     * Clears the sudo credential cache for the current session by running "sudo -K".
     * 
     * @param log
     */
    private void executeSudoClearCache(IFixLogger log) {
        // The sudo -K process is started but not waited for, and a failure to start it is only
        // logged, so the script run goes ahead either way.
        log.debug("Adding sudo -K; to the execution. SUDO cache will be cleaned for the current session!");
        try {
            Runtime.getRuntime().exec(new String[] { "sudo", "-K" }, null);
        } catch (IOException e) {
            log.error("Failed the execution of following sudo command: \"sudo -K\"", e);
        }

    }

    /**
     * Registers the SPM or CCE profile as stopped, so it is started again later,
     * when the executed script belongs to SPM or CCE and product startup is enabled.
     * 
     * @param log
     * @param parameters
     * @param envs
     * @param strScriptExec
     */
    private void checkIfProfilesMustBeStartedAreStopped(IFixLogger log, List<String> parameters,
        Map<String, String> envs, String strScriptExec) {
        log.debug("checkIfProfilesMustBeStartedAreStopped called during the execution of the script. "
                + "Parameters are [" + parameters + "] and envs are [" + envs + "]");

        // Upper-casing with a fixed locale makes the SPM/CCE directory test case-insensitive, e.g.
        // /opt/spm/bin/startup.sh matches '/SPM/'.
        String strScriptExecUpperCase = strScriptExec.toUpperCase(Locale.ENGLISH);

        boolean booIsSPM = strScriptExecUpperCase.indexOf(File.separator + "SPM" + File.separator) >= 0;
        boolean booIsCCE = strScriptExecUpperCase.indexOf(File.separator + "CCE" + File.separator) >= 0;
        // Both the platform separator form and the forward-slash form are checked, so on Windows a
        // path written with either slash matches.
        boolean booIsSPM2 = strScriptExecUpperCase.indexOf("/SPM/") >= 0;
        boolean booIsCCE2 = strScriptExecUpperCase.indexOf("/CCE/") >= 0;

        // Get the environment variables
        String envSPMStart = System.getenv("START_UPDATED_SPM");
        String envCCEStart = System.getenv("START_UPDATED_CCE");
        log.debug("checkIfProfilesMustBeStartedAreStopped START_UPDATED_SPM = [" + envSPMStart
                + "] and START_UPDATED_CCE = [" + envCCEStart + "]");

        // The environment variable enables the profile unless it is 'false' in any case, so an
        // unset variable counts as enabled.
        boolean envSPMStartBoo = Boolean.FALSE.toString().equalsIgnoreCase(envSPMStart) ? Boolean.FALSE : Boolean.TRUE;
        boolean envCCEStartBoo = Boolean.FALSE.toString().equalsIgnoreCase(envCCEStart) ? Boolean.FALSE : Boolean.TRUE;

        // Runs before the checks below and whatever the script is, whenever Settings reports a run
        // from SPM with an error.
        if (Settings.isRunFromSPM() && Settings.hasError()) {
            //Start both CCE and SPM if there was an error
            Settings.startSPMandCCE();
        }

        // System properties enable only when 'true' in any case; because they are OR-ed with the
        // environment flag, they matter only when that variable is 'false'.
        boolean sysSPMStartBoo = Boolean.parseBoolean(System.getProperty("START_UPDATED_SPM"));
        boolean sysCCEStartBoo = Boolean.parseBoolean(System.getProperty("START_UPDATED_CCE"));

        log.debug("envSPMStartBoo is " + envSPMStartBoo + " and envCCEStartBoo is " + envCCEStartBoo
                + " and sysSPMStartBoo is " + sysSPMStartBoo + " and sysCCEStartBoo is " + sysCCEStartBoo);

        log.debug("isDisableProductsStartup is " + Settings.isDisableProductsStartup());

        //The profile is added unless START_UPDATED_* disables it, the script does not belong to
        //the product or products startup is disabled
        if ((envSPMStartBoo || sysSPMStartBoo) && (booIsSPM2 || booIsSPM) && !Settings.isDisableProductsStartup()) {
            log.debug("checkIfProfilesMustBeStartedAreStopped SPM profile added for SAGPostCommitPhase START.");
            // Example: script /opt/inst/SPM/bin/startup.sh, with START_UPDATED_SPM unset and
            // product startup not disabled, registers the SPM profile with the same command line
            // and environment used for this run.
            CoreUtil.addStoppedOsgiProfile("SPM", strScriptExec, parameters, envs, log);
        }
        else {
            log.debug("checkIfProfilesMustBeStartedAreStopped SPM profile NOT added for SAGPostCommitPhase START.");
        }

        if ((envCCEStartBoo || sysCCEStartBoo) && (booIsCCE2 || booIsCCE) && !Settings.isDisableProductsStartup()) {
            log.debug("checkIfProfilesMustBeStartedAreStopped CCE profile added for SAGPostCommitPhase START.");
            CoreUtil.addStoppedOsgiProfile("CCE", strScriptExec, parameters, envs, log);
        }
        else {
            log.debug("checkIfProfilesMustBeStartedAreStopped CCE profile NOT added for SAGPostCommitPhase START.");
        }

    }

    private void validate() {
        // Counts how many of the three script keys have non-null values; exactly one is accepted.
        int scriptParam = 0;
        if (options.get(SCRIPT) != null) {
            scriptParam++;
        }
        if (options.get(SCRIPT_ABS_PATH) != null) {
            scriptParam++;
        }
        if (options.get(SCRIPT_NO_PATH) != null) {
            scriptParam++;
        }

        if (scriptParam == 0) {
            throw new IllegalArgumentException("The script to start is not specified.");

        } else if (scriptParam > 1) {
            throw new IllegalArgumentException("Only one of the scrip parameters must be specified: \""
                    + SCRIPT + "\", \"" + SCRIPT_ABS_PATH + "\" or \"" + SCRIPT_NO_PATH + "\".");

        }
    }

    private boolean stopScriptExecution() {
        // Any targetPlatform value, even an empty one, disables the Windows check entirely.
        if (options.get(TARGET_PLATFORM) != null) {
            return false;
        }
        String temp = options.get(WINDOWS);

        // Example: windows='false' on Linux runs the script, while windows absent on Linux stops
        // it.
        boolean runOnWin = temp == null || temp.equalsIgnoreCase("TRUE");
        if (runOnWin) {
            if (DistManUtils.isWindows()) {
                return false; // We are on Windows and we need to run the script

            } else {
                return true; // We are on Unix but need to run windows script -> the execution must be stopped
            }
        } else {// we must run unix
            if (DistManUtils.isWindows()) {
                return true; // We are on Windows but need to run unix script -> the execution must be stopped
            }
            // We are on Unix and we need to run unix script

            return false;
        }
    }

    private boolean isExecutingScript() {
        // True for 'script' and 'scriptAbsPath', which are then run through sh under sudo.
        return options.get(SCRIPT_NO_PATH) == null;
    }

    private int getTimeout() {
        String timeoutStr = options.get(TIMEOUT);
        if (timeoutStr != null) {
            try {
                return Integer.parseInt(timeoutStr);
            } catch (NumberFormatException nfe) {
                context.getLogger().warn("Invalid value has been passed for the \"" + TIMEOUT + "\" parameter: "
                        + timeoutStr);
            }
        }
        // Returned for both a missing and an unparsable timeout; only the unparsable case is
        // logged.
        return 0;
    }

    private boolean useSudo() {
        // True only off Windows and when useSUDO is 'TRUE' in any case.
        return !(DistManUtils.isWindows() || !"TRUE".equalsIgnoreCase(options.get(USE_SUDO)));
    }

    private boolean sudoAvailable() {
        IProductPanel sudoPanel = context.getInputPanel("sudo.panel");
        if (sudoPanel == null) {
            context.getLogger().debug("Script should be started with sudo rights, but SUDO panel is unavailable!");
            return false;
        }

        // Only 'Y' in any case confirms sudo; any other answer means sudo is not available.
        String sudoConfirm = sudoPanel.getProductInput("sudoConfirm").getValue();

        return "Y".equalsIgnoreCase(sudoConfirm);
    }

    /**
     * Returns the script that must be executed
     */
    public String getScriptToExecute() {
        String script;
        // Checked in a fixed order, but after validate exactly one key is set; only 'script' is
        // resolved against the installation directory.
        if (options.get(SCRIPT) != null) {
            script = resolvePath(options.get(SCRIPT));

        } else if (options.get(SCRIPT_ABS_PATH) != null) {
            script = options.get(SCRIPT_ABS_PATH);

        } else {
            script = options.get(SCRIPT_NO_PATH);
        }

        return script;
    }

    /** Resolves ${install.dir} in a path */
    public String resolvePath(String relativePath) {
        // The placeholder is stripped only when it starts the value, matching in any case; the
        // rest is then always resolved against the base directory.
        if (relativePath.regionMatches(true, 0, PL_INSTALL_DIR, 0, PL_INSTALL_DIR.length())) {
            relativePath = relativePath.substring(PL_INSTALL_DIR.length());
        }

        // File nests a child that starts with a separator under the parent, so
        // '${install.dir}/bin/run.sh' with base /opt/inst gives /opt/inst/bin/run.sh, and a plain
        // 'bin/run.sh' gives the same result.
        File file = new File(context.getTargetInstallation().getBaseDirectory(), relativePath);
        return file.getAbsolutePath();
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }
}
