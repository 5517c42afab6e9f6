/*
 * Uninstalls installed fixes through one of two back ends, chosen by Settings.isRest(). One is a
 * REST job that is started and then polled for progress; the other is a local Update Manager run
 * driven by a properties script. The session starts with every installed fix selected.
 * resolveSelectedFixes replaces that selection and reports which fixes would also have to go, and
 * executeProvision acts on whatever selection is current. Outcomes are found afterwards by
 * re-reading the installed fixes: a selected fix that is still present counts as failed, and one
 * that is gone counts as uninstalled.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.api.dto.JobProgressDto;
import com.zallador.fixinstall.rest.api.dto.JobStatus;
import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixRequirement;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.FixDependencyResult;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.FunctionThrow;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.internal.util.SUMScriptConstants;
import com.zallador.fixinstall.spm.internal.util.UpdateManagerExecutor;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.FrameworkUtil;

public class UninstallFixProvisionSession implements IFixProvisionSession {
    private static final Logger logger = LoggerFactory.getLogger(UninstallFixProvisionSession.class);

    private Collection<IFixUnit> installedFixes;
    private Collection<IFixUnit> selectedFixes;
    private ProvisionOptions options;
    private FixServiceFacade fixService;

    public UninstallFixProvisionSession(FixServiceFacade fixService, ProvisionOptions options)
            throws FixServiceException {
        // Snapshot taken once. retrieveFixesForSelection and the local dependency search work from
        // it, while generateResultWithAdditionalMessage queries the service again.
        installedFixes = fixService.getInstalledFixUnits();
        // Both fields point to the same collection until resolveSelectedFixes replaces the
        // selection, so executing without resolving targets every installed fix.
        this.selectedFixes = installedFixes;
        this.fixService = fixService;
        this.options = options;
    }

    @Override
    public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(IProgressMonitor monitor) {
        // Fixes flagged as not uninstallable are dropped only from the returned list;
        // installedFixes itself is not changed.
        Collection<IFixUnit> result = installedFixes.stream()
                .filter(installedFix -> !installedFix.isNotUninstallable())
                .collect(Collectors.toList());
        return new OperationStatus<Collection<IFixUnit>>(Status.OK_STATUS, result);
    }

    @Override
    public OperationStatus<IProvisionResult> executeProvision(IProgressMonitor monitor)
            throws FixServiceException {
        // With the constructor default, this is reached only when nothing is installed or
        // resolveSelectedFixes was given an empty collection.
        if (selectedFixes.isEmpty()) {
            throw new FixServiceException("No fixes selected!");
        }
        if (Settings.isRest()) {
            RestClient restClient = fixService.getFixServiceProvider().getRestClient();

            OperationDto operationDto = new OperationDto();
            operationDto.setFixes(selectedFixes.stream().map(IFixUnit::getInternalName).collect(Collectors.toSet()));
            // The returned id names the server-side job that the loop below polls.
            int id = restClient.uninstallFixes(operationDto);

            int currentWork = 0;
            JobStatus jobStatus = JobStatus.RUNNING;
            JobProgressDto jobProgress = null;
            // The loop exits on DONE, or breaks on TIMEDOUT, ERROR or CANCELED. Any other status
            // keeps polling after a sleep, with no limit on the number of rounds.
            while (jobStatus != JobStatus.DONE) {
                jobProgress = restClient.getJobProgress(id);
                // The monitor is given deltas, so its total tracks the percentage. For example,
                // readings of 30 then 55 report 30 and then 25.
                int currentPercetage = jobProgress.getPercentageProgress();
                // work done must be a value between the previous registered and the new one
                monitor.worked(currentPercetage - currentWork);
                // update of the current work for the following calculation
                currentWork = currentPercetage;

                jobStatus = jobProgress.getJobStatus();
                if (jobStatus == JobStatus.TIMEDOUT || jobStatus == JobStatus.ERROR
                        || jobStatus == JobStatus.CANCELED) {
                    logger.error("Fix uninstall operation fail!");
                    break;
                }
                // wait.
                BaseUtil.safeSleep(Settings.getUninstallProgressRetryTime());
            }
            // jobProgress holds the last polled reply. Its error message, if any, is attached to
            // results that are still derived from what is installed now.
            IProvisionResult provisionResult = generateResultWithAdditionalMessage(jobProgress.getErrorMsg());
            // The status comes from the final job status, which is either DONE or the failure
            // state that broke the loop.
            return new OperationStatus<IProvisionResult>(BaseUtil.generateStatus(jobStatus), provisionResult);
        }

        // The 1000 ticks are handed to trackIndeterminedProgress, because the Update Manager run
        // reports no percentage of its own.
        SubMonitor subMonitor = SubMonitor
                .convert(monitor, 1000);

        Properties scriptProperties = generateScriptProperties();
        File sumHomeDir = fixService.getSUMHomeDir(true);
        UpdateManagerExecutor sumExecutor = new UpdateManagerExecutor.Builder()
                .setInstallDirectory(fixService.getInstallDir())
                .setPropertyFile(scriptProperties)
                .setUpdateManagerHome(sumHomeDir).build();

        return InstallationUtil.trackIndeterminedProgress(new FunctionThrow<Void,OperationStatus<IProvisionResult>,FixServiceException>() {

            @Override
            public OperationStatus<IProvisionResult> applyThrows(Void t) throws FixServiceException {
                IStatus status = Status.OK_STATUS;
                // Any exit code other than OK becomes an ERROR status whose message is the code's
                // toString, e.g. "[ERROR_MISSING_FIXES] Message 'There are missing fixes' error
                // code 20".
                UpdateManagerExitCodes executeResult = sumExecutor.execute();
                if (executeResult != UpdateManagerExitCodes.OK) {
                    logger.error("Operation failed " + executeResult.toString());
                    status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), executeResult.toString());
                }

                IProvisionResult result = null;
                try {
                    // If the outcome cannot be read, an empty result map is used and the status is
                    // replaced by an error, discarding the exit-code status.
                    result = generateResults();
                } catch (FixServiceException fse) {
                    logger.error("Failed to generate provision results: " + fse.getMessage(), fse);
                    result = new ProvisionResult(new HashMap<>());
                    status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Failed to generated provisioning results!");
                }

                // overwrite status with SUM status if not ok
                result = new ProvisionResult(result.getStatusForAllFixes(), status.getMessage());

                // The result was just rebuilt with the final status message, so the result and the
                // returned status agree on it.
                return new OperationStatus<IProvisionResult>(status, result);
            }

        }, subMonitor);
    }

    @Override
    public OperationStatus<IFixDependencyResult> resolveSelectedFixes(Collection<IFixUnit> fixes, IProgressMonitor monitor) {
        // The caller's collection becomes the selection even if resolution fails. Dependencies
        // found here are only reported and are not added to selectedFixes.
        selectedFixes = fixes;
        Collection<IFixUnit> additionalDependencies = null;
        IStatus status = Status.OK_STATUS;
        if (Settings.isRest()) {
            RestClient restClient = fixService.getFixServiceProvider().getRestClient();
            OperationDto operationDto = new OperationDto();
            operationDto.setFixes(fixes.stream().map(f -> f.getInternalName()).collect(Collectors.toSet()));

            try {
                // On FixException, additionalDependencies stays null, so the returned result has
                // no dependencies and an ERROR status.
                additionalDependencies = restClient.resolveSelectedFixes(operationDto);
            } catch (FixException e) {
                logger.error("Cannot resolve fix dependencies because: " + e.getMessage());
                status = new Status(IStatus.ERROR, UninstallFixProvisionSession.class.getName(), e.getMessage());
            }
        } else {
            /*
             * we are interested in other requiring fixes,
             * because they will be uninstalled as well
             */
            additionalDependencies = collectDependentFixes(fixes, installedFixes, new HashSet<>());
        }
        FixDependencyResult dependencyResult = new FixDependencyResult();
        if (null != additionalDependencies) {
            for (IFixUnit iFixUnit : additionalDependencies) {
                dependencyResult.addComputedDependency(iFixUnit);
            }
        }
        return new OperationStatus<IFixDependencyResult>(status, dependencyResult);
    }

    /**
     * Returns the installed fixes that require any of fixesToUninstall, directly or through a
     * chain. Each pass scans every installed fix, adds those with a requirement matched by a fix
     * being removed, and marks them visited. It then recurses with only the newly found fixes as
     * targets. Example: C requires B and B requires A. Uninstalling A finds B in pass one and C in
     * pass two; pass three finds nothing, so the result is [B, C]. Because the original targets
     * are not pre-marked visited, a selected fix that requires another selected fix is returned
     * too.
     */
    public Collection<IFixUnit> collectDependentFixes(Collection<IFixUnit> fixesToUninstall,
                                                      Collection<IFixUnit> installedFixes, Collection<IFixUnit> visited) {
        List<IFixUnit> additionalUnits = new ArrayList<IFixUnit>();
        Iterator<IFixUnit> itInstalled = installedFixes.iterator();
        while (itInstalled.hasNext()) {
            IFixUnit installedFix = itInstalled.next();
            // Skipping visited fixes stops the recursion once a pass finds nothing new, even when
            // requirements form a cycle.
            if (additionalUnits.contains(installedFix) || visited.contains(installedFix))
                continue;
            List<IFixRequirement> requirements = installedFix.getFixRequirements();
            for (IFixRequirement iFixRequirement : requirements) {
                for (IFixUnit fixToUninstall : fixesToUninstall) {
                    if (fixToUninstall.isMatch(iFixRequirement)) {
                        additionalUnits.add(installedFix);
                        visited.add(installedFix);
                    }
                }
            }
        }

        if (!additionalUnits.isEmpty()) {
            // Recursion depth grows with the length of the longest requirement chain.
            additionalUnits.addAll(collectDependentFixes(additionalUnits, installedFixes, visited));
        }
        return additionalUnits;
    }

    /**
     * Builds the script's input with the keys combooption, action, installDir and selectedFixes,
     * where selectedFixes is a comma-separated list of internal names such as "fixA,fixB".
     */
    private Properties generateScriptProperties() {
        Properties scriptProperties = new Properties();
        SUMScriptConstants.SUMComboOption comboOption = SUMScriptConstants.SUMComboOption.FIX_MGMT;
        SUMScriptConstants.SUMAction action = SUMScriptConstants.SUMAction.UNINSTALL;
        scriptProperties.put("combooption", comboOption.toString());
        scriptProperties.put("action", action.toString());
        scriptProperties.put("installDir", fixService.getInstallDir().getAbsolutePath());
        StringBuilder selectedFixesString = new StringBuilder();
        int counter = 0;
        for (IFixUnit iFixUnit : selectedFixes) {
            // The post-increment puts a comma before every name except the first.
            if (counter++ > 0) {
                selectedFixesString.append(",");
            }
            selectedFixesString.append(iFixUnit.getInternalName());
        }
        scriptProperties.put("selectedFixes", selectedFixesString.toString());

        logger.info("SUM-script contents: " + scriptProperties.toString());
        return scriptProperties;
    }

    private IProvisionResult generateResults() throws FixServiceException {
        return generateResultWithAdditionalMessage(null);
    }

    /**
     * Maps each selected fix to OK or to a shared error status, according to whether the fix is
     * still installed.
     */
    private IProvisionResult generateResultWithAdditionalMessage(String message) throws FixServiceException {
        HashMap<IFixUnit, IStatus> results = new HashMap<>();
        IStatus failedStatus = new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), "Failed to uninstall fix.");
        // Queried again after the operation, so the outcome reflects the current install state.
        // The contains check relies on IFixUnit equality.
        Collection<IFixUnit> installedFixList = fixService.getInstalledFixUnits();
        for (IFixUnit fix : selectedFixes) {
            if (installedFixList.contains(fix)) {
                // fix IS installed - uninstall failed
                results.put(fix, failedStatus);
            } else {
                // fix NOT installed - uninstall succeeded
                results.put(fix, Status.OK_STATUS);
            }
        }
        // The message is attached only when StringUtils.isNotNullAndEmpty accepts it; otherwise
        // the result carries no extra message.
        if (StringUtils.isNotNullAndEmpty(message)) {
            return new ProvisionResult(results, message);
        } else {
            return new ProvisionResult(results);
        }
    }

    @Override
    public Map<String, String> getReadmes(Collection<IFixUnit> fixes) {
        // Always returns null; this session supplies no readmes.
        return null;
    }

    @Override
	public OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(Set<String> productID,
			IProgressMonitor monitor) {
		// Always throws, whatever the arguments.
		throw new IllegalStateException("This operation is supported only for image session");
	}
}
