package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.DetectRunningJava;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This class extends SAGProvPhase. It checks for running Java processes that
 * block the installation and retries the check before giving up.
 * 
 */
public class SAGDetectRunningJavaPhase extends SAGProvPhase {
    private static final IFixLogger logger = LoggerFactory.getLogger(SAGDetectRunningJavaPhase.class);
    private AppContext appContext;
    
    /**
     * Constructor with the provisioning agent for the profile. The phase ID
     * will be set in parent class property.
     * 
     * @param agent
     *            The agent for the profile being installed.
     * @param appContext
     *            The application context used to detect running Java processes.
     */
    public SAGDetectRunningJavaPhase(IProvisioningAgent agent, AppContext appContext) {
        super("sag_check_running_java_phase", agent);
        this.appContext = appContext;
    }

    /**
     * Do nothing on purpose.
     * 
     * @param iu
     *            The IU to get actions for.
     * @param params
     *            Params for this phase.
     * @return an empty collection
     */
    @Override
    protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params) {
        logger.debug("->getActions");
        logger.debug("<-getActions");
        return new ArrayList<FixActionWrapper>();
    }

    /**
     * Checks for running Java processes, retrying until none are found or the
     * retry limit is reached.
     * 
     * @param ius
     *            The IUs being installed
     * @param context
     *            The SAGProvContext linked to these phases
     * @param monitor
     *            The progress monitor
     */
    @SuppressWarnings("unused")
    @Override
    public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor)
            throws Exception {
        logger.debug("->execute");
        final int maxRetryTimes = CoreUtil.getJavaProcessStopRetries();
        // This is the wait in milliseconds between two checks.
        final int sleepTime = 2000;
        // Detect java process running from Product directory and check whether
        // we must shutdown all software to allow installing this IU(ius)
        if (Settings.isRunFromSPM() && CoreUtil.isShutdownRequired(ius)) {
            // Each pass checks once; a clean result stops the loop. Only the last failed pass
            // throws, so with a retry count of zero or less the loop never runs and the phase
            // passes without checking.
            for (int i = 0; i < maxRetryTimes; i++) {
                IStatus status = DetectRunningJava.checkRunningJava(appContext, logger);
                if (status.isOK()) {
                    break;
                } else if (i < maxRetryTimes - 1) {                    
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // An interrupt while waiting is logged and recorded as a detailed error,
                        // but the loop goes on to the next check rather than stopping.
                        CoreUtil.markDetailedError(status, 40);
                        logger.error("InterruptedException int execute method.", ie);
                    }
                } else {
                    // The last check still finds Java running. The status is recorded, the SPM and
                    // CCE profiles are started again, and the phase fails with the status message.
                    CoreUtil.markDetailedError(status, 40);
                    // This only repeats the loop's entry condition, so the restart always happens
                    // on this path.
                    if (Settings.isRunFromSPM()){
                        Settings.startSPMandCCE();
                    }
                    throw new Exception(status.getMessage());
                }
            }
        }
        logger.debug("<-execute");
    }    
}
