/*
 * Runs the editRegistry fix action, which changes the installation's registry file through the
 * external regutil program under InstanceManager/bin. execute stores the context and options in
 * fields, resolves the operation to a RegistryTask, validates the options for it, then dispatches
 * to one handler per task; every handler reads those fields, so they must be set first. Handlers
 * probe state with isExisting and getRegValueData, which run regutil themselves, and make each
 * change through the execute(List) helper, which launches the process with the environment from
 * getEnv. The backup and restore tasks copy the registry file directly, while the edit tasks can
 * also queue inverse instructions on the response for uninstall.
 */
package com.zallador.fixinstall.shared.actions.cim.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.shared.util.ActionException;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EditCimRegistry implements IFixAction
{
    private static final String ACTION_NAME = "editRegistry";
    /**
     * Passed to ProcessOutputConsumer.waitFor on every regutil run, so each call, the existence
     * and value probes included, is bounded by this limit.
     */
    private static final int TIMEOUT          = 90_000;

    // registry action operation option
    private static final String OPERATION = "operation";

    private static final String VALUE_NAME         = "valueName";
    private static final String VALUE_DATA         = "valueData";

    private static final String REG_KEY      = "regKey";
    private static final String REG_KEY_FROM = "regKeyFrom";
    private static final String REG_KEY_TO   = "regKeyTo";

    private static final String FILE         = "file";

    /**
     * File name of every registry backup copy; restore looks for exactly this name in the fix's
     * backup directory.
     */
    private static final String REGISTRY_BACKUP = "regfile.backup";

    /**
     * Set at the start of each execute call and read by every helper; an instance keeps the values
     * of its last call.
     */
    private IFixActionContext   context;
    private Map<String, String> options;
    /**
     * The operation resolved from the options; the dispatch, validate and the no-argument
     * getTaskExecutionParameters all read it.
     */
    private RegistryTask        task;

    /**
     * Absolute path of the regutil program; assigned only after validation succeeds and used as
     * the first element of every command list.
     */
    private String              regUtil;

    /**
     * Never assigned in this class; while it is true, every uninstall-instruction branch is
     * skipped, so no handler adds instructions to the response.
     */
    private static boolean disableUninstall = true;

    @Override
    public IFixActionResponse execute(final IFixActionContext context, final Map<java.lang.String, java.lang.String> options) throws Exception
    {
        context.getLogger().debug("Execute \"" + ACTION_NAME + "\" with following options: " + options);

        final IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        this.context = context;
        this.options = options;

        try
        {
            // An unknown or missing operation makes getTask throw IllegalArgumentException, which
            // the catch below turns into an ERROR status before anything is run.
            this.task = RegistryTask.getTask(this.options.get(OPERATION));

            validate();
        }
        catch (final Exception iae)
        {
            context.getLogger().error(iae.getMessage());

            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", iae.getMessage(), iae));

            return response;
        }

        // Resolved against the installation base directory, so a base of /opt/x gives
        // /opt/x/InstanceManager/bin/regutil.
        this.regUtil = new File(context.getTargetInstallation().getBaseDirectory(), "/InstanceManager/bin/regutil").getAbsolutePath();

        try
        {
            // Each handler signals failure by throwing; any exception becomes an ERROR status in
            // the catch below, while a normal return, including a skipped no-op, reports OK.
            switch (this.task)
            {
                case CREATE_PERMANENT_BACKUP:
                    executeCreatePermanentBackupTask();
                    break;

                case BACKUP_REGISTRY:
                    executeBackupRegistryTask();
                    break;

                case RESTORE_REGISTRY:
                    executeRestoreRegistryTask();
                    break;

                case CREATE:
                    executedCreateTask(response);
                    break;

                case DELETE:
                    executedDeleteTask(response);
                    break;

                case CREATE_VALUE:
                    executedCreateValueTask(response);
                    break;

                case DELETE_VALUE:
                    executedDeleteValueTask(response);
                    break;

                case MOVE:
                    executedMoveTask(response);
                    break;

                case COPY:
                    executedCopyTask(response);
                    break;

                case IMPORT:
                    executedImportTask(response);
                    break;

                // Not reached for a task that passed validate, because validate throws for every
                // task that has no case here.
                default:
                    System.out.println("Invalid task");
                    break;
            }

            response.setStatus(Status.OK_STATUS);
            return response;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            context.getLogger().error("Error occurred during the execution: " + e.getMessage());
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "Error occurred during the execution.", e));
            return response;
        }
    }

    /**
     * Validate the options of the editRegistry action, and of the specified operation.
     * 
     * @throws IllegalArgumentException - if one mandatory parameter is not specified for the given operation
     * @throws IllegalStateException - if unexpected operation is specified for the current phase of the execution, or the operation can't be executed
     */
    private void validate() throws IllegalArgumentException, IllegalStateException
    {
        // CREATE_VALUE and DELETE_VALUE fall through on purpose: createValue needs valueData,
        // valueName and regKey, deleteValue needs valueName and regKey, and create and delete need
        // only regKey.
        switch (this.task)
        {
            case CREATE_PERMANENT_BACKUP:
            case BACKUP_REGISTRY:

                // Both backup tasks are refused only in the uninstall phase.
                if (this.context.isUnInstall())
                {
                    throw new IllegalStateException("Operation \"" + RegistryTask.BACKUP_REGISTRY.getTaskName() + "\" is allowed only in installation phase.");
                }

                break;

            case RESTORE_REGISTRY:

                if (this.context.isInstall())
                {
                    throw new IllegalStateException("Operation \"" + RegistryTask.RESTORE_REGISTRY.getTaskName() + "\" is allowed only in uninstallation phase.");
                }

                break;

            case CREATE_VALUE:

                if (!this.options.containsKey(VALUE_DATA))
                {
                    throw new IllegalArgumentException("Parameter \"" + VALUE_DATA + "\" is not specified.");
                }

            case DELETE_VALUE:

                if (!this.options.containsKey(VALUE_NAME))
                {
                    throw new IllegalArgumentException("Parameter \"" + VALUE_NAME + "\" is not specified.");
                }

            case CREATE:
            case DELETE:

                if (!this.options.containsKey(REG_KEY))
                {
                    throw new IllegalArgumentException("Parameter \"" + REG_KEY + "\" is not specified.");
                }

                break;

            case MOVE:
            case COPY:

                if (!this.options.containsKey(REG_KEY_FROM))
                {
                    throw new IllegalArgumentException("Parameter \"" + REG_KEY_FROM + "\" is not specified.");
                }

                if (!this.options.containsKey(REG_KEY_TO))
                {
                    throw new IllegalArgumentException("Parameter \"" + REG_KEY_TO + "\" is not specified.");
                }

                break;

            case IMPORT:

                // executedDeleteTask queues import only as an uninstall instruction; here it is
                // rejected whenever isInstall is true.
                if (this.context.isInstall())
                {
                    throw new IllegalStateException("Operation \"import\" is allowed only in uninstallation phase.");
                }

                if (!this.options.containsKey(FILE))
                {
                    throw new IllegalArgumentException("Parameter \"" + FILE + "\" is not specified.");
                }

                break;

            // Reached by the tasks that getTask can resolve but that this class runs only
            // internally: exists, getvaluedata and export.
            default:
                throw new IllegalStateException("Operation \"" + this.task.getTaskName() + "\" can't be executed.");
        }
    }

    private void executeCreatePermanentBackupTask() throws Exception
    {
        File backupDir = new File(this.context.getTargetInstallation().getBaseDirectory(), "common/conf/backup");
        // Each run gets its own directory named <fixId>_<fixVersion>_<millis>; for example, fix
        // 12, version 3 at millis 1000 gives common/conf/backup/12_3_1000, so separate runs
        // normally get separate directories.
        backupDir = new File(backupDir, this.context.getFixId() + "_" + this.context.getFixVersion() + "_" + System.currentTimeMillis());
        CommonFileUtil.create(backupDir);

        final File backupFile = new File(backupDir, REGISTRY_BACKUP);

        final File regFile = getRegFile();

        try
        {
            // A copy failure is logged and replaced with an ActionException that carries a fixed
            // message.
            SharedUtils.copy(regFile, backupFile, this.context.getLogger());
        }
        catch (final Exception e)
        {
            final String message = "Can't backup the resitry file.";
            this.context.getLogger().error(message);
            throw new com.zallador.fixinstall.shared.actions.shared.util.ActionException(message);
        }

        this.context.getLogger().info("Registry file has been permanantly backuped in: " + backupFile.getAbsolutePath());
    }

    private void executeBackupRegistryTask() throws Exception
    {
        // Stored in the parent directory of the framework's backup store, not inside the store
        // itself.
        final File backupFile = new File(this.context.getBackupStore().getParentFile(), REGISTRY_BACKUP);
        final File regFile = getRegFile();

        try
        {
            SharedUtils.copy(regFile, backupFile, this.context.getLogger());
        }
        catch (final Exception e)
        {
            final String message = "Can't backup the resitry file.";
            this.context.getLogger().error(message);
            throw new com.zallador.fixinstall.shared.actions.shared.util.ActionException(message);
        }

        this.context.getLogger().info("Registry file has been backuped in: " + backupFile.getAbsolutePath());
    }

    private void executeRestoreRegistryTask() throws Exception
    {
        // Restore reads only install/fix/backup/<fixId>_<fixVersion>/regfile.backup under the base
        // directory; if that file is missing, the task stops before the current registry file is
        // touched.
        final File fixBackupBaseDir = new File(this.context.getTargetInstallation().getBaseDirectory(),
                                         "install/fix/backup/" + this.context.getFixId() + "_" + this.context.getFixVersion());
        final File backupFile = new File(fixBackupBaseDir, REGISTRY_BACKUP);

        if (!backupFile.exists())
        {
            throw new IllegalStateException("Can't restore registri file because the backup file doesn't exist.");
        }

        final File regFile = getRegFile();
        // Created in the registry file's own directory, so the rename below stays within one
        // directory.
        final File tempRegFile = File.createTempFile("regfile", ".backup", regFile.getParentFile());
        boolean removeTempBackup = false;

        // Move the existing registry file to a temporary backup.
        try
        {
            // createTempFile has already made an empty file; it is deleted so that only its unique
            // name is kept, free for the rename.
            CommonFileUtil.delete(tempRegFile);
            CommonFileUtil.rename(regFile, tempRegFile);

            this.context.getLogger().info("Registry file is temproary backup in: " + backupFile.getAbsolutePath());
        }
        catch (final Exception e)
        {
            this.context.getLogger().warn("Coult not backup the registry file.");
            throw e;
        }

        // Restore the registry file
        try
        {
            // If this copy fails, the current registry file is renamed back from the temporary
            // file and the original error is rethrown, so the file is as before the task whenever
            // that rename succeeds.
            SharedUtils.copy(backupFile, regFile, this.context.getLogger());
            removeTempBackup = true;

            this.context.getLogger().info("Registry file successfullty restored.");
        }
        catch (final Exception e)
        {
            this.context.getLogger().warn(
                                 "Could not restore the registry file, to the state before the installation of the fix, out of: \"" + backupFile.getAbsolutePath() + "\".");

            try
            {
                CommonFileUtil.rename(tempRegFile, regFile);
                this.context.getLogger().info("Registry file restored out of the temproary backup file: " + backupFile.getAbsolutePath());
            }
            catch (final Exception inE)
            {
                this.context.getLogger().warn("Registry file was not restored out of the temproary backup file: " + backupFile.getAbsolutePath());
            }

            throw e;
        }

        // Remove the temproary registry backup
        if (removeTempBackup)
        {
            // Only reached after a successful copy; a failed delete just logs a warning, because
            // the restored registry file is already in place.
            try
            {
                CommonFileUtil.delete(tempRegFile);

                this.context.getLogger().info("The temporary backup of registry file is successfully removed.");
            }
            catch (final Exception e)
            {
                this.context.getLogger().warn("Could not remove the temproary backup registry file: " + backupFile.getAbsolutePath());
            }
        }
    }

    private void executedCreateTask(final IFixActionResponse response) throws Exception
    {
        final String regKey = this.options.get(REG_KEY);

        // Nothing is run when the key exists, so a queued uninstall delete targets only a key this
        // call created.
        if (isExisting(regKey))
        {
            this.context.getLogger().info("Create operation will not create key \"" + regKey + "\", because it already exist. No uninstall action will be created too.");
            return;
        }

        execute(getTaskExecutionParameters());

        // The inverse of create is a delete of the same key.
        if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
        {
            final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            instruction.addArg(OPERATION, RegistryTask.DELETE.getTaskName());
            instruction.addArg(REG_KEY, regKey);

            response.addUnInstallInstruction(instruction);
        }
    }

    private void executedDeleteTask(final IFixActionResponse response) throws Exception
    {
        final String regKey = this.options.get(REG_KEY);

        // A missing key makes the task a no-op.
        if (!isExisting(regKey))
        {
            this.context.getLogger().info("Delete operation will not delete key \"" + regKey + "\", because it already exist. No uninstall action will be created too.");
            return;
        }

        if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
        {
            final File backupStore = this.context.getBackupStore();
            // The export file lives in the backup store; the empty temp file is deleted so that
            // only its unique name is kept.
            final File regExportFile = File.createTempFile("exportRegKey", ".reg", backupStore);
            CommonFileUtil.delete(regExportFile);

            // Execute export
            final Map<String, String> exportOptions = new HashMap<>();
            exportOptions.put(REG_KEY, regKey);
            exportOptions.put(FILE, regExportFile.getAbsolutePath());
            // The export must run before the delete, because the key's content is gone afterwards;
            // the uninstall import reads this file.
            execute(getTaskExecutionParameters(RegistryTask.EXPORT, exportOptions));

            // Execute delete
            execute(getTaskExecutionParameters());

            // Add uninstall instruction
            final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            instruction.addArg(OPERATION, RegistryTask.IMPORT.getTaskName());
            instruction.addArg(FILE, regExportFile.getAbsolutePath());

            response.addUnInstallInstruction(instruction);
        }
        else // do not provide uninstall action
        {
            execute(getTaskExecutionParameters());
        }
    }

    private void executedCreateValueTask(final IFixActionResponse response) throws Exception
    {
        final String regKey = this.options.get(REG_KEY);
        final String valueName = this.options.get(VALUE_NAME);

        // Read before any change so the previous data can be put back; null means the lookup
        // failed, and both null and an empty string count as unset below.
        final String oldRegValue = getRegValueData(regKey, valueName);

        if (oldRegValue == null || oldRegValue.length() == 0) // the value is not yet set
        {
            this.context.getLogger().info("Create value for \"" + regKey + "(" + valueName + ")\".");

            // Both branches run the same setvaluedata command; they differ only in the uninstall
            // instruction, which is deleteValue when nothing was set and createValue with the old
            // data otherwise.
            execute(getTaskExecutionParameters(RegistryTask.CREATE_VALUE));

            if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
            {
                final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
                instruction.addArg(OPERATION, RegistryTask.DELETE_VALUE.getTaskName());
                instruction.addArg(REG_KEY, regKey);
                instruction.addArg(VALUE_NAME, valueName);

                response.addUnInstallInstruction(instruction);
            }
        }
        else
        {
            this.context.getLogger().info("Replace the value of \"" + regKey + "(" + valueName + ")\".");

            execute(getTaskExecutionParameters(RegistryTask.CREATE_VALUE));

            if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
            {
                final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
                instruction.addArg(OPERATION, RegistryTask.CREATE_VALUE.getTaskName());
                instruction.addArg(REG_KEY, regKey);
                instruction.addArg(VALUE_NAME, valueName);
                instruction.addArg(VALUE_DATA, oldRegValue);

                response.addUnInstallInstruction(instruction);
            }
        }
    }

    private void executedDeleteValueTask(final IFixActionResponse response) throws Exception
    {
        final String regKey = this.options.get(REG_KEY);
        final String valueName = this.options.get(VALUE_NAME);

        final String oldRegValue = getRegValueData(regKey, valueName);

        // An empty value is treated like a missing one, so nothing is deleted.
        if (oldRegValue != null && oldRegValue.length() != 0) // the registry entry is existing
        {
            execute(getTaskExecutionParameters());

            if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
            {
                final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
                instruction.addArg(OPERATION, RegistryTask.CREATE_VALUE.getTaskName());
                instruction.addArg(REG_KEY, regKey);
                instruction.addArg(VALUE_NAME, valueName);
                instruction.addArg(VALUE_DATA, oldRegValue);

                response.addUnInstallInstruction(instruction);
            }
        }
        else
        {
            this.context.getLogger().info("Registry value \"" + regKey + "(" + valueName + ")\" does not exist, so no operation will be performed. Also no uninstallation action will be created.");
        }
    }

    private void executedMoveTask(final IFixActionResponse response) throws Exception
    {
        final String from = this.options.get(REG_KEY_FROM);
        final String to = this.options.get(REG_KEY_TO);

        if (!isExisting(from)) // operation can't be performed, if "from" registry entry does not exist
        {
            this.context.getLogger().warn("Move operation will not be performed because source key \"" + from + "\" does not exist. No uninstall action will be created.");
            return;
        }

        if (isExisting(to)) // operation can't be performed, if "to" registry entry already exist
        {
            this.context.getLogger().warn("Move operation will not be performed because destination key \"" + to + "\" already exists.");
            return;
        }

        // reg util moves the entries but also creates the inexistent parents, so we choose the top inexistent key, to remove it if neccessery
        final String topUnexistingKey = getTopUnexistingKey(to);

        execute(getTaskExecutionParameters());

        if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
        {
            // Create move instruction
            IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            // The key is moved back first and the created parents are deleted second; in the
            // reverse order the delete would remove the moved key before it could return.
            instruction.addArg(OPERATION, RegistryTask.MOVE.getTaskName());
            instruction.addArg(REG_KEY_FROM, to);
            instruction.addArg(REG_KEY_TO, from);

            response.addUnInstallInstruction(instruction);

            // Create delete instruction
            instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            instruction.addArg(OPERATION, RegistryTask.DELETE.getTaskName());
            instruction.addArg(REG_KEY, topUnexistingKey);

            response.addUnInstallInstruction(instruction);
        }
    }

    private void executedCopyTask(final IFixActionResponse response) throws Exception
    {
        final String from = this.options.get(REG_KEY_FROM);
        final String to = this.options.get(REG_KEY_TO);

        if (!isExisting(from)) // operation can't be performed, if "from" registry entry does not exist
        {
            this.context.getLogger().warn("Copy operation will not be performed because source key \"" + from + "\" does not exist. No uninstall action will be created.");
            return;
        }

        if (isExisting(to)) // operation can't be performed, if "to" registry entry already exist
        {
            this.context.getLogger().warn("Copy operation will not be performed because destination key \"" + to + "\" already exist.");
            return;
        }

        // reg util copies the entries but also creates the inexistent parents, so we choose the top inexistent key, to remove it if neccessery
        final String topUnexistingKey = getTopUnexistingKey(to);

        execute(getTaskExecutionParameters());

        if (!this.context.isUnInstall() && !disableUninstall) // provide uninstall action
        {
            // Create delete instruction
            final IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            instruction.addArg(OPERATION, RegistryTask.DELETE.getTaskName());
            instruction.addArg(REG_KEY, topUnexistingKey);

            response.addUnInstallInstruction(instruction);
        }
    }

    private void executedImportTask(final IFixActionResponse response) throws Exception
    {
        // Runs regutil import with the file option; validate has already ensured the uninstall
        // phase and a file option.
        execute(getTaskExecutionParameters());
    }

    private String getTopUnexistingKey(final String baseKey)
    {
        // split base key on parts
        final String[] keys = baseKey.split("\\\\");
        final StringBuilder topKey = new StringBuilder();

        for (final String key : keys)
        {
            if (topKey.length() > 0)
            {
                topKey.append('\\');
            }

            topKey.append(key);

            // The two root hives are never probed, so the first non-root prefix that isExisting
            // rejects is returned.
            if (!"HKEY_CURRENT_USER".equals(topKey.toString()) && !"HKEY_LOCAL_MACHINE".equals(topKey.toString()) &&
                !isExisting(topKey.toString()))
            {
                return topKey.toString();
            }
        }

        // Every prefix exists, which callers exclude by checking the destination first; the full
        // key is returned then.
        return baseKey;
    }

    private boolean isExisting(final String regKey)
    {
        try
        {
            final Map<String, String> tempOptions = new HashMap<>();
            tempOptions.put(REG_KEY, regKey);

            // Existence is decided only by whether execute throws: any exception, such as error
            // output from regutil or a failed launch, counts as not existing.
            execute(getTaskExecutionParameters(RegistryTask.EXISTS, tempOptions));

            return true;
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    private String getRegValueData(final String regKey, final String regValueName)
    {
        try
        {
            final Map<String, String> tempOptions = new HashMap<>();
            tempOptions.put(REG_KEY, regKey);
            tempOptions.put(VALUE_NAME, regValueName);

            // valueData is regutil's standard output; any exception makes the method return null.
            String valueData = execute(getTaskExecutionParameters(RegistryTask.GET_VALUE, tempOptions));

            // removes execess new lines
            for (int i = 0; i < 2 && valueData.length() >= 1; i++)
            {
                final char c = valueData.charAt(valueData.length() - 1);

                if (c == '\r' || c == '\n')
                {
                    valueData = valueData.substring(0, valueData.length() - 1);
                }
            }

            return valueData;
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    private String execute(final List<String> command) throws com.zallador.fixinstall.shared.actions.shared.util.ActionException, IOException
    {
        this.context.getLogger().info("Execute: " + command);

        final ProcessBuilder pb = new ProcessBuilder(command);
        // Entries from getEnv are added over the inherited environment, replacing the library-path
        // variable and setting REGFILE.
        pb.environment().putAll(getEnv());

        final Process process = pb.start();

        final ProcessOutputConsumer consumer = new ProcessOutputConsumer(process, true, this.context.getLogger());

        consumer.waitFor(TIMEOUT);

        final String errorOutput = consumer.getErrorData();

        // Success is judged only by an empty error stream; the standard output is then returned to
        // the caller.
        if (errorOutput.length() != 0)
        {
            throw new com.zallador.fixinstall.shared.actions.shared.util.ActionException("RegUtil tool reported following error: " + errorOutput);
        }

        return consumer.getOutputData();
    }

    /**
     * Uses the current task and the action's own options.
     */
    private List<String> getTaskExecutionParameters() throws IllegalArgumentException
    {
        return getTaskExecutionParameters(this.task);
    }

    private List<String> getTaskExecutionParameters(final RegistryTask regTask) throws IllegalArgumentException
    {
        return getTaskExecutionParameters(regTask, this.options);
    }

    /**
     * Builds [regutil path, regutil verb, arguments...]; for example, CREATE_VALUE with key K,
     * name N and data D gives [regutil, setvaluedata, K, N, D]. Arguments come from confParam,
     * which is the action's options unless a probe passes its own map.
     */
    private List<String> getTaskExecutionParameters(final RegistryTask regTask, final Map<String, String> confParam) throws IllegalArgumentException
    {
        final List<String> execParam = new ArrayList<>();

        execParam.add(this.regUtil);
        execParam.add(regTask.getRegUtilTaskName());

        switch (regTask)
        {
            case CREATE:
            case DELETE:
                execParam.add(confParam.get(REG_KEY));
                break;

            case CREATE_VALUE:
                execParam.add(confParam.get(REG_KEY));
                execParam.add(confParam.get(VALUE_NAME));
                execParam.add(confParam.get(VALUE_DATA));
                break;

            case DELETE_VALUE:
                execParam.add(confParam.get(REG_KEY));
                execParam.add(confParam.get(VALUE_NAME));
                break;

            case MOVE:
            case COPY:
                execParam.add(confParam.get(REG_KEY_FROM));
                execParam.add(confParam.get(REG_KEY_TO));
                break;

            case IMPORT:
                execParam.add(confParam.get(FILE));
                break;

            case GET_VALUE:
                execParam.add(confParam.get(REG_KEY));
                execParam.add(confParam.get(VALUE_NAME));
                break;

            case EXPORT:
                execParam.add(confParam.get(REG_KEY));
                execParam.add(confParam.get(FILE));
                break;

            case EXISTS:
                execParam.add(confParam.get(REG_KEY));
                break;

            default:
                System.out.println("Invalid Registry Task");
                break;
        }

        return execParam;
    }

    private Map<String, String> getEnv()
    {
        final Map<String, String> env = new HashMap<>();
        String libPathName;

        // Chooses the library search variable of the platform regutil runs on.
        if (SharedUtils.isWindows())
        {
            libPathName = "Path";
        }
        else if (SharedUtils.isHPUX())
        {
            libPathName = "SHLIB_PATH";
        }
        else if (SharedUtils.isAIX())
        {
            libPathName = "LIBPATH";
        }
        else
        {
            libPathName = "LD_LIBRARY_PATH";
        }

        // The installation lib directory goes first; an inherited value of the same variable,
        // matched case-insensitively so Windows PATH also counts, is appended after
        // File.pathSeparator, so LD_LIBRARY_PATH=/usr/lib gives
        // <base>/InstanceManager/lib:/usr/lib.
        String libPath = new File(this.context.getTargetInstallation().getBaseDirectory(), "/InstanceManager/lib").getAbsolutePath();
        env.put(libPathName, libPath);

        for (final Map.Entry<String, String> entry : System.getenv().entrySet())
        {
            if (libPathName.equalsIgnoreCase(entry.getKey()))
            {
                if (libPath != null)
                {
                    // Joined with the platform's path separator.
                    libPath = libPath + File.pathSeparator + entry.getValue();
                }
                else
                {
                    libPath = entry.getValue();
                }

                env.put(libPathName, libPath);

            }
            else
            {
                // All other inherited variables are copied unchanged.
                env.put(entry.getKey(), entry.getValue());
            }
        }

        // The registry file path is passed to each regutil run in REGFILE.
        env.put("REGFILE", getRegFile().getAbsolutePath());

        return env;
    }

    private File getRegFile()
    {
        // The single registry file location used by the backup, restore and REGFILE code, at
        // common/conf/regfile under the base directory.
        return new File(this.context.getTargetInstallation().getBaseDirectory(), "/common/conf/regfile");
    }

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
    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        return null;
    }
}
