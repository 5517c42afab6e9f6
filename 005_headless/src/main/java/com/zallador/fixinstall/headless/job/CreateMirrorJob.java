/*
 * Runs a mirror operation as a background job. execute() passes the stored operation and the job's
 * monitor to the shared fix manager service, then records DONE, or ERROR with the status message,
 * without throwing.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.common.BridgeResponse;
import com.zallador.fixinstall.common.FixManagerServiceImpl;
import com.zallador.fixinstall.dto.OperationDto;

import org.eclipse.core.runtime.IProgressMonitor;

public class CreateMirrorJob extends JobImpl {
	
	OperationDto operationDto;

	public CreateMirrorJob(String jobName, IProgressMonitor monitor) {
		super(jobName, monitor);
	}
	
	public CreateMirrorJob(String jobName, OperationDto operationDto, IProgressMonitor monitor) {
		this(jobName, monitor);
		this.operationDto = operationDto;
	}

	@Override
	public void execute() throws Exception {
		// operationDto stays null when the two-argument constructor was used.
		BridgeResponse response = FixManagerServiceImpl.getInstance().mirror(operationDto, getMonitor());
		if (response.getStatus().isOK()) {
			setStatus(JobStatus.DONE);
		} else {
			setErrorMsg(response.getStatus().getMessage());
			setStatus(JobStatus.ERROR);
		}
	}
}
