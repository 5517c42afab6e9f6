/*
 * Shuts down each selected OSGi profile and then deletes three Eclipse/Equinox configuration
 * directories under that profile's configuration folder, retrying each deletion a configurable
 * number of times. execute reads the options, picks the profiles, and for each one calls
 * shutdownProfile and then deleteCache. deleteCache checks whether each directory exists and is
 * writable, then hands it to deleteFolder, which makes the repeated attempts with a one-second
 * pause between them. Any failure throws OSGiActionException and stops the loop, so later profiles
 * are left untouched; the OK status is set only after every profile succeeds.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.compileProfilesFromCollection;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.fixFileSeparatorsUseSlash;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.getProfileDir;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.parseList;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.performDeleteDir;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.printDebug;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.printError;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.printInfo;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.shutdownProfile;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.stripProfilesDirName;
import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.validateInstalationPath;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.Status;

public class OsgiCleanCache implements IFixAction {

    private static final String ARG_PROFILES = "profiles";
    private static final String ARG_RETRIES = "retries";

    private static final String ECLIPSE_CORE_RUNTIME_DIR_NAME = "/org.eclipse.core.runtime";
    private static final String ECLIPSE_EQUINOX_APP_DIR_NAME = "/org.eclipse.equinox.app";
    private static final String ECLIPSE_OSGI_DIR_NAME = "/org.eclipse.osgi";
    /**
     * Used when the retries option is absent or is not a valid integer.
     */
    private static final int DEFAULT_RETRIES = 3;
    /**
     * Milliseconds that deleteFolder sleeps after each failed attempt.
     */
    private static final int DEFAULT_SLEEPING_INTERVAL = 1000;

    @Override
    public String getName() {
        return "osgiCleanCache";
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws OSGiActionException {
        // Runs before any option is read, so an invalid installation path fails before any profile
        // is touched.
        validateInstalationPath(context);

        String profiles = options.get(ARG_PROFILES);
        String retries = options.get(ARG_RETRIES);
        // For example, retries=abc logs an error and keeps 3, while retries=5 allows up to five
        // attempts. A value of 0 or below makes deleteFolder try nothing, so any existing cache
        // directory is reported as not deleted.
        int intRetries = DEFAULT_RETRIES;
        if (retries != null) {
            try {
                intRetries = Integer.parseInt(retries);
            } catch (NumberFormatException e) {
                printError(OsgiCleanCache.class, "The value of retries parameter " + retries + " is not a valid " +
                        "integer. Using default retries = " + intRetries, context);
            }
        }

        Collection<String> installedProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(context);
        // Without the profiles option, every installed profile is processed.
        Collection<String> profilesToPatch = installedProfiles;
        if (profiles != null) {
            // The comma-style list is parsed, profile directory prefixes are stripped, and the
            // names are matched against the installed profiles so that only installed ones are
            // patched.
            Collection<String> targetProfiles = stripProfilesDirName(parseList(profiles, null));
            profilesToPatch = compileProfilesFromCollection(targetProfiles, installedProfiles);
            printDebug(OsgiCleanCache.class, "Profiles to patch: " + profilesToPatch, context);
        }

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        for (String profile : profilesToPatch) {
            // Deletion happens only after a successful shutdown, so the cache is not removed from
            // under a running profile.
            if (!shutdownProfile(context, profile, response)) {
                throw new OSGiActionException("Profile " + profile + "not stopped correctly. " +
                        "OSGi cache cannot be deleted.");
            }

            File profileDir = getProfileDir(profile, false, context);
            deleteCache(profileDir, intRetries, context);
        }

        // Reached only when no profile threw, so OK means every selected profile was shut down and
        // cleaned.
        response.setStatus(Status.OK_STATUS);

        return response;
    }

    /**
     * Records for each of the three cache paths whether it existed, deletes the ones that do, and
     * throws once at the end listing every folder that could not be removed.
     */
    private void deleteCache(File profileDir, int retries, IFixActionContext context) throws OSGiActionException {
        // Keys are absolute paths normalised to forward slashes; values are true when the
        // directory existed before deletion. Changing a value for an existing key while iterating
        // is not a structural change, so the loop below is not disturbed.
        Map<String, Boolean> cacheFiles = new HashMap<>();

        // configuration/org.eclipse.core.runtime
        String coreRuntimePath = fixFileSeparatorsUseSlash(profileDir.getAbsolutePath() + "/configuration" +
                ECLIPSE_CORE_RUNTIME_DIR_NAME);
        cacheFiles.put(coreRuntimePath, new File(coreRuntimePath).exists());

        // configuration/org.eclipse.equinox.app
        String equinoxAppPath = fixFileSeparatorsUseSlash(profileDir.getAbsolutePath() + "/configuration" +
                ECLIPSE_EQUINOX_APP_DIR_NAME);
        cacheFiles.put(equinoxAppPath, new File(equinoxAppPath).exists());

        // configuration/org.eclipse.osgi
        String osgiPath = fixFileSeparatorsUseSlash(profileDir.getAbsolutePath() + "/configuration" +
                ECLIPSE_OSGI_DIR_NAME);
        cacheFiles.put(osgiPath, new File(osgiPath).exists());

        List<String> notDeletedFolders = new ArrayList<>();

        for (Entry<String, Boolean> file : cacheFiles.entrySet()) {
            if (file.getValue()) {
                File fileToDelete = new File(file.getKey());
                printDebug(OsgiCleanCache.class, "Directory " + fileToDelete.getAbsolutePath() +
                        " will be deleted.", context);
                // Throws before any delete attempt if the directory is not writable, so permission
                // problems are reported as access errors rather than as exhausted retries.
                checkIfUserHasDeleteRights(fileToDelete, context);

                // try to delete folders for defined number of retries
                if (deleteFolder(fileToDelete, retries, context)) {
                    cacheFiles.put(file.getKey(), false);
                    printInfo(OsgiCleanCache.class, "Directory " + fileToDelete.getAbsolutePath() +
                            " is deleted.", context);
                } else {
                    // if it fails after all retries collect them
                    notDeletedFolders.add(file.getKey());
                }

            } else {
                printDebug(OsgiCleanCache.class, "Directory " + file.getKey() + " does not exist " +
                        "so it will be skipped for deletion.", context);
            }
        }

        // All three directories are tried before this check, so the message names every folder
        // still present.
        if (!notDeletedFolders.isEmpty()) {
            throw new OSGiActionException("Osgi cache not properly deleted for profile " +
                    profileDir + " for " + retries + " retries." + "Not properly deleted folders are: " +
                    notDeletedFolders);
        }
    }

    /**
     * Returns true as soon as the directory no longer exists. If performDeleteDir throws, the
     * method stops at once without further retries; otherwise it sleeps and tries again up to the
     * retries limit.
     */
    private boolean deleteFolder(File file, int retries, IFixActionContext context) throws OSGiActionException {
        boolean isDeleted = false;

        printDebug(OsgiCleanCache.class, "Trying to delete folder " + file.getAbsolutePath() + " for " +
                retries + " retries.", context);

        // With retries=3 against a directory that never goes away: attempt, check, sleep 1s,
        // repeated three times, then return false after about three seconds of sleeping in total.
        for (int i = 1; i <= retries; i++) {
            try {
                if (file.exists()) {
                    performDeleteDir(file);
                }
            } catch (Exception e) {
                throw new OSGiActionException("OSGi cache not properly deleted for file " +
                        file.getAbsolutePath() + ". Check the directory permissions.", e);
            }

            // Success is judged by the directory's absence on disk rather than by performDeleteDir
            // finishing, so a partial delete counts as a failed attempt.
            if (!file.exists()) {
                isDeleted = true;
                break;
            } else {
                printInfo(OsgiCleanCache.class, "Directory " + file.getAbsolutePath() +
                        " is not deleted at " + i + " retry.", context);
            }

            try {
                Thread.sleep(DEFAULT_SLEEPING_INTERVAL);
            } catch (InterruptedException e) {
                // The interruption is only logged and the loop continues with the next attempt.
                printError(OsgiCleanCache.class, "InterruptedException in deleteFolder method: " +
                        e.getMessage(), context);
            }
        }

        return isDeleted;
    }

    /**
     * Check if user has the privileges to delete the directories.
     *
     * @param file - the directory we are going to delete
     * @param context - current action context
     * @throws OSGiActionException if the directory is not writable or access to it is denied
     */
    private void checkIfUserHasDeleteRights(File file, IFixActionContext context) throws OSGiActionException {
        String accessErrorMessage = "The access to the directory " + file.getPath() +
                " is forbidden. Check folder permissions.";
        try {
            // Only an existing directory is checked; a SecurityException from the writability
            // check is turned into the same access error.
            if (file.exists() && !Files.isWritable(file.toPath())) {
                throw new OSGiActionException(accessErrorMessage);
            }
        } catch (SecurityException e) {
            throw new OSGiActionException(accessErrorMessage, e);
        }
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        // Returns null, so this action supplies no action message.
        return null;
    }
}
