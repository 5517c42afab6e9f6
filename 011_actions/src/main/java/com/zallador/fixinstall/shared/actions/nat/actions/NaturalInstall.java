/*
 * Installs a fix by unpacking a zip archive into a target directory, optionally with the Natural
 * services stopped for the duration. execute first runs a Natural environment check through
 * NaturalConfigWrapper when a jar argument is given, and records a failure in a JVM system
 * property so later calls fail fast. When services are to be restarted, it then checks for
 * administrator rights. extractFiles waits for, or asks the user about, locked target files; it
 * backs up each file it will overwrite and records uninstall instructions that either rerun this
 * action on the backup zip or delete files that were new. The logger field is set by execute and
 * read by every helper.
 */
package com.zallador.fixinstall.shared.actions.nat.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class NaturalInstall implements IFixAction {
    
    /**
     * Also used as the instruction name for restore instructions, so uninstalling reruns this same
     * action against the backup zip.
     */
    public static final String ACTION_NAME = "nat.install";
    /**
     * Key both read from the arguments and written into each restore instruction, so the uninstall
     * run stops and starts services the same way.
     */
    public static final String RESTART_SERVICES="restartServices";


    /**
     * The fix logger
     */
    private IFixLogger logger;

    /**
     * restart Natural services ?
     */
    private boolean restartServices = false;
    /**
     * Is paramter jar given ?
     */
    private boolean paramJARfound = false;

    @Override
    public String getName()
    {
        return ACTION_NAME;
    }
    @Override
    public boolean isSingleton()
    {
        return false;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args)
    {
        // Kept in the field because checkEnv, the service helpers, extractFiles, isLocked and
        // isAdmin all log through it.
        logger = context.getLogger();
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        logger.info("---------------------------------------------------");
        logger.info(ACTION_NAME+"() started.");
        logger.info("---------------------------------------------------");

        String strJar = args.get("jar");
        logger.info("jar : "+ strJar);


        // checkEnv
        // if we have strJar==null, checkEnv() will be skipped
        paramJARfound = false;
        // A blank or whitespace-only jar counts as absent, so the environment check is skipped.
        if (strJar != null && strJar.trim().length()>0){
            paramJARfound = true;
        }
        if (paramJARfound == true){
            String envVar = "NAT.ExitCode";
            // Only the exact value "REO" switches to the REO flag; any other jar value reads
            // NAT.ExitCode.
            if ("REO".equals(strJar)) {
                envVar = "REO.ExitCode";
            }
            // The flag is a JVM system property that checkEnv sets on failure. It therefore lasts
            // for the rest of the process, and each later call returns ERROR without rerunning the
            // check.
            String strNaturalExitCode = System.getProperty(envVar);    
            if (strNaturalExitCode != null && strNaturalExitCode.trim().length() > 0)
            {
                // the environment check already failed in an earlier call, so don't do it a second time
                logger.info("Checking the Natural environment returned an error.");
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ACTION_NAME+"() skipped, because NAT.ExitCode has been set."));
                return response;
            } else {
                if (! checkEnv(context, strJar)) {
                    logger.error(
                        "An error occured during checking the Natural environment. Fixes couldn't be installed.");
                    logger.error(
                        "Please resolve this problems before starting the Update Manager.");
                    response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", 
                        "Checking the Natural environment returned an error."));
                    return response;
                } 
            } 
        } else {
            logger.info("checkEnv() skipped, because parameter JAR not found.");
        }
        
        String s_restart = args.get(RESTART_SERVICES);
        // Only "true" or "yes", in any case, enable the restart; null, "1" or "on" leave it false.
        // Because the test below short-circuits, isAdmin runs only when a restart is requested.
        restartServices = (s_restart!=null && (s_restart.equalsIgnoreCase("true") || s_restart.equalsIgnoreCase("yes")));

        //check Admin Rights
        if (restartServices && !isAdmin(context)) {
            logger.error("nat.install() couldn't be executed, because needed Administrator rights are missing.");
            response.setStatus(Status.CANCEL_STATUS);
            return response;
        }

        // stopServices
        if (restartServices) {
            logger.info("Stopping all Natural services");
            // The boolean result of stopNATservices is not inspected; extraction goes ahead either
            // way.
            stopNATservices(context);
            logger.info("Stopping all Natural services - finished");
        }

        // extract file contents
        logger.info("Extracting files");
        // Replaces the response created above, so the final status reflects the extraction alone.
        response=extractFiles(context, args);
        logger.info("Extracting files - finished");

        // restartServices
        if (restartServices) {
            logger.info("Starting all Natural services");
            // Services are started again whatever the extraction outcome, and this result is not
            // inspected either.
            startNATservices(context);
            logger.info("Starting all Natural services - finished");
        }


        logger.info("---------------------------------------------------");
        logger.info(ACTION_NAME+"() finished.");
        logger.info("---------------------------------------------------");

        return response;
    }

    /**
    * Checks the Natural environment
    *
    * @return true if the environment is OK
    */
    private boolean checkEnv(IFixActionContext context, String strJar)
    {
        NaturalConfigWrapper naturalConfigWrapper = new NaturalConfigWrapper(context, strJar);
        if (!naturalConfigWrapper.getInitOK()) {
            logger.error(
                "An error occured during initializing the NaturalConfigWrapper class.");
            return false;
        }
        naturalConfigWrapper.setProd("NAT");
        // Starts at 1 so that an exception from callMethod, which is only printed, counts as a
        // failed check.
        Integer returnCode = 1;
        try {
            naturalConfigWrapper.callMethod("checkNATenv");
            returnCode = naturalConfigWrapper.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (returnCode != 0) {
            // error handling
            logger.error(naturalConfigWrapper.getLogMessage());

            // The property name is built from the jar argument. For example, jar "REO" sets
            // REO.ExitCode to 1, which execute reads on later calls.
            String envVar = strJar+ ".ExitCode";
            System.setProperty(envVar, "1");
            logger.info("Set " + envVar + " to 1.");

            return false;
        }
        logger.info(naturalConfigWrapper.getLogMessage());
        return true;
    }
    /**
    * Stops the Natural services
    *
    * @return the success
    */
    private boolean stopNATservices(IFixActionContext context)
    {
        NaturalConfigWrapper naturalConfigWrapper = new NaturalConfigWrapper(context, "NAT");
        if (!naturalConfigWrapper.getInitOK()) {
            logger.error(
                "An error occured during initializing the NaturalConfigWrapper class.");
            return false;
        }

        naturalConfigWrapper.setProd("NAT");
        // As in checkEnv, the default of 1 turns an exception from callMethod into a false result.
        Integer returnCode = 1;
        try {
            naturalConfigWrapper.callMethod("stopServices");
            returnCode = naturalConfigWrapper.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (returnCode != 0) {
            // error handling
            logger.error(naturalConfigWrapper.getLogMessage());
            return false;
        }
        logger.info(naturalConfigWrapper.getLogMessage());
        return true;
    }

    /**
    * Restarts the Natural services
    *
    * @return the success
    */
    private boolean startNATservices(IFixActionContext context)
    {
        NaturalConfigWrapper naturalConfigWrapper = new NaturalConfigWrapper(context, "NAT");
        if (!naturalConfigWrapper.getInitOK()) {
            logger.error(
                "An error occured during initializing the NaturalConfigWrapper class.");
            return false;
        }

        naturalConfigWrapper.setProd("NAT");
        // Same pattern as stopNATservices, calling the wrapper's restartServices method instead.
        Integer returnCode = 1;
        try {
            naturalConfigWrapper.callMethod("restartServices");
            returnCode = naturalConfigWrapper.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (returnCode != 0) {
            // error handling
            logger.error(naturalConfigWrapper.getLogMessage());
            return false;
        }
        logger.info(naturalConfigWrapper.getLogMessage());
        return true;
    }

    /**
     * Extracts the fix package or another zip file
     *
     * @param context
     *            the fix context
     * @param args
     *            the arguments
     */
    private IFixActionResponse extractFiles(IFixActionContext context, Map<String, String> args)
    {

        // Each argument is optional: source defaults to the fix package, target to the
        // installation base directory, and include to every entry.
        String include = args.get("include");
        String exclude = args.get("exclude");
        String source = args.get("source");
        String target = args.get("target");
        String preservePermission = args.get("preservePermission");
        String flatExecutePermission = args.get("flatExecutePermission");
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        String tmpName="";

        try
        {
            File sourceZip = null;

            if (source == null)
            {
                //by default use fix package
                sourceZip = context.getFixPackage();
            }
            else
            {
                sourceZip = new File(source);
            }

            File targetDir = null;
            if (target == null)
            {
                targetDir = context.getTargetInstallation().getBaseDirectory();
            }
            else
            {
                targetDir = new File(target);
            }

            // A missing target directory is not created; the exception reaches the catch below and
            // becomes an ERROR status.
            if (!targetDir.exists())
            {
                throw new Exception("Target dir not exist " + targetDir.getAbsolutePath());
            }

            //include all files if no include argument is passed
            if (include == null)
            {
                include = "**/*";
            }

            // Only one include pattern and at most one exclude pattern are supported. excludes
            // stays null when none is given, and match accepts that.
            String[] includes = { include };
            String[] excludes = null;
            if (exclude != null)
            {
                excludes = new String[] { exclude };
            }

            // On non-UNIX systems both permission flags are false. When both arguments are "true"
            // on UNIX, flat wins: unixFlatExecutePermission is true and unixPreservePermission is
            // false.
            boolean unixFlatExecutePermission = Boolean.parseBoolean(flatExecutePermission) && DistManUtils.isUNIX();

            //make preserve permission false if flatExecutePermission is true
            boolean unixPreservePermission = Boolean.parseBoolean(preservePermission) && DistManUtils.isUNIX()
                    && !unixFlatExecutePermission;

            logger.info("Extracting files to " + context.getTargetInstallation().getBaseDirectory());

            // The same ZipFile is read twice: first by the lock check, then by the extraction
            // loop.
            ZipFile zipFile = new ZipFile(sourceZip);

            //check if the files could be being used by other processes
            if (!checkLockedfiles(context, zipFile, targetDir, excludes, includes)) {
                logger.info("Extracting files was been cancelled.");
                response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", "The files could be being used by other process"));
                return response;
            }

            Enumeration<ZipEntry> entries = zipFile.getEntries();
            // The loop fetches the next entry at its end, and a null zipEntry is its stop
            // condition.
            ZipEntry zipEntry = entries.nextElement();

            CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);

            // Must be initialized before the loop because backup() is called for existing files
            // inside it; it is closed only after all entries are written.
            backupPerformer.initialize();

            Collection<IInstruction> instructions = new ArrayList<>();

            while (zipEntry != null)
            {
                String name = zipEntry.getName();

                // Entries filtered out here are skipped entirely: nothing is written or backed up,
                // and no uninstall instruction is recorded.
                if (match(name, includes, excludes))
                {
                    File file = new File(targetDir, zipEntry.getName());

                    // Checked before any write, so an entry name containing .. cannot place a file
                    // outside targetDir; such an entry fails the whole extraction with ERROR.
                    if (!isInsideDirectory(targetDir, file))
                    {
                        throw new Exception("Entry is outside of the target dir " + targetDir.getAbsolutePath() + ": ");
                    }

                    //test if directory
                    if (zipEntry.isDirectory())
                    {
                        // Directory entries only create the directory and record no uninstall
                        // instruction.
                        if (!file.exists() && !file.mkdirs())
                        {
                            throw new RuntimeException("Failed to create directory " + file.getAbsolutePath());
                        }
                    }
                    else
                    {
                        // Backups and uninstall instructions are made only on install; otherwise
                        // existing files are simply overwritten.
                        if (context.isInstall())
                        {
                            // The backup must come before the FileOutputStream below, which
                            // truncates the existing file.
                            if (file.exists())
                            {
                                //backup 
                                backupPerformer.backup(file);

                                //restore instruction
                                IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
                                // Every replaced file adds an instruction pointing at the backup
                                // zip, carrying the current service restart setting.
                                instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
                                instruction.addArg(RESTART_SERVICES, ""+restartServices);
                                instructions.add(instruction);
                            }
                            else
                            {
                                //file/directory is new, remove it
                                IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
                                // The relative entry name is recorded, not the absolute target
                                // path.
                                instruction.addArg("file", zipEntry.getName());
                                instructions.add(instruction);
                            }
                        }

                        // Parent directories are created here so a file entry can be written even
                        // when no directory entry for its folder precedes it.
                        File dir = file.getParentFile();

                        //create directory if it does not exist 
                        if (!dir.exists() && !dir.mkdirs())
                        {
                            throw new RuntimeException("Failed to create directory " + dir.getAbsolutePath());
                        }

                        FileOutputStream os = new FileOutputStream(file);

                        int len = 0;

                        byte[] buf = new byte[1024];

                        //takes time
                        InputStream in = zipFile.getInputStream(zipEntry);

                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // entry.
                        while ((len = in.read(buf, 0, buf.length)) != -1)
                        {
                            os.write(buf, 0, len);
                        }

                        os.close();

                        in.close();

                        // Set last modification time
                        CommonFileUtil.lastModified(file, zipEntry.getTime());

                        // preserve UNIX permission or set to flat one 
                        CommonFileUtil.setFileExecutePermission(file, unixPreservePermission, unixFlatExecutePermission);
                    }
                }

                if (entries.hasMoreElements())
                {
                    zipEntry = entries.nextElement();
                }
                else
                {
                    zipEntry = null;
                }
                // tmpName lags by one entry: it names the last entry the loop finished, matched or
                // not. So if entry b fails after a, the error text ends with a; if the first entry
                // fails, nothing is appended.
                tmpName = name;
            }

            zipFile.close();

            if (backupPerformer.getBackupZipFile().exists())
            {
                //create restore instruction
                IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);

                instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
            }

            backupPerformer.close();

            response.setStatus(Status.OK_STATUS);

            // Outside install the instruction list is never filled and is not set on the response.
            if (context.isInstall())
            {
                response.setUnInstallInstruction(instructions);
            }

        }
        catch (Exception ex)
        {

            // The message is the exception text followed directly by tmpName, with no separator.
            response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage()+tmpName, ex));

        }
        return response;
    }

    /**
     * Tests if the specified name matches any of the given includes but none of the given excludes.
     *
     * @param name
     *            the test name
     * @param include
     *            the include patterns
     * @param exclude
     *            the exclude patterns
     * @return <code>true</code> if the specified name passes, <code>false</code> if it is filtered out
     */
    private boolean match(String name, String[] include, String[] exclude)
    {
      boolean matchEndsWith = true;
      
        // Backslashes become slashes so Windows-style names and patterns split into the same
        // segments.
        name = name.replace("\\", "/");

        if (exclude != null)
        {
            for (int i = 0; i < exclude.length; i++)
            {
                // The normalized pattern is written back into the caller's array.
                exclude[i] = exclude[i].replace("\\", "/");
                // Excludes are tested first, so a name matching both an include and an exclude is
                // rejected.
                if (FileSelectorUtil.matchPath(exclude[i].split("/"), name.split("/"), matchEndsWith))
                {
                    return false;
                }
            }
        }

        for (int i = 0; i < include.length; i++)
        {
            if (FileSelectorUtil.matchPath(include[i].split("/"), name.split("/"), matchEndsWith))
            {
                return true;
            }
        }

        // Reached when no include pattern matched, including when the include array is empty.
        return false;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. A separator is appended to the base: with base /opt/inst, the path /opt/inst2/a is not
     * accepted, and /opt/inst/../x resolves to /opt/x and is rejected. The directory itself counts
     * as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        // Uses the same default pattern as extractFiles, and always names the installation base
        // directory as the destination.
        String include = args.get("include");

        if (include == null)
        {
            include = "**/*";
        }

        return "Extracting " + include + " to " + context.getTargetInstallation().getBaseDirectory();
    }

    /**
     * Returns true once no matching target file is locked, or false if the user cancels. The
     * caller passes excludes and includes in swapped positions, and this method swaps them again
     * when calling getLockedFiles, so match still receives the real include and exclude patterns.
     */
    private boolean checkLockedfiles(IFixActionContext context, ZipFile zipFile, File targetDir, String[] includes, String[] excludes) {
        List<String> lockedFiles = getLockedFiles(context, zipFile, targetDir, excludes, includes);

        // wait for max 20 seconds for files before prompting a warning dialog to user
        int timeout = 20000;
        // Polls every 2 seconds while files stay locked; the 20000 ms budget allows at most 10
        // waits before the dialog loop starts.
        while (lockedFiles.size() > 0 && timeout > 0) {
            try {
                Thread.sleep(2000);
                timeout = timeout - 2000;
            } catch (Exception e) {

            }

            lockedFiles = getLockedFiles(context, zipFile, targetDir, excludes, includes);
        }

        // Repeats the prompt until the files are free or CANCEL comes back; there is no limit on
        // the number of rounds.
        while (lockedFiles.size() > 0) {
            StringBuffer promptMessage = new StringBuffer();
            promptMessage.append("Not able to access the following file(s) used by other process(es):\n");
            promptMessage.append("\n");

            int countLockedFiles = 0;

            for (String file : lockedFiles) {
                promptMessage.append(file);
                promptMessage.append("\n");

                // The counter is incremented after each file is appended, so the list stops after
                // the tenth file. For example, 15 locked files show only the first 10.
                if (++countLockedFiles > 9) {
                    break;
                }
            }

            promptMessage.append("\n");
            promptMessage.append("Stop the related processes (i.e. Natural services) manually and press OK to continue.\n");

            // CANCEL is given as the dialog's silent-mode response.
            IFixDialog.Response response = showDialog(promptMessage.toString(), IFixDialog.Type.OK_CANCEL, IFixDialog.Response.CANCEL);

            if (response == IFixDialog.Response.CANCEL) {
                return false;
            }

            lockedFiles = getLockedFiles(context, zipFile, targetDir, excludes, includes);
        }

        return true;
    }    

    /**
     * Applies the same match filter as extraction and collects absolute paths of existing target
     * files that isLocked reports. Directories and files not yet present are never reported.
     */
    private List<String> getLockedFiles(IFixActionContext context, ZipFile zipFile, File targetDir, String[] includes, String[] excludes) {
        ArrayList<String> result = new ArrayList<String>();

        Enumeration<ZipEntry> entries = zipFile.getEntries();
        ZipEntry zipEntry;

        while (entries.hasMoreElements()) {
            ZipEntry t = entries.nextElement();
            zipEntry = t;

            String name = zipEntry.getName();

            if (match(name, includes, excludes)) {
                File file = new File(targetDir, zipEntry.getName());

                if (file.isFile() && file.exists()) {
                    if (isLocked(file)) {
                        result.add(file.getAbsolutePath());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Treats the file as locked if it cannot be opened read/write or exclusively locked. tryLock()
     * returns at once when the lock is held elsewhere, and any held lock is released right away.
     */
    private boolean isLocked(File f)
    {
        boolean locked = false;
        FileChannel channel=null;
        FileLock lock=null;
        try
        {
            // Opening in rw mode is part of the test: if the file cannot be opened for writing,
            // FileNotFoundException is thrown and counted as locked.
            channel = new RandomAccessFile(f,"rw").getChannel();
            lock = channel.tryLock();
            if (lock == null)
            {
                locked = true;
            }
        } catch (OverlappingFileLockException e)
        {
            // Thrown when this JVM already holds a lock overlapping the file.
            locked = true;

            if (logger != null)
            {
                logger.info(e.getMessage());
            }
        } catch (FileNotFoundException e)
        {
            locked = true;

            if (logger != null)
            {
                logger.info(e.getMessage());
            }
        } catch (IOException e)
        {
            // an IOException from tryLock() is treated as the file being locked by another process
            locked = true;

            if (logger != null)
            {
                logger.info(e.getMessage());
            }
        } finally
        {
            try
            {
                // Releasing and closing here keeps the probe from holding the file, which
                // extraction opens for writing next.
                if (lock != null && lock.isValid())
                {
                    lock.release();
                }
                if (channel != null)
                {
                    channel.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } 
        }
        return locked;
    }

    /**
     * Wraps the message in an anonymous AbstractFixDialog and returns whatever open() yields.
     */
    private IFixDialog.Response showDialog(final String message, final IFixDialog.Type dialogType, IFixDialog.Response expectedResponse) {
        AbstractFixDialog dialog = new AbstractFixDialog() {
            public String getMessage() {
                return message;
            };
        };

        dialog.setType(dialogType);
        dialog.setSilentModeResponse(expectedResponse);

        return dialog.open();
    }
    
    private boolean isAdmin(IFixActionContext context)
    {
        // find exits with 0 only when the group string appears in the whoami /groups output, so
        // the pipeline's exit code carries the answer.
        String[] command1 = {"cmd.exe", "/c", "whoami /groups | find \"S-1-16-12288\" >nul"};
        ProcessBuilder pb = new ProcessBuilder(command1); 
        Process process = null;
        try
        {
            process = pb.start();
            
            ProcessOutputConsumer consumer =
                new ProcessOutputConsumer(process, true, context.getLogger());
            
            consumer.waitFor(300000); // Wait up to 5 minutes
            
            // Any non-zero exit code gives false, and so does an IOException when the process
            // cannot start; execute turns false into CANCEL_STATUS.
            if( consumer.getExitCode() != 0 )
            {
                logger.warn("The current process hasn't been started with 'Run as Administrator'.");
                return false;
            }
            
            logger.info("The current process has been started with 'Run as Administrator'.");
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;    
        }
    }
}
