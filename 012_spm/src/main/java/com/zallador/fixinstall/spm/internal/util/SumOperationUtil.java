/*
 * Polls a remote job through RestClient until it finishes or fails, forwarding its percentage to
 * an Eclipse progress monitor. It then turns the final job state and its fix units into an
 * OperationStatus that wraps a ProvisionResult.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.api.dto.JobProgressDto;
import com.zallador.fixinstall.rest.api.dto.JobStatus;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.provision.ProvisionResult;
import com.zallador.fixinstall.spm.logger.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SumOperationUtil {

    /**
     * Blocks the caller, polling every Settings.getInstallProgressRetryTime() until the job
     * reports DONE. The loop exits early on TIMEDOUT, ERROR or CANCELED. Any other status, such as
     * RUNNING, keeps it polling with no upper limit.
     */
    public static OperationStatus<IProvisionResult> getOperationResult(int jobId, RestClient client, IProgressMonitor operationMonitor, Logger logger, String operationName) {
        int currentWork = 0;
        JobStatus jobStatus = JobStatus.RUNNING;
        JobProgressDto jobProgressDto = null;
        while (jobStatus!=JobStatus.DONE) {
            jobProgressDto = client.getJobProgress(jobId);
            int currentPercetage = jobProgressDto.getPercentageProgress();
            
            // The monitor expects increments, so only the delta since the last poll is reported.
            // For example, readings of 30 and then 75 call worked(30) and then worked(45).
            operationMonitor.worked(currentPercetage-currentWork);
            currentWork = currentPercetage;
            jobStatus = jobProgressDto.getJobStatus();
            
            if(jobStatus == JobStatus.TIMEDOUT || jobStatus == JobStatus.ERROR || jobStatus == JobStatus.CANCELED){
                logger.error(operationName + " operation fail!");
                break;
            }
            BaseUtil.safeSleep(Settings.getInstallProgressRetryTime());
        }
        // Queries once more after the loop, so the status, fix units and error message all come
        // from the same final snapshot.
        jobProgressDto = client.getJobProgress(jobId);
        jobStatus = jobProgressDto.getJobStatus();
        Collection<IFixUnit> fixUnits = jobProgressDto.getFixUnits();
        
        Map<IFixUnit, IStatus> resultedMap = new HashMap<>();
        if(fixUnits!=null) {
            // Every returned fix unit is recorded as OK_STATUS, whatever the job status. The
            // overall outcome is carried only by the status built from jobStatus. A null
            // collection yields an empty map.
            fixUnits.forEach(fu -> {
                IStatus status = resultedMap.put(fu, Status.OK_STATUS);
            });
        }
        IProvisionResult provisionResult = new ProvisionResult(resultedMap, jobProgressDto.getErrorMsg());
        return new OperationStatus<>(BaseUtil.generateStatus(jobStatus), provisionResult);
    }
    
}
