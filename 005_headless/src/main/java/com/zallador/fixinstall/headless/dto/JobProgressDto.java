/*
 * Holds one job's state as the job routes report it: name, status, percentage done, start and end
 * times, error message and the fix units it handled. It has only plain getters and setters with no
 * checks, so any field stays null, or zero for the percentage, until something sets it.
 */
package com.zallador.fixinstall.headless.dto;

import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.headless.job.JobStatus;

import java.util.Collection;

/**
 * Data Transfer Object class for returning the state of a job to the client: its status,
 * percentage done, start and end time, error message and the fix units it handled.
 */
public class JobProgressDto {

    private String jobName;
    /**
     * Stays null while a job waits for its turn; pollers must treat null as not finished.
     */
    private JobStatus jobStatus;
    private int percentageProgress;
    /**
     * Times are kept as ready-made strings; nothing here parses or checks their format.
     */
    private String startDateTime;
    private String endDateTime;
    /**
     * Null for a job that ended without error.
     */
    private String errorMsg;
    /**
     * The setter keeps the collection it is given, so later changes to that collection show here.
     */
    private Collection<IFixUnitMinimal> fixUnits;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public int getPercentageProgress() {
        return percentageProgress;
    }

    public void setPercentageProgress(int percentageProgress) {
        this.percentageProgress = percentageProgress;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Collection<IFixUnitMinimal> getFixUnits() {
        return fixUnits;
    }

    public void setFixUnits(Collection<IFixUnitMinimal> fixUnits) {
        this.fixUnits = fixUnits;
    }

}
