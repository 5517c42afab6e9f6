/*
 * Uninstalls the fixes named in the operation as a background job. The fixes go to the service as
 * a set, so duplicates collapse, and the returned status is mapped to a job status and error
 * message.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.common.BridgeResponse;
import com.zallador.fixinstall.common.FixManagerServiceImpl;
import com.zallador.fixinstall.dto.OperationDto;

import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;

public class FixUninstallJob extends JobImpl {
	
	private OperationDto operationDto;

	public FixUninstallJob(String jobName, IProgressMonitor monitor) {
		super(jobName, monitor);
	}
	
	public FixUninstallJob(String jobName, OperationDto operationDto, IProgressMonitor monitor) {
		this(jobName, monitor);
		this.operationDto = operationDto;
	}

	@Override
	public void execute() throws Exception {
		BridgeResponse response = FixManagerServiceImpl.getInstance().uninstall(new HashSet<>(operationDto.getFixes()), getMonitor());
		// An INFO status maps to no job status, so setStatus throws and run() records ERROR.
		prepareJobResult(response.getStatus());
	}
}
