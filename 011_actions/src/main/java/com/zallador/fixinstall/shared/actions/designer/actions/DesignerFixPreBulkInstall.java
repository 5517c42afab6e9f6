/*
 * Runs before a bulk install of a Designer fix. It publishes update archives and the fix package
 * into a persistent backup p2 repository by starting the Equinox FeaturesAndBundlesPublisher in a
 * separate Java process. It then works out which features will be installed and which installed
 * versions they replace. execute stores the context and options in fields and resolves the
 * Designer environment before anything else, because every private helper reads those fields. It
 * then publishes, then collects. The collected lists go to the shared DesignerFixTracker, and a
 * reverse "designerFixPreBulkUninstall" instruction with the lists swapped is added to the
 * response.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DesignerFixPreBulkInstall implements IFixAction, IDesignerConstants {
    private static final String ACTION_NAME = "designerFixPreBulkInstall";

    /**
     * Set on each execute call and read by every helper, so helpers give valid results only after
     * execute has set them.
     */
    private IFixActionContext context;
    private Map<String, String> options;
    private DesignerFixUtils.DesignerEnv designer;

    @Override
    public String getName() {
        return ACTION_NAME;
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Performs the actions required to install designer fix.
     *
     * @param context
     *            (IFixActionContext): context of the action
     * @param options
     *            (Map<String,String>) : options for the action.
     * @return IFixActionResponse : containing the status of the action.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
        // setDesigner must follow setContext, because getCommonInstallDir reads the context.
        this.setContext(context);
        this.setOptions(options);
        this.setDesigner();

        // Create a response, which we'll populate as we work through the
        // required operations for the action.
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // If there is an exception, we mark the overall response as failed.
        // This is exposed in the response by calling the setStatus
        // passing in an IStatus. Specifying an IStatus which is a non
        // ok status, as we do below, the overall fix will be considered
        // as failed.

        try {
            // A DesignerPlatformException sets an ERROR status and is still rethrown, so the
            // caller sees both. Other exception types propagate without any status being set.
            this.invokeP2Publisher();
            collectInstalltionUnit(response);
        } catch (DesignerPlatformException e) {
            e.printStackTrace();
            response.setStatus(new Status(IStatus.ERROR, getFixId(), e.getMessage(), e));
            throw e;
        }

        // in case of success then the status is ok.
        response.setStatus(Status.OK_STATUS);
        return response;
    }

    private void setDesigner() throws DesignerPlatformException {
        String commonInstallDir = getCommonInstallDir();
        this.designer = DesignerFixUtils.DesignerEnv.getCurrentEnv(commonInstallDir);
    }

    private DesignerFixUtils.DesignerEnv getDesigner() {
        return this.designer;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    /**
     * Updates are published first and the fix package second. Both go into the same backup
     * repository, and -append keeps the earlier content.
     */
    private void invokeP2Publisher() throws DesignerPlatformException {
        invokeP2PublisherUpdates();
        invokeP2PublisherFix();
    }

    /**
     * For each update id from the properties file (a null entry falls back to the product id),
     * this finds the archive among the common updates, expands it and publishes it. A missing
     * archive is logged and thrown before that entry is published.
     */
    private void invokeP2PublisherUpdates() throws DesignerPlatformException {
        String commonInstallDir = getCommonInstallDir();
        String launcher = DesignerFixUtils.getDesignerLauncher(getContext());
        List<String> updateIds = DesignerFixUtils.extractUpdatesFromPropFile(getContext());
        for (String updateId : updateIds) {
            String update = getDesigner().getCommonUpdates(commonInstallDir,
                    (updateId != null) ? updateId : getProductId());
            if (!new File(update).exists()) {
                getContext().getLogger().error("Internal error for fix " + getFixId() + ": Could not find the file "
                        + update + " in folder " + commonInstallDir
                        + "/Designer/updates. The 'updates' parameter in the instructions.txt file might be incorrect.");
                throw new DesignerPlatformException(new Exception("Internal error for fix " + getFixId()
                        + ": Could not find the file " + update + " in folder " + commonInstallDir
                        + "/Designer/updates. The 'updates' parameter in the instructions.txt file might be incorrect."));
            }
            // Every update id uses the same folder, tempStore/productId.
            File source = new File(getTempStoreDir() + File.separator + getProductId());
            File backup = getBackupDir();
            StringBuilder command = createPublishUpdateSiteCommand(launcher, source, backup);
            OSGiUtils.performExpand(new File(update), source);
            logOSGICommand(command);
            int result = DesignerFixUtils.executeCommand(command, getContext(), null);
            // A non-zero exit stops the loop, so later update ids are not published.
            validateResult(result);
        }
    }

    /**
     * Looks for the Equinox launcher jar under the plugins folder of the Designer path resolved
     * from the common install directory.
     */
    public String getDesignerLauncher() {
        String strDesignerProfileDir = getDesigner()
                .retreiveDesignerPath(getCommonInstallDir());
        File dirDesignerProfileDir = new File(strDesignerProfileDir);
        String launcher = OSGiUtils.findEquinoxLauncherJar(new File(dirDesignerProfileDir, "plugins"));
        return launcher;
    }

    /**
     * The backup directory is both the metadata and artifact repository, and the expanded source
     * is both the input and the context. The result looks like: java -Dosgi.noShutdown=false -jar
     * "launcher.jar" -application ...FeaturesAndBundlesPublisher -metadataRepository backup ...
     * -append -publishArtifacts.
     */
    private StringBuilder createPublishUpdateSiteCommand(String launcher, File source, File backup) {
        String strJavaCmd = OSGiUtils.getJavaCmd(getContext().getTargetInstallDir());
        StringBuilder command = new StringBuilder(strJavaCmd);
        // With noShutdown false, the OSGi framework exits when the publisher application returns,
        // so the process ends and executeCommand gets an exit code.
        command.append(" -Dosgi.noShutdown=false ");
        command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
        command.append(" -application org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher ");
        command.append(" -metadataRepository ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backup));
        command.append(" -artifactRepository ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backup));
        command.append(" -source ").append(OSGiUtils.surroundWithQuotes(source.getAbsolutePath()));
        command.append(" -contextMetadata ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(source));
        command.append(" -contextArtifacts ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(source));
        command.append(" -append -publishArtifacts");
        return command;
    }

    /**
     * The fix package is expanded into the temp store first, so the repository subfolder exists
     * when the publisher reads it.
     */
    private void invokeP2PublisherFix() throws DesignerPlatformException {
        String launcher = DesignerFixUtils.getDesignerLauncher(getContext());
        OSGiUtils.performExpand(getContext().getFixPackage(), getContext().getTempStore());
        performPublishUpdateSite(launcher);
    }

    private void performPublishUpdateSite(String launcher) throws DesignerPlatformException {
        StringBuilder command = createPublishUpdateSiteCommand(launcher);
        int result = DesignerFixUtils.executeCommand(command, getContext(), null);
        validateResult(result);
    }

    private StringBuilder createPublishUpdateSiteCommand(String launcher) {
        // A missing or empty "repository" option falls back to the environment's default. For
        // example, "repo" gives tempStore/repo as the source.
        String repository = getOptions().get("repository");
        if (repository == null || repository.isEmpty()) {
            repository = DesignerFixUtils.DesignerEnv.getRepository();
        }

        File source = new File(getTempStoreDir() + File.separator + repository);
        File backup = getBackupDir();
        StringBuilder command = createPublishUpdateSiteCommand(launcher, source, backup);
        logOSGICommand(command);
        return command;
    }

    /**
     * Method used to extract the install IU
     *
     * @param response
     *            input parameter
     * @throws DesignerPlatformException
     */
    private void collectInstalltionUnit(IFixActionResponse response) throws DesignerPlatformException {
        // installIU is a comma-separated list of features, each written as id or id/version. This
        // builds three comma lists: every feature id to install; id/currentVersion for each
        // feature already installed; and, for patch features not yet installed, the IU of the
        // feature they import.
        String commonInstallDir = getCommonInstallDir();
        BulkPatchFeatures bulkPatchFeatures = new BulkPatchFeatures();
        bulkPatchFeatures.parse(getContext(), getOptions());
        String installIU = getOptions().get("installIU");

        // If installIU is missing, this logs and throws before anything is recorded in the
        // tracker.
        if (DesignerFixUtils.isStringEmpty(installIU)) {
            getContext().getLogger().error("Internal error for fix " + getFixId()
                    + ": The 'installIU' parameter was not specified in the instructions.txt file. Use 'installIU' to specify the feature to install.");
            throw new DesignerPlatformException(new Exception("Internal error for fix " + getFixId()
                    + ": The 'installIU' parameter was not specified in the instructions.txt file. Use 'installIU' to specify the feature to install."));
        }

        DesignerFixUtils.DesignerEnv designer = getDesigner();
        File source = new File(designer.getCommonProfile(commonInstallDir));
        String[] featureList = installIU.split(",");
        // split never returns null, but an input made only of commas, such as ",", gives length 0
        // and returns without recording anything.
        if (featureList == null || featureList.length == 0) {
            return;
        }
        String bulkInstallIU = "", bulkUninstallIU = "", bulkBaseFeaturesIU = "";
        String currentFeature = "", currentIUVersion;
        try {
            for (int i = 0; i < featureList.length; i++) {
                String feature = featureList[i];
                // The patch flag decides whether a feature that cannot be found is fatal.
                boolean patch = bulkPatchFeatures.isPatchFeature(feature);
                String[] featureTokens = feature.split("/");
                // Only the id is used for lookup and install. For example, "a.feature/2.0.0"
                // becomes "a.feature".
                String featureID = feature;
                if (featureTokens != null && featureTokens.length >= 0) {
                    featureID = featureTokens[0];
                }
                currentFeature = feature;
                try {
                    // Any exception here, including one from an empty version set, is treated as
                    // "not installed".
                    currentIUVersion = getCurrentVersion(source.toURI(), featureID);
                } catch (Exception e) {
                    currentIUVersion = null;
                    if (!patch) {
                        getContext().getLogger().err(DesignerFixPreBulkInstall.class,
                                Arrays.toString(e.getStackTrace()), e);
                        // This exception is caught by the outer handler, which logs it and wraps
                        // it again, naming the single current feature instead of the whole list.
                        throw new DesignerPlatformException(new Exception(
                                "Error for fix " + getFixId() + ": The feature " + installIU
                                        + " is not installed in Designer and therefore a fix can't be applied to it. "
                                        + "It may have been uninstalled manually.", e));
                    }
                }

                // An uninstalled patch needs its base feature, so the import feature IU is
                // collected for the reverse instruction.
                if (patch && currentIUVersion == null) {
                    if (bulkBaseFeaturesIU.isEmpty()) {
                        bulkBaseFeaturesIU = bulkBaseFeaturesIU
                                .concat(bulkPatchFeatures.gePatchFeatureInfo(currentFeature).getImportFeatureIU());
                    } else {
                        bulkBaseFeaturesIU = bulkBaseFeaturesIU.concat(",")
                                .concat(bulkPatchFeatures.gePatchFeatureInfo(currentFeature).getImportFeatureIU());
                    }
                }
                // Every feature id goes into the install list, installed or not.
                if (bulkInstallIU.isEmpty()) {
                    bulkInstallIU = bulkInstallIU.concat(featureID);
                } else {
                    bulkInstallIU = bulkInstallIU.concat("," + featureID);
                }
                // Only installed features are listed for uninstall, with their exact current
                // version. For example, "x/2.0" installed at 1.0 gives install "x" and uninstall
                // "x/1.0".
                if (currentIUVersion != null) {
                    if (bulkUninstallIU.isEmpty()) {
                        bulkUninstallIU = bulkUninstallIU.concat(featureID + "/" + currentIUVersion);
                    } else {
                        bulkUninstallIU = bulkUninstallIU.concat("," + featureID + "/" + currentIUVersion);
                    }
                }
            }
        } catch (DesignerPlatformException e) {
            getContext().getLogger().error("Internal error for fix " + getFixId() + ": The feature " + currentFeature
                    + " is not installed in Designer and therefore a fix can't be applied to it. "
                    + "It may have been uninstalled manually.", e);
            throw new DesignerPlatformException(new Exception("Internal error for fix " + getFixId()
                    + ": The feature " + currentFeature
                    + " is not installed in Designer and therefore a fix can't be applied to it. "
                    + "It may have been uninstalled manually", e));
        }

        // The tracker receives the lists before the base features are appended, so base features
        // reach only the reverse instruction. For example, with install "p,x", uninstall "x/1.0"
        // and base "b", the tracker gets ("p,x","x/1.0"), and the reverse instruction gets
        // installIU "x/1.0,b" and uninstallIU "p,x".
        if (bulkInstallIU != null && !bulkInstallIU.isEmpty()) {
            DesignerFixTracker.getInstance().addInstalltionUnit(bulkInstallIU, bulkUninstallIU);
            if (!bulkBaseFeaturesIU.isEmpty()) {
                if (bulkUninstallIU != null && !bulkUninstallIU.isEmpty()) {
                    bulkUninstallIU = bulkUninstallIU.concat(",").concat(bulkBaseFeaturesIU);
                } else {
                    bulkUninstallIU = bulkBaseFeaturesIU;
                }
            }
            createUninstallInstructions(response, commonInstallDir, bulkInstallIU, bulkUninstallIU);
        }
    }

    /**
     *
     * @param response
     *            response of the action
     * @param commonInstallDir
     *            target location
     * @param installIU
     *            install IU
     * @param uninstalliu
     *            uninstall IU
     */
    private void createUninstallInstructions(IFixActionResponse response, String commonInstallDir, String installIU,
            String uninstalliu) {
        // The reverse instruction swaps the IUs: the uninstall IU of this fix
        // becomes its installIU and the install IU becomes its uninstallIU.

        IInstruction instructionUninstall = FixFrameworkUtil.createInstruction("designerFixPreBulkUninstall");

        // An empty list is left out of the arguments rather than passed as an empty value.
        if (uninstalliu != null && !uninstalliu.isEmpty()) {
            instructionUninstall.addArg("installIU", uninstalliu);
        }
        if (installIU != null && !installIU.isEmpty()) {
            instructionUninstall.addArg("uninstallIU", installIU);
        }

        response.addUnInstallInstruction(instructionUninstall);
    }

    /**
     * This returns the first element in the set's iteration order. An empty set throws
     * ArrayIndexOutOfBoundsException, which the caller treats as not installed.
     */
    private String getCurrentVersion(URI source, String installIU) throws Exception {
        try {
            Set<String> versions = FixFrameworkUtil.getUnitVersions(source, installIU);
            return versions.toArray(new String[versions.size()])[0];
        } catch (Exception e) {
            throw e;
        }
    }

    // normal exit code 0
    private void validateResult(int result) throws DesignerPlatformException {
        // The exit code is logged on every run, including success.
        getContext().getLogger().info("Normal exit is 0. We received [" + result + "]");
        if (result != 0) {
            // The message is prefixed with fixId_fixVersion_phaseId, taken from the context.
            throw new DesignerPlatformException(getFixId() + "_" + getContext().getFixVersion() + "_"
                    + getContext().getPhaseId()
                    + ":Error occurred while installing artifacts.Please check the log for more details.");
        }
    }

    private IFixActionContext getContext() {
        return this.context;
    }

    private void setContext(IFixActionContext context) {
        this.context = context;
    }

    private Map<String, String> getOptions() {
        return this.options;
    }

    private void setOptions(Map<String, String> options) {
        this.options = options;
    }

    private String getFixId() {
        return this.getContext().getFixId();
    }

    private String getProductId() {
        return this.getContext().getTargetProduct().getId();
    }

    /**
     * The absolute base directory of the target installation. It is used to resolve the
     * environment, the updates folder and the common profile.
     */
    private String getCommonInstallDir() {
        return this.getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
    }

    private String getTempStoreDir() {
        return this.getContext().getTempStore().getAbsolutePath();
    }

    private File getBackupDir() {
        // The target repository of both publish steps. DesignerFixPreBulkUninstall reads the same
        // store path.
        return this.getContext().getPersistentStore("backup/Designer/repo");
    }

    private void logOSGICommand(StringBuilder command) {
        this.getContext().getLogger().info(command.toString());
    }
}
