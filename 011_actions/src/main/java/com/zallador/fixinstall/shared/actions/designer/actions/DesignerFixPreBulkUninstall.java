package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Reverse action. It works out which IU versions to restore from the backup repository and which
 * installed versions to remove, and records both in DesignerFixTracker.
 */
public class DesignerFixPreBulkUninstall implements IFixAction, IDesignerConstants {
    /**
     * Name identifying the action.
     */
    private static final String ACTION_NAME = "designerFixPreBulkUninstall";

    // The context of the action
    private IFixActionContext context;
    private Map<String, String> options;

    /**
     * Retrieves the name of this action.
     */
    @Override
    public String getName() {
        return ACTION_NAME;
    }

    /**
     * Identifies whether the action is a singleton.
     */
    public boolean isSingleton() {
        return false;
    }

    /**
     * Performs the actions required to extract the install IU and save it for
     * install instruction.
     *
     * @param context
     *            (IFixActionContext): context of the action
     * @param options
     *            (Map<String,String>) : options for the action.
     * @return IFixActionResponse : containing the status of the action.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
        this.setContext(context);
        this.setOptions(options);

        // Create a response, which we'll populate as we work through the
        // required operations for the action.
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // If there is an exception, we mark the overall response as failed.
        // This is exposed in the response by calling the setStatus
        // passing in an IStatus. Specifying an IStatus which is a non
        // ok status, as we do below, the overall fix will be considered
        // as failed.
        try {
            this.collectInstalltionUnit();
        } catch (DesignerPlatformException e) {
            response.setStatus(new Status(IStatus.ERROR, getContext().getFixId(), e.getMessage(), e));
            throw e;
        }

        // in case of success then the status is ok.
        response.setStatus(Status.OK_STATUS);

        return response;
    }

    /* (non-Javadoc)
     * @see com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
     */
    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    /**
     * Method used to extract the install IU
     *
     * @throws DesignerPlatformException
     */
    private void collectInstalltionUnit() throws DesignerPlatformException {
        URI source = getContext().getPersistentStore("backup/Designer/repo").toURI();
        String installIU = getOptions().get("installIU");
        String uninstallIU = getOptions().get("uninstallIU");

        String[] installIUs = installIU.split(",");
        for (String iu : installIUs) {
            collectInstalltionUnit(iu, source);
        }

        String[] uninstallIUs = uninstallIU.split(",");
        for (String uiu : uninstallIUs) {
            // only track uninstall IUs that are not tracked yet
            if (!DesignerFixTracker.getInstance().hasUninstallIU(uiu)) {

                String commonInstallDir = getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
                String version = getOptions().get("version");

                // Target of Designer fix
                File dirDesignerProfile = new File(DesignerUtils.getCommonProfile(commonInstallDir,version));
                String uniuVersion = null;
                try {
                    // get the currently installed version of the IU
                    uniuVersion = DesignerPlatformInstall.getCurrentVersion(dirDesignerProfile.toURI(),
                            uiu.split("/")[0]);
                } catch (DesignerPlatformException e) {
                    // not installed: keep the IU without a version
                }
                // The id is recorded with the version currently installed, or without a version if
                // none was found. For example, "a/2.0" installed at 1.5 becomes "a/1.5".
                uiu = (uniuVersion == null) ? uiu.split("/")[0] : uiu.split("/")[0] + '/' + uniuVersion;
                DesignerFixTracker.getInstance().addInstalltionUnit(null, uiu);
            }
        }
    }

    private void collectInstalltionUnit(String installIU, URI source) throws DesignerPlatformException {
        String[] arr = installIU.split("/");
        String uninstallIU = arr[0];

        // If the exact IU is not in the backup repository, the lowest version there is used
        // instead. The version is appended to the IU id.
        if (!isAvailable(source, installIU)) {
            getContext().getLogger().error("IU " + installIU + " not found in repository. Using the oldest one.");
            installIU = String.format("%s/%s", arr[0], getOldestVersion(source, arr[0]));
        }

        String commonInstallDir = getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
        String version = getOptions().get("version");

        // Target of Designer fix
        File dirDesignerProfile = new File(DesignerUtils.getCommonProfile(commonInstallDir,version));
        String strUninstallIUVersion = null;
        try {
            // get the currently installed version of the IU
            strUninstallIUVersion = DesignerPlatformInstall.getCurrentVersion(dirDesignerProfile.toURI(), uninstallIU);
        } catch (DesignerPlatformException e) {
            // the IU to be removed was not found in the target,
            // log a warning and just return
            getContext().getLogger().warn("There is no " + installIU + " feature installed.");
            // If the feature is not installed, nothing is tracked for it.
            return;
        }

        if (arr.length > 1) {
            String strInstallIUId;
            String strInstallIUVersion = arr[1].trim();
            if (strUninstallIUVersion != null) {
                Version verUninstall = Version.parseVersion(strUninstallIUVersion);
                Version verInstall = Version.parseVersion(strInstallIUVersion);
                // if the version to install is the same as or newer than the installed one,
                // fall back to the previous version from the repository
                if (verUninstall.equals(verInstall) || (verInstall.compareTo(verUninstall) > 0)) {
                    strInstallIUId = arr[0];
                    String strPreviousVersion = getPreviousVersion(source, strInstallIUId);
                    if (strPreviousVersion != null) {
                        installIU = arr[0] + "/" + strPreviousVersion;
                    } else {
                        installIU = null;
                    }
                    // If the fallback equals the requested version, uninstallIU becomes null, so
                    // only the install side is tracked.
                    if (strPreviousVersion != null && strPreviousVersion.equals(strInstallIUVersion)) {
                        // means that the IU we try to install is already install do nothing
                        uninstallIU = null;
                    }
                }
            }
        }

        // add the installed version to the uninstallIU so that exactly
        // the installed version gets uninstalled
        if (uninstallIU != null) {
            String arrUnin[] = uninstallIU.split("/");
            if (arrUnin.length > 0 && strUninstallIUVersion != null && !strUninstallIUVersion.trim().equals("")) {
                uninstallIU = arrUnin[0] + "/" + strUninstallIUVersion;
            }
        }

        DesignerFixTracker.getInstance().addInstalltionUnit(installIU, uninstallIU);
    }

    /**
     * checks whether the given IU is available in the repository
     *
     * @param source
     * @param installIU
     * @throws DesignerPlatformException
     */
    private boolean isAvailable(URI source, String installIU) throws DesignerPlatformException {
        try {
            return FixFrameworkUtil.isUnitAvailable(source, installIU);
        } catch (Exception e) {
            throw new DesignerPlatformException(e);
        }
    }

    /**
     * get the oldest version of the given IU from repository
     *
     * @param source
     * @param installIU
     * @throws DesignerPlatformException
     */
    private String getOldestVersion(URI source, String installIU) throws DesignerPlatformException {
        try {
            List<String> versions = new ArrayList<>(FixFrameworkUtil.getUnitVersions(source, installIU));
            Collections.sort(versions, (a, b) -> Version.parseVersion(a).compareTo(Version.parseVersion(b)));
            return versions.get(0);
        } catch (Exception e) {
            throw new DesignerPlatformException(e);
        }
    }

    /**
     * get the second newest version of the given IU from repository, or the
     * only one if there is just one, or null if there is none
     *
     * @param source
     * @param installIU
     * @throws DesignerPlatformException
     */
    private String getPreviousVersion(URI source, String installIU) throws DesignerPlatformException {
        try {
            List<String> versions = new ArrayList<>(FixFrameworkUtil.getUnitVersions(source, installIU));
            Collections.sort(versions, (a, b) -> Version.parseVersion(a).compareTo(Version.parseVersion(b)));
            int size = versions.size();
            if (size > 1) {
                return versions.get(size - 2);
            } else if (size == 1) {
                return versions.get(size - 1);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new DesignerPlatformException(e);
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
}
