/*
 * Maps each operation of the registry action to the verb passed to regutil, pairing the name
 * accepted in options with the regutil command name. getTask searches both names, so either form
 * selects the same constant; for example, "createValue" and "setvaluedata" both give CREATE_VALUE.
 */
package com.zallador.fixinstall.shared.actions.cim.actions;

import java.util.HashSet;
import java.util.Set;

public enum RegistryTask
{
    CREATE_PERMANENT_BACKUP("createPermanentRegBackup", "createPermanentRegBackup"),
    BACKUP_REGISTRY("backupRegistry", "backupRegistry"),
    RESTORE_REGISTRY("restoreRegistry", "restoreRegistry"),

    CREATE("create", "create"),
    DELETE("delete", "delete"),
    EXISTS("exists", "exists"),
    CREATE_VALUE("createValue", "setvaluedata"),
    DELETE_VALUE("deleteValue", "deletevalue"),
    GET_VALUE("getvaluedata", "getvaluedata"),
    COPY("copy", "copykey"),
    MOVE("move", "movekey"),

    IMPORT("importms", "import"),
    EXPORT("exportms", "export");

    private String taskName;
    private String regUtilName;
    /**
     * Holds both names of the constant; when the two names are equal, the set has a single entry.
     */
    private Set<String> alias = new HashSet<>();

    private RegistryTask(final String taskName, final String regUtilName)
    {
        this.taskName = taskName;
        this.regUtilName = regUtilName;

        this.alias.add(taskName);
        this.alias.add(regUtilName);
    }

    public String getTaskName()
    {
        return this.taskName;
    }

    public String getRegUtilTaskName()
    {
        return this.regUtilName;
    }

    public static RegistryTask getTask(final String name) throws IllegalArgumentException
    {
        for (final RegistryTask task : RegistryTask.values())
        {
            if (task.alias.contains(name))
            {
                return task;
            }
        }

        // Also reached for a null name, since no alias set contains null.
        throw new IllegalArgumentException("No registry task found for: \"" + name + "\"");
    }
}
