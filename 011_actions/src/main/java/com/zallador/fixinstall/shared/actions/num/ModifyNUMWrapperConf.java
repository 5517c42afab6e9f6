/*
 * Edits the wrapper configuration file of each Universal Messaging server instance found under
 * UniversalMessaging/server in the target install. getProfilesToPatch lists the instance
 * directories and matches them against the requested profile list. updateProfile then resolves one
 * instance's wrapper file, loads its lines and applies the remove, add, modifyKey, modifyValue and
 * updateJarName instructions. The changes are written back through saveChanges only when at least
 * one step reports a change. Both methods override hooks of ModifyWrapperConf and use its
 * inherited context and logging helpers.
 */
package com.zallador.fixinstall.shared.actions.num;

import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.osgi.actions.ModifyWrapperConf;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiActionException;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extension of ModifyWrapperConf to handle the different wrapper file per
 * instance paths.
 *
 */
public class ModifyNUMWrapperConf extends ModifyWrapperConf {
    private static final String MODIFY_NUM_WRAPPER_FILE_ACTION_NAME = "modifyNUMWrapperConf";
    private static final String UM_SERVER_DIR = "UniversalMessaging/server"; //$NON-NLS-1$
    private static final String FOLDER_INSTANCE_CONFIGURATIONS = "bin"; //$NON-NLS-1$
    /**
     * Names here are compared against lowercased folder names, so entries must be lowercase;
     * "templates" is not excluded, so it counts as an instance and gets the root-level path in
     * updateProfile.
     */
    private static final ArrayList<String> NON_INSTANCE_FOLDERS = new ArrayList<String>() {{
        add("profiles");
    }};

    /**
     * Overrides the default implementation to handle NUM instance repository.
     */
    @Override
    protected void updateProfile(String profile, Map<String, String> args, String wrapperFileName,
        IFixActionResponse response) throws OSGiActionException, IOException {
        // File(parent, child) joins the leading "/" under the install dir, e.g. profile "umserver"
        // gives <install>/UniversalMessaging/server/umserver.
        String profileDirPathName = "/" + UM_SERVER_DIR + "/" + profile;
        File profileRepoFile = new File(context.getTargetInstallDir(), profileDirPathName);
        String wrapperFilePath = null;

        if ("templates".equalsIgnoreCase(profile)) {//$NON-NLS-1$
            wrapperFilePath = profileRepoFile.getPath() + "/" + wrapperFileName;
        } else {
            wrapperFilePath = new StringBuilder().append(profileRepoFile.getPath()).append("/")
                .append(FOLDER_INSTANCE_CONFIGURATIONS).append("/").append(wrapperFileName).toString();
        }

        File wrapperFile = new File(wrapperFilePath);

        // A missing file only logs a warning and returns without failing the action, covering
        // folders that are not server instances and instances already removed.
        if (!wrapperFile.exists()) {
            addWarnLog(new StringBuilder().append("UM wrapper conf file not found: ").append(wrapperFilePath)
                .append(". Either there is a non-server instance folder under ").append(UM_SERVER_DIR).append(", or instance ").append(profile)
                .append(" is already deleted.").toString());
            return;
        }

        List<String> fileContent = getFileContent(wrapperFilePath);

        // Each instruction is optional and an absent key yields null, which skips that step; the
        // steps run in this fixed order on the same in-memory line list, so each sees the edits of
        // the ones before it.
        String removeInstruction = args.get("remove");
        String addInstruction = args.get("add");
        String modifyKeyInstruction = args.get("modifyKey");
        String modifyValueInstruction = args.get("modifyValue");
        String updateJarNameInstruction = args.get("updateJarName");
        boolean propertiesRemoved = false;
        boolean propertiesAdded = false;
        boolean propertiesKeysModified = false;
        boolean propertiesValuesModified = false;
        boolean jarNamesModified = false;

        if (null != removeInstruction) {
            propertiesRemoved = removeProperties(fileContent, removeInstruction);
        }

        if (null != addInstruction) {
            propertiesAdded = addProperties(fileContent, addInstruction);
        }

        if (null != modifyKeyInstruction) {
            propertiesKeysModified = modifyKey(fileContent, modifyKeyInstruction);
        }

        if (null != modifyValueInstruction) {
            propertiesValuesModified = modifyValue(fileContent, modifyValueInstruction);
        }

        if (null != updateJarNameInstruction) {
            jarNamesModified = updateJarName(fileContent, updateJarNameInstruction);
        }

        // The file is rewritten only if some step reported a change; otherwise only the passed
        // parameter keys are logged.
        if (!propertiesRemoved && !propertiesAdded && !propertiesKeysModified && !propertiesValuesModified && !jarNamesModified) {
            addInfoLog("No modifications are done to " + wrapperFilePath + ". Following action parameters are passed: " + args.keySet());
        } else {
            saveChanges(wrapperFilePath, fileContent, profile, response);
        }
    }

    /**
     * Gets the installed UM instances matching the given profile list.
     */
    @Override
    protected Collection<String> getProfilesToPatch(String profileRepo) {
        Collection<String> installedProfiles = getUMInstances();

        // The requested names are parsed from profileRepo, stripped by OSGiUtils and matched
        // against the lowercase installed instance names to pick what gets patched.
        Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profileRepo, null));
        Collection<String> profilesToPatch = OSGiUtils.compileProfilesFromCollection(strippedProfilesDirNameList, installedProfiles);
        return profilesToPatch;
    }

    /**
     * Gets list of non-abstract instances of the UM server.
     *
     * @return List of instance directory names in lower case.
     */
    private Collection<String> getUMInstances() {
        final ArrayList<String> instances = new ArrayList<String>();

        File installRoot = context.getTargetInstallDir();
        File serverDir = new File(installRoot, UM_SERVER_DIR);
        addInfoLog("UM Server dir:" + serverDir.getAbsolutePath());

        for (File instanceDir : serverDir.listFiles()) {
            // Lowercasing with Locale.ENGLISH makes the result independent of the default locale,
            // so every returned name is lowercase.
            String folderName = instanceDir.getName().toLowerCase(Locale.ENGLISH);

            if (instanceDir.isDirectory() && !NON_INSTANCE_FOLDERS.contains(folderName)) {
                instances.add(folderName);
            }
        }

        return instances;
    }

    @Override
    public String getName() {
        return MODIFY_NUM_WRAPPER_FILE_ACTION_NAME;
    }
}
