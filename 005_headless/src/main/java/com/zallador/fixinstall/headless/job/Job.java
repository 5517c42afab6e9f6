/*
 * Contract for a job that an executor runs as a Runnable: its name, id, status, timestamps and
 * progress, the execute() work step, and setters for error text and fix units.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.headless.dto.JobProgressDto;

import java.time.LocalDateTime;
import java.util.Collection;

public interface Job extends Runnable{
    Integer getId();
    String getJobName();
    JobStatus getStatus();
    LocalDateTime getStarted();
    LocalDateTime getEnded();
    int getProgress() throws Exception;
    void execute() throws Exception;
    JobProgressDto mapToJobProgressDto();
	void setErrorMsg(String errorMsg);
    void setFixUnits(Collection<IFixUnitMinimal> fixUnits);
}
