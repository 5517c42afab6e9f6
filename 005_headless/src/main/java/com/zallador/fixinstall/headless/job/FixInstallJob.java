/*
 * Installs fixes as a background job through the shared fix manager service. On success it stores
 * the installed fix units for the progress report. On failure it records an error message and
 * ERROR, then throws so that run() also sees the failure.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.common.BridgeResponse;
import com.zallador.fixinstall.common.FixManagerServiceImpl;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.headless.exception.JobException;

import org.eclipse.core.runtime.IProgressMonitor;

public class FixInstallJob extends JobImpl {
	
	OperationDto fixesDto;
	
	public FixInstallJob(String jobName, IProgressMonitor monitor) {
		super(jobName, monitor);
	}

	public FixInstallJob(String jobName, OperationDto fixesDto, IProgressMonitor monitor) {
		this(jobName, monitor);
		this.fixesDto = fixesDto;
	}

	@Override
	public void execute() throws Exception {
		BridgeResponse response = FixManagerServiceImpl.getInstance().installFixes(fixesDto, getMonitor());
		if (response.getStatus().isOK()) {
			setFixUnits(response.installedFixes());
			setStatus(JobStatus.DONE);
		} else {
			// When the response carries a processed tree, the failed-units summary is used instead
			// of the overall status message.
			if (response.getProcessedTree() != null) {
				setErrorMsg(response.getFailedUnitsMessage());
			} else {
				setErrorMsg(response.getStatus().getMessage());
			}
			setStatus(JobStatus.ERROR);
			
			if (response.getProcessedTree() != null) {
				// run() catches this and replaces the message set above with the exception's
				// toString().
				throw new JobException(response.getFailedUnitsMessage());
			} else {
				throw new JobException(response.getStatus().getMessage());
			}
		}
	}
}
