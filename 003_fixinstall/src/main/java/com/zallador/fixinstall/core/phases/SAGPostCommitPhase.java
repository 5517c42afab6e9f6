/*
 * Runs the post-commit actions for each installable unit, then starts OSGi profiles that must be
 * running again once the install is done. After the inherited execute step, the phase reads each
 * unit's post-provisioning actions again. From those it collects the profiles that a unit's own
 * actions already start, counting only units whose provisioning status is OK. It then lists the
 * profiles folder of the install directory and queues start actions for SPM or CCE when they are
 * not already covered. The field iu links the collecting step and the running step, because every
 * generated action is tied to the unit it ends up holding.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.FixActionContextImpl;
import com.zallador.fixinstall.core.FixProvStatus;
import com.zallador.fixinstall.core.InstructionReader;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class extends SAGProvPhase. Post-commit instructions should be read from
 * metadata and a set of actions should be created for these instructions. These
 * actions should be run using ActionSet. There are multiple providers
 * registered for these actions.
 * 
 */
public class SAGPostCommitPhase extends SAGProvPhase {
    private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostCommitPhase.class);
    public static final String PHASE_NAME = "post_commit_phase";
    /**
     * Set in turn to each unit iterated in getActionsForMustBeStartedProfiles, so afterwards it
     * holds the last unit of that collection; it is never reset, so it stays null only if no unit
     * has been iterated yet.
     */
    private IInstallableUnit iu = null;

    /**
     * Constructor with the provisioning agent for the profile.
     * 
     * @param agent
     *            The agent for the profile being installed.
     */

    public SAGPostCommitPhase(IProvisioningAgent agent) {
        super(PHASE_NAME, agent);
    }

    /**
     * Runs the post-commit actions and then starts the profiles that must be
     * started.
     * 
     * @param ius
     *            The IUs being installed.
     * @param context
     *            The SAGProvContext linked to this phase.
     * @param monitor
     *            The progress monitor.
     */
    @Override
    public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor)
            throws Exception {
        super.execute(ius, context, monitor);
        // Both store counters start at zero, so the profile start actions get backup and temp
        // store numbers 1, 2, 3 and so on, in order.
        processProfilesMustBeStarted(context, 0, 0, monitor, ius);
    }

    /**
     * Get a set of items for the setup phase. For this phase we only perform
     * actions such as restart, startosgiprofile .
     * 
     * @param iu
     *            The IU to get actions for.
     * @param params
     *            Params for this phase.
     * @return The set of action for this IU.
     */
    
    @Override
    protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params)
            throws Exception {
        logger.debug("->getActions");
        SAGProvContext context = (SAGProvContext) params.get("SAGProvContext");
        IProvisioningAgent agent = (IProvisioningAgent) params.get("agent");
        String phaseId = (String) params.get("phaseId");

        logger.debug("getActions phaseId = " + phaseId + " agent = " + agent);

        // The actions come from the unit and the context alone; the phaseId and agent read above
        // are only logged.
        Collection<FixActionWrapper> actions = InstructionReader.readPostProvisioningInstructions(iu, context);

        logger.debug("<-getActions ret:" + actions);

        return actions;
    }

    private void processProfilesMustBeStarted(SAGProvContext context, int actionBackupStoreNumber,
            int actionTempStoreNumber, IProgressMonitor monitor, Collection<IInstallableUnit> ius) throws Exception {
        // When no units are passed in, the profile check runs over the units the context records
        // as failed.
        if (ius == null || ius.isEmpty()) {
            ius = context.getFailedIUs();
        }
        List<FixActionWrapper> lstActionsForMustBeStartedProfiles = getActionsForMustBeStartedProfiles(ius, context);
        // A null iu means no unit was iterated, and there is no unit to attach the start actions
        // to.
        if (iu == null) {
            return;
        }
        IFixActionResponse response = null;
        for (FixActionWrapper action : lstActionsForMustBeStartedProfiles) {
            String strActionName = action.getAction().getName();
            // Exceptions thrown in this try, including the ones raised for a null response or
            // status, are caught below and recorded with markDetailedError, never rethrown, so
            // every action in the list is attempted.
            try {
                // It will be good to create new store folder to store
                // backup files.
                actionBackupStoreNumber++;
                // The counters are local copies of the arguments, raised before each action so
                // that each action gets its own numbered backup and temp store folders.
                actionTempStoreNumber++;

                FixActionContextImpl actionContext = createFixActionContext(iu, action, context,
                        actionBackupStoreNumber, actionTempStoreNumber);

                response = action.execute(actionContext, monitor);

                if (response == null) {
                    CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Response is null from action " + strActionName), 40);
                    throw new Exception("Error getting the response from action '" + strActionName + "'");
                }

                IStatus status = response.getStatus();

                if (status == null) {
                    String msg = "Error while getting the response from action '" + strActionName + "'";
                    CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", msg), 40);
                    throw new Exception(msg);
                }

                logger.info(getClass() ,status);
                // A non-OK status is recorded as a detailed error and logged, but later actions
                // still run.
                if (!status.isOK()) {
                    CoreUtil.markDetailedError(status, 40);
                    logger.error(getClass(), status);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // The message uses the cause's message when the exception has a cause, and the
                // exception's own message otherwise.
                IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                        "Error occurred in executing action '" + strActionName + "' exc: "
                                + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()), ex);
                CoreUtil.markDetailedError(status, 40);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<FixActionWrapper> getActionsForMustBeStartedProfiles(Collection<IInstallableUnit> ius,
            SAGProvContext context) throws Exception {
        // Holds the profiles that some unit's own post-provisioning action already starts through
        // its strStartsProfile argument, so they are not queued a second time.
        HashSet<String> hsStartedProfiles = new HashSet<String>();

        Iterator<IInstallableUnit> iter = ius.iterator();
        while (iter.hasNext()) {
            iu = iter.next();
            Map<String, Object> paramsIU = new HashMap<String, Object>();
            // Each call gets the phase-wide parameters plus the current unit under "iu", passed as
            // a read-only map.
            paramsIU.putAll(phaseParams);
            paramsIU.put("iu", iu);
            Collection<FixActionWrapper> actions = getActions(iu, Collections.unmodifiableMap(paramsIU));
            for (FixActionWrapper action : actions) {
                String strStartsProfile = action.getArgs().get("strStartsProfile");

                if (strStartsProfile == null) {
                    continue;
                }

                FixProvStatus provStatus = context.getProvStatus(iu);

                // Start actions of units with no status or a failed status are not counted, so
                // their profiles can still be queued below.
                if (provStatus == null || !provStatus.isOK()) {
                    continue;
                }

                hsStartedProfiles.add(strStartsProfile);
            }
        }

        HashSet<String> hsStoppedByScriptProfilesToStart = CoreUtil.getStoppedOsgiProfilesMustStarted();
        if(!hsStoppedByScriptProfilesToStart.isEmpty()) {
            logger.info("Profiles that has to be started was stopped by script. Profiles are:" + hsStoppedByScriptProfilesToStart);
        }

        List<FixActionWrapper> lstActions = null;

        AppContext appContext = context.getAppContext();
        // objFakeContext is built from the same AppContext and receives only the profile starts
        // added in this method; it takes over the original's actions progress through
        // setOverrideActionsProgress.
        SAGProvContext objFakeContext = new SAGProvContext(appContext);
        objFakeContext.setOverrideActionsProgress(context.getActionsProgress());

        Collection<String> lstAvailProfiles = getInstalledProfileNames(context);

        for (String strProfileName: lstAvailProfiles) {
            if (hsStartedProfiles.contains(strProfileName)) {
                logger.debug("hsStartedProfiles.contains(strProfileName) = true  strProfileName = [" + strProfileName + "]");
                continue;
            }
            // A profile is kept only if it is SPM or CCE and either the run is from SPM or a
            // script stopped it. For example, outside SPM, with CCE in the stopped-by-script set
            // and SPM not in it, CCE fails both clauses and is kept, while SPM meets the second
            // clause and is skipped.
            if ((!strProfileName.equals("SPM") && !strProfileName.equals("CCE"))
                    || (!Settings.isRunFromSPM() && !hsStoppedByScriptProfilesToStart.contains(strProfileName))) {
                continue;
            }
            HashSet<String> hsStoppedProfilesToStart = new HashSet<String>();
            hsStoppedProfilesToStart.add(strProfileName);
            logger.debug("Will objFakeContext.addOSGIProfilesToStart hsStoppedProfilesToStart = [" + hsStoppedProfilesToStart + "]");
            // Each queued start is added under iu, which is the last unit iterated above, so every
            // one of them is tied to that single unit.
            objFakeContext.addOSGIProfilesToStart(iu, hsStoppedProfilesToStart);
        }

        // The actions are built from objFakeContext, not the caller's context, so they reflect the
        // profile starts queued in the loop above.
        lstActions = InstructionReader.readPostProvisioningInstructions(iu, objFakeContext);

        return lstActions;
    }

    private Collection<String> getInstalledProfileNames(SAGProvContext context) {
        ArrayList<String> lstProfileNames = new ArrayList<String>();

        File baseDir = context.getInstallDir();
        
        File dirProfiles = new File(baseDir, "profiles");
        // A missing profiles folder, or a plain file in its place, yields an empty list.
        if(dirProfiles.exists() && dirProfiles.isDirectory()) {
            File[] arrdirProfileDirectories = dirProfiles.listFiles();
            // listFiles returns null on an I/O error, which here yields an empty list.
            if (arrdirProfileDirectories == null) {
                return lstProfileNames;
            }
            // Every entry's name is added, plain files as well as folders, so a stray file whose
            // name is SPM or CCE would count as an installed profile.
            for (File dirProfile: arrdirProfileDirectories) {
                lstProfileNames.add(dirProfile.getName());
            }
        }
        return lstProfileNames;
    }
}
