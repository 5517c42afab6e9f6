/*
 * Renames a file or directory, with both paths resolved against the target installation's base
 * directory, and retries after a ten-second pause each time it fails. Each failed attempt sets an
 * error status and calls getProcessLocking. On Windows that method runs WMIC and passes its CSV
 * output to logWMICOutput, which logs the ids of processes whose executable path contains the
 * source path. If every attempt fails, an OK-only dialog with the error text is queued to appear
 * after installation. A missing source gives an error status, and an existing target gives OK.
 */
package com.zallador.fixinstall.shared.actions.acs.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.shared.util.ScriptExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Rename a file or directory.
 *
 * Arguments:
 *  from=name - this is the old filename
 *  to=name - this is the new filename
 *  xtraMsg=name - append to error message when popup appears
 *  maxRetries=value - how often to retry renaming when failed
 */
public class RenameACSAction implements IFixAction {

    public String getName() {
        return "renameACS";
    }

    public boolean isSingleton() {
        return false;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        IFixLogger logger = context.getLogger();

        try {
            String sourceFileName = args.get("from");
            String targetFileName = args.get("to");
            String argXtraMessage = args.get("xtraMsg");
            String retries = args.get("maxRetries");
            // maxRetries is the total number of attempts, not the number of extra tries: with 3
            // the loop runs for i = 1, 2 and 3. With 0 or a negative value no rename is tried,
            // renameResult stays false and the failure dialog is queued, but no status is set.
            int maxRetries = 5;
            if (retries != null && !retries.trim().isEmpty()) {
                // A non-numeric value throws NumberFormatException, which the catch below reports
                // as an error status.
                maxRetries = Integer.parseInt(retries);
            }

            if (sourceFileName == null || sourceFileName.trim().isEmpty() ||
                targetFileName == null || targetFileName.trim().isEmpty()) {
                logger.error("Wrong arguments");
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions",
                                              "Wrong arguments"));
            } else {
                File installBaseDir = context.getTargetInstallation().getBaseDirectory();
                // Both names are taken relative to the installation base directory, so "lib/a" and
                // "lib/b" rename within base/lib.
                File sourceFile = new File(installBaseDir, sourceFileName);
                File targetFile = new File(installBaseDir, targetFileName);
                String processFoundString = "";

                // A rename is attempted only when the source exists and the target does not; every
                // other case goes to the else branch.
                if (sourceFile.exists() && !targetFile.exists()) {
                    // Run the rename command until it succeeds or the retry limit is reached.
                    boolean renameResult = false;
                    int i = 1;
                    while ((renameResult == false) && (i < maxRetries+1)) {
                        if (i > 1) {
                            logger.error("Attempting rename operation a " + i + ". time");
                        }
                        i++;
                        // File.renameTo reports most failures by returning false rather than
                        // throwing. A failure is followed by the 10-second sleep even after the
                        // last attempt, so five failed tries take about 50 seconds.
                        renameResult = sourceFile.renameTo(targetFile);
                        if (renameResult == true) {
                            response.setStatus(Status.OK_STATUS);
                        } else {
                            String statusText = "Renaming failed: " + sourceFile.getAbsolutePath() + " to " + targetFileName;
                            logger.error(statusText);
                            // The status is overwritten on each attempt, so a success on a later
                            // attempt replaces the earlier error with OK.
                            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));

                            // Display process(es) locking directory
                            processFoundString = getProcessLocking(context, sourceFile);

                            // Give the system time to release any system handles on the file.
                            Thread.sleep(10000);
                        }
                    }

                    // If renaming was not successful, notify the user with a popup after installation.
                    if (renameResult == false) {
                        String ls = System.getProperty("line.separator");
                        String xtraMessage = "";
                        if (argXtraMessage != null) {
                            xtraMessage = argXtraMessage;
                        }
                        // xtraMessage and processFoundString are appended directly after the line
                        // separator with no separator between them.
                        String errorMessage = "Renaming of " + sourceFile.getAbsolutePath() +
                                " to " + targetFile.getAbsolutePath() + " failed in Fix " +
                                context.getFixId() + ", " + context.getFixVersion() + ls +
                                "Please stop all running processes in directory " +
                                sourceFile.getAbsolutePath() + "." + ls + xtraMessage + processFoundString;
                        // The anonymous subclass captures errorMessage, which works only because
                        // the variable is effectively final.
                        ActionDialog dialog = new ActionDialog() {
                            @Override
                            public String getMessage() {
                                return errorMessage;
                            }
                        };
                        dialog.setType(IFixDialog.Type.OK);
                        // In silent mode the dialog is answered OK automatically, so an unattended
                        // install does not wait for a user.
                        dialog.setSilentModeResponse(IFixDialog.Response.OK);
                        context.addPostInstallDialog(dialog);
                    }

                } else {
                    // These two checks are independent. If the source is missing and the target
                    // exists, both run and the final status is OK.
                    if (!sourceFile.exists()) {
                        String statusText = "File \"" + sourceFile + "\" does not exist.";
                        logger.error(statusText);
                        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", statusText));
                    }
                    if (targetFile.exists()) {
                        logger.error("Target \"" + targetFile + "\" already exists.");
                        // An already existing target is treated as success.
                        response.setStatus(Status.OK_STATUS);
                    }
                }
            }

        } catch (Exception ex) {
            // Every exception lands here, including a bad maxRetries value; the status carries the
            // exception message and the exception itself.
            logger.error("Wrong arguments");
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
        }

        return response;
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    /**
     * Splits the output on runs of CR and LF, so the blank lines between records are dropped, then
     * splits each line on commas. Index 0 is not read; indexes 1 to 5 follow the field order in
     * the comment below, so index 2 is the executable path and index 5 is the process id. Example:
     * with affectedDir "C:\inst\dir", the line "H,cmd,C:\inst\dir\bin\x.exe,x.exe,4,1234" yields
     * "1234", and a second matching line makes it "1234, 5678". The contains check is
     * case-sensitive.
     */
    public String logWMICOutput(IFixLogger logger, String wmicString, String affectedDir) {
        String processFound = "";
        String[] arrayWmicOutput = wmicString.split("[\r\n]+");
        for (String lineOut : arrayWmicOutput) {
            if (!lineOut.isEmpty()) {
                String[] lineWmicOutput = lineOut.split(",");
                // just for info precess log-out
                // ProcessCommandLine ProcessExePath ProcessName ProcessParentID ProcessID
                logger.debug(lineWmicOutput[1] + "," + lineWmicOutput[2] + "," + lineWmicOutput[3] + "," + lineWmicOutput[4] + "," + lineWmicOutput[5]);

                // Directory path is contained as substring in WMIC output by process or sub-decomposition of process
                if (lineWmicOutput[2].contains(affectedDir)) {
                    if (processFound.isEmpty()) {
                        processFound += lineWmicOutput[5];
                    } else {
                        processFound += ", " + lineWmicOutput[5];
                    }
                }
            }
        }
        return processFound;
    }

    /**
     * Runs only on Windows: "wmic PROCESS GET
     * CommandLine,ExecutablePath,Name,ParentProcessId,ProcessId /FORMAT:..." with csv output. If
     * wmic.exe is not under SystemRoot, nothing runs.
     */
    private String getProcessLocking(IFixActionContext context, File directory) {
        String processFoundString = "";

        if (DistManUtils.isAnyWindows()) {
            IFixLogger logger = context.getLogger();
            ScriptExecutor executeWMIC = new ScriptExecutor();
            ProcessOutputConsumer consumer = null;
            List<String> scriptProps = new ArrayList<String>();
            scriptProps.add("PROCESS");
            scriptProps.add("GET");
            scriptProps.add("CommandLine,ExecutablePath,Name,ParentProcessId,ProcessId");

            // The csv.xsl under en-us is passed by full path when present; otherwise the format is
            // given by the name csv.
            File csvFile = new File(System.getenv("SystemRoot"), "System32\\wbem\\en-us\\csv.xsl");
            if (csvFile.exists()) {
                scriptProps.add("/FORMAT:\""+ csvFile.getPath()+"\"");
            } else {
                scriptProps.add("/FORMAT:csv");
            }
            File wmicFile = new File(System.getenv("SystemRoot"), "System32\\wbem\\wmic.exe");
            if (wmicFile.exists()) {
                try {
                    // Logs the command with the list brackets removed, so the arguments appear
                    // comma-separated after the executable.
                    logger.debug("Executing : '" + wmicFile + "' " + scriptProps.toString().replace("[","").replace("]", ""));
                    consumer = executeWMIC.executeScript(wmicFile, scriptProps, logger);
                    // A non-zero exit code is logged at debug level only, and no output is parsed.
                    if (consumer.getExitCode() != 0) {
                        logger.debug("Executing WMIC failed with error: '" + consumer.getErrorData() + "'");
                    } else {
                        // The matching process ids go only to the error log.
                        String processFound = logWMICOutput(logger, consumer.getOutputData(), directory.getAbsolutePath());
                        if (!processFound.isEmpty()) {
                            logger.error(directory.getAbsolutePath() + " is locked by the process with id: " + processFound);
                        }
                    }
                } catch (Exception e) {
                    // WMIC is not absolutely necessary, the exception is only logged
                    logger.err(getClass(), "Exception : " + e.getMessage() + ", " + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        return processFoundString;
    }

}
