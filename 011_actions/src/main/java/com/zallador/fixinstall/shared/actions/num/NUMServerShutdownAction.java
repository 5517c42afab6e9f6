/*
 * Stops every Universal Messaging server instance under UniversalMessaging/server and waits until
 * its processes have exited, forcing a kill when they do not. execute stores the context in a
 * static field that all the static helpers log through, so it must be set before shutdownUMServers
 * runs. For each instance the data directory is taken from Server_Common.conf or a default data
 * folder. The server PID is read from RealmServer.lck and the wrapper PID from nserverdaemon.pid,
 * then the nstopserver script runs. The processes are polled with tasklist or ps, and the server
 * is killed after a timeout. The scan stops at the first instance that returns CANCEL_STATUS.
 */
package com.zallador.fixinstall.shared.actions.num;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Stops all UM servers found in UM installation directory and waits until
 * all of them are stopped.
 */
public class NUMServerShutdownAction implements IFixAction {
    /**
     * Read once at class load; a name containing "Windows" selects tasklist, taskkill and the .bat
     * script, anything else the ps and kill commands.
     */
    private static final String OS = System.getProperty("os.name");
    private static final String UM_SERVER_DIR = "UniversalMessaging" + File.separator + "server";
    private static final String NUM_SERVER_SHUTDOWN_ACTION_NAME = "NUMServerShutdownAction";
    /**
     * Built during static initialization, which works because OS is declared above; e.g. on
     * Windows it is bin\nstopserver.bat, elsewhere bin/nstopserver.
     */
    private static final String SERVER_NSTOPSERVER_PATH = "bin" + File.separator + "nstopserver" + getExecFilesExtension();
    /**
     * A PID of 0 means none was found; waitTillProcessIsStopped treats it as already stopped, and
     * no kill is sent for it.
     */
    private static final int INVALID_PID = 0; //invalid PID value
    private static final String WIN_FIND_PROCESS_INFO_COMMAND = "tasklist /fi \"pid eq ";
    private static final String WINDOWS_PROCESS_KILL_COMMAND = "taskkill /F /PID ";
    private static final String LINUX_PROCESS_KILL_COMMAND = "kill -9 ";
    private static final String LINUX_FIND_PROCESS_INFO_COMMAND = "ps -p ";

    /**
     * Lowercase names, compared against lowercased folder names.
     */
    private static final ArrayList<String> NON_INSTANCE_FOLDERS = new ArrayList<String>() {{
        add("profiles");
        add("templates");
    }};

    /**
     * The repeat count of 12 implies try in every 5 seconds for one min.
     */
    protected static int repeatCount = 12;
    /**
     * Shared by every static helper for logging; assigned on each execute call.
     */
    private static IFixActionContext context;

    @Override
    public String getName() {
        return NUM_SERVER_SHUTDOWN_ACTION_NAME;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        // Must happen before shutdownUMServers, since every helper logs through this static field.
        NUMServerShutdownAction.context = context;
        IStatus status = shutdownUMServers(context);

        response.setStatus(status);
        return response;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    /**
     * Scans UM installation directory and waits until all UM servers stop.
     *
     * @param context
     *            Fix install context.
     * @return Status of action execution
     */
    private IStatus shutdownUMServers(IFixActionContext context) {
        File installRoot = context.getTargetInstallDir();
        File serverDir = new File(installRoot, UM_SERVER_DIR);

        for (File instanceDir : serverDir.listFiles()) {
            String folderName = instanceDir.getName().toLowerCase(Locale.ENGLISH);

            if (instanceDir.isDirectory() && !NON_INSTANCE_FOLDERS.contains(folderName)) {
                context.getLogger().info("UM Server instance found on path " + instanceDir.getAbsolutePath());
                IStatus status = waitTillServerStop(instanceDir.getAbsolutePath());
                // Identity comparison works because waitTillServerStop only returns the Status
                // constants themselves.
                if (status != Status.OK_STATUS) {
                    context.getLogger().error("Stopping UM instance failed. If this is invalid directory, please remove it! " + instanceDir.getAbsolutePath());
                    return status;
                }
            }
        }

        context.getLogger().info("UM Servers shutdown completed sucessfuly");
        return Status.OK_STATUS;
    }

    /**
     * Finds UM server properties, then tries to stop the server and waits till it stops,
     * If the server does not stop within certain time limits, terminates process manually.
     *
     * @param serverPath
     *            Directory of the UM server instance.
     * @return IStatus of action; OK_STATUS if server stopped successfully,
     *         CANCEL_STATUS if cannot stop the UM server.
     */
    private static IStatus waitTillServerStop(String serverPath) {
        // A missing Server_Common.conf or an unresolved data directory returns OK, so that
        // instance is skipped without running the stop script.
        String dataDir = null;
        try {
            dataDir = findDataDir(serverPath + File.separator + "bin");
        } catch (FileNotFoundException e) {
            context.getLogger().warn("UM servers shutdown will continue with the next instance");
            return Status.OK_STATUS;
        }
        if (dataDir == null) {
            context.getLogger().warn("Data directory is missing. UM servers shutdown will continue with the next instance");
            return Status.OK_STATUS;
        }

        File realmLockFile = new File(dataDir + File.separator + "RealmServer.lck"); //$NON-NLS-1$
        File wrapperPIDFile = new File(serverPath + File.separator + "bin" + File.separator + "nserverdaemon.pid"); //$NON-NLS-1$

        // Both PIDs are read before nstopserver runs; a missing or unreadable file gives 0.
        int pid = readPID(realmLockFile);
        int wrapperPID = readPID(wrapperPIDFile);

        IStatus status = executeFile(serverPath + File.separator + SERVER_NSTOPSERVER_PATH);

        // CANCEL comes back only when the stop script is absent; a failed launch still returns OK
        // and the waits below go ahead.
        if (status.equals(Status.CANCEL_STATUS)) {
            return status;
        }

        // Each wait lasts up to 12 × 5 s = 60 s, so a clean stop takes at most about 120 s: the
        // server first, then the wrapper.
        if (waitTillProcessIsStopped(pid)) {
            if (waitTillProcessIsStopped(wrapperPID)) {
                return Status.OK_STATUS;
            } else {
                context.getLogger().warn("Wrapper process is still running. Processing with terminating");
            }
        }

        context.getLogger().info("Server shutdown could not finish within time limits. Terminating the process");
        // Only the server PID is killed; the wrapper is just waited on again, so its lingering
        // past this second wait yields CANCEL.
        if (pid != INVALID_PID) {
            terminateServer(pid);
        }

        if (waitTillProcessIsStopped(pid)) {
            if (waitTillProcessIsStopped(wrapperPID)) {
                return Status.OK_STATUS;
            } else {
                context.getLogger().error("Wrapper PID is still running after terminating the process. Returning install fix cancel status+");
            }
        }
        return Status.CANCEL_STATUS;
    }

    /**
     * Waits till the process with the given pid stops.
     *
     * @param pid
     *             Process id of the process.
     * @return boolean true if process stopped within time limits otherwise false
     */
    private static boolean waitTillProcessIsStopped(int pid) {
        // Also reached for PIDs that could not be read, which lets shutdown go on without knowing
        // the process.
        if (pid == INVALID_PID) {
            context.getLogger().info("Process ID is invalid. Server is down");
            return true;
        }

        int waitAttempts = repeatCount;
        boolean running = isProcessRunning(pid);

        // After the first check the process is polled at most repeatCount more times, about 60 s
        // with the default of 12.
        while (running && waitAttempts > 0) {
            try {
                // An interrupt is ignored and the attempt still counts toward the limit.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }
            running = isProcessRunning(pid);
            waitAttempts--;
        }

        // This means the server is dead
        if (!running) {
            return true;
        }
        context.getLogger().error(" Shutdown of process with id: " + pid + " not completed within the time limits");
        return false;

    }

    /**
     * Launches the script without waiting for it to end or reading its output; a launch
     * IOException is only logged, and the method still reports success.
     */
    private static IStatus executeFile(String path) {
        File scriptPath = new File(path);
        if (!scriptPath.exists()) {
            context.getLogger().error("Script for stopping UM servers does not exist.");
            return Status.CANCEL_STATUS;
        }

        try {
            Runtime.getRuntime().exec(new String[] { path });

        } catch (IOException e) {
            context.getLogger().warn("File with path: " + path + " can't be executed");
        }

        context.getLogger().info("File for stopping UM Server is successfully executed");
        return Status.OK_STATUS;
    }

    /**
     * Reads PID from nserverdaemon.pid and RealmServer.lck file
     *
     * @param fileWithPID
     *            Nserverdaemon.pid and RealmServer.lck file with PID
     * @return the int process number
     */
    private static int readPID(File fileWithPID) {

        // A missing file maps to 0, which callers treat as a process that is already stopped.
        if (!fileWithPID.exists()) {
            context.getLogger().info("File for stopping UM Server is successfuly executed");
            return INVALID_PID;
        }

        int processId = getProcessID(fileWithPID);
        return processId;
    }

    /**
     * Reads the first integer token of the file as UTF-8, e.g. "12345" gives 12345; non-numeric or
     * empty content is logged and gives 0.
     */
    private static int getProcessID(File lockFile) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(lockFile, "UTF-8");
        } catch (FileNotFoundException e) {
            context.getLogger().warn("Lock file is missing. File path is: " + lockFile.getAbsolutePath());
        }
        try {
            int pid = scanner.nextInt();
            return pid;
        } catch (Exception e) {
            context.getLogger().warn("Error while reading PID. Default invalid PID '0' value is set");
            return INVALID_PID;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Checks if process with the given process id is running
     *
     * @param PID
     *            processID of the process
     * @return boolean true if process is running
     */
    private static boolean isProcessRunning(int PID) {
        // E.g. PID 4321 yields tasklist /fi "pid eq 4321" on Windows and ps -p 4321 elsewhere.
        String command = OS.contains("Windows") ? WIN_FIND_PROCESS_INFO_COMMAND + PID + "\"" : LINUX_FIND_PROCESS_INFO_COMMAND + PID;
        Runtime rt = Runtime.getRuntime();
        Process pr = null;
        try {
            pr = rt.exec(command);
        } catch (IOException e) {
            context.getLogger().warn("Exception occurred while executing command: " + command, e);
        }
        try (InputStreamReader isReader = new InputStreamReader(pr.getInputStream());
                BufferedReader bReader = new BufferedReader(isReader)) {

            String strLine = null;
            while ((strLine = bReader.readLine()) != null) {
                // An output line containing the PID with a space on each side counts as running;
                // if no line matches, the method returns false.
                if (strLine.contains(" " + PID + " ")) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
        }
        // Reached only when reading the command output throws, so that case is reported as still
        // running and the caller keeps waiting.
        return true;
    }

    /**
     * Terminates the process with the given process id
     *
     * @param pid
     *            processID of the process
     */
    private static void terminateServer(int pid) {
        // Forced kill via taskkill /F or kill -9; the command is not awaited, so the caller polls
        // again afterwards.
        try {
            Runtime rt = Runtime.getRuntime();
            if (OS.contains("Windows")) {
                rt.exec(WINDOWS_PROCESS_KILL_COMMAND + pid);
            } else {
                rt.exec(LINUX_PROCESS_KILL_COMMAND + pid);
            }
        } catch (IOException e) {
            context.getLogger().error("Could not kill process with ID: " + pid, e);
        }
    }

    private static String getExecFilesExtension() {
        if (OS.contains("Windows")) {
            return ".bat";
        }
        return "";
    }

    /**
     * Returns the DATADIR value from the first line holding both "wrapper.java.additional" and
     * "DDATADIR=", or null if no line matches or reading fails.
     */
    private static String findDataDirFromProp(String pathToServerBinDir) throws FileNotFoundException {
        File file = new File(pathToServerBinDir + File.separator + "Server_Common.conf");
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file));) {
            String readLine;

            while ((readLine = bufferedReader.readLine()) != null) {
                if (readLine.contains("wrapper.java.additional") && readLine.contains("DDATADIR=")) {
                    String dataDirProp = "-DDATADIR=";
                    // Takes the text after "-DDATADIR=" and drops the line's last character, e.g.
                    // wrapper.java.additional.3="-DDATADIR=/opt/um/data" gives /opt/um/data.
                    return readLine.substring(readLine.indexOf(dataDirProp) + dataDirProp.length(), readLine.length() - 1);
                }
            }
        } catch (FileNotFoundException e) {
            context.getLogger().warn(file.getAbsolutePath() + "does not exist. This instance will be considered as invalid.");
            // Rethrown so waitTillServerStop can skip the instance; other read errors fall through
            // to null and the default-folder fallback.
            throw e;
        } catch (IOException e) {
            context.getLogger().warn("Could not read file: " + file.getAbsolutePath());
        }
        return null;
    }

    /**
     * Falls back to the data folder inside bin when no DATADIR setting is found, and returns null
     * when that folder is missing too.
     */
    private static String findDataDir(String pathToServerBinDir) throws FileNotFoundException {
        String dataDir = findDataDirFromProp(pathToServerBinDir);
        if (dataDir == null) {
            context.getLogger().warn("No DATADIR property found in server configuration file");
            File defaultDataDir = new File(pathToServerBinDir + File.separator + "data");
            return defaultDataDir.exists() ? defaultDataDir.getAbsolutePath() : null;
        }

        return dataDir;
    }
}
