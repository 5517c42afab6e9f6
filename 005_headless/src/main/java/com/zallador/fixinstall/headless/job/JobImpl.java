/*
 * Base for background jobs: it holds the name, id, status, timestamps, error text and fix units
 * that are reported for a job, and wraps subclass work in run(). run() stamps the start time,
 * begins a task on the monitor, sets RUNNING and calls execute(), then stamps the end time. Any
 * exception from execute() becomes ERROR with the exception text. Subclasses report their outcome
 * through setStatus, setErrorMsg and setFixUnits, or through prepareJobResult for an IStatus.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.common.ProgressMonitor;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.dto.JobProgressDto;
import com.zallador.fixinstall.headless.exception.JobException;

import java.time.LocalDateTime;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class JobImpl implements Job{
    private static final IFixLogger logger = LoggerFactory.getLogger(JobImpl.class);
    /**
     * Set by the constructor and read by getProgress, mapToJobProgressDto and subclasses through
     * getMonitor. It stays null when no monitor was passed.
     */
    private ProgressMonitor monitor;
    private Integer id;
    /**
     * Null until run() starts, so a job that is submitted but not yet running reports no status.
     */
    private JobStatus jobStatus;
    private LocalDateTime startDateTime;
    private LocalDateTime endDateTime;
    private String jobName;
    private String errorMsg;
    private Collection<IFixUnitMinimal> fixUnits;

    public JobImpl(String jobName, IProgressMonitor monitor) {
        setJobName(jobName);
        setProgressMonitor(monitor);
    }

    @Override
    public void run() {
        try {
            setStarted(LocalDateTime.now());
        } catch (JobException e) {
            logger.error(e.getMessage(), e);
        }

        // The job name labels the task on the monitor, with 100 as its total work.
        monitor.beginTask(jobName, 100);
        jobStatus = JobStatus.RUNNING;
        try {
            execute();
            // keep a result status that execute() has already set
            if (jobStatus == JobStatus.RUNNING) {
                jobStatus = JobStatus.DONE;
            }
        } catch (Exception e) {
            jobStatus = JobStatus.ERROR;
            errorMsg = e.toString();
            logger.error(e.getMessage(), e);
        }

        try {
            setEnded(LocalDateTime.now());
        } catch (JobException e) {
        	logger.error(e.getMessage(), e);
        }
    }

    @Override
    public Integer getId() {
        return id;
    }
    /**
     * Called by the job manager right after submission. Ids must be positive, so null, 0 and
     * negative values raise JobException.
     */
    public Integer setId(Integer id) throws JobException {
        notNull(id, "Job id");
        if(id <= 0)
            throw new JobException("Job id cannot be zero or negative number!");
        this.id = id;
        return this.id;
    }
    @Override
    public String getJobName() {
        return jobName;
    }
    private void setJobName(String jobName) {
        // A null name becomes an empty string, so the task label and the DTO get text instead of
        // null.
        this.jobName = jobName != null ? jobName : "";
    }
    @Override
    public JobStatus getStatus() {
        return jobStatus;
    }
    /**
     * Rejects null, which is how an unmapped IStatus severity ends up as a failure.
     */
    public void setStatus(JobStatus jobStatus) throws JobException {
        notNull(jobStatus, "Job status");
        this.jobStatus = jobStatus;
    }
    @Override
    public LocalDateTime getStarted() {
        return startDateTime != null ? LocalDateTime.from(startDateTime) : null;
    }
    public void setStarted(LocalDateTime startDateTime) throws JobException {
        notNull(startDateTime, "Job start time");
        this.startDateTime = startDateTime;
    }
    @Override
    public LocalDateTime getEnded() {
	return endDateTime != null ? LocalDateTime.from(endDateTime) : null;
    }
    public void setEnded(LocalDateTime endDateTime) throws JobException {
        notNull(endDateTime, "Job end time");
        this.endDateTime = endDateTime;
    }
    @Override
    public int getProgress() throws JobException {
        notNull(monitor, "Job progress monitor");
        return monitor.getProgressPercentage();
    }
    @Override
    public JobProgressDto mapToJobProgressDto(){
        // Reporting snapshot: unset timestamps become empty strings, and the percentage is read
        // from the monitor at call time.
        JobProgressDto jobProgressDto = new JobProgressDto();
        jobProgressDto.setJobName(jobName);
        jobProgressDto.setJobStatus(jobStatus);
        jobProgressDto.setPercentageProgress(monitor.getProgressPercentage());
        jobProgressDto.setStartDateTime(startDateTime != null ? startDateTime.toString() : "");
        jobProgressDto.setEndDateTime(endDateTime != null ? endDateTime.toString() : "");
        jobProgressDto.setErrorMsg(errorMsg);
        jobProgressDto.setFixUnits(fixUnits);

        return jobProgressDto;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Collection<IFixUnitMinimal> getFixUnits() {
        return fixUnits;
    }

    @Override
    public void setFixUnits(Collection<IFixUnitMinimal> fixUnits) {
        this.fixUnits = fixUnits;
    }

    protected ProgressMonitor getMonitor(){
        return monitor;
    }

    /**
     * ERROR, WARNING, CANCEL and OK map to their job counterparts. Any other severity, such as
     * INFO, returns null.
     */
    protected JobStatus getJobStatus(IStatus status) {
        JobStatus js = null;
        if (status.getSeverity() == IStatus.ERROR) {
            js =  JobStatus.ERROR;
        } else if (status.getSeverity() == IStatus.WARNING) {
            js =  JobStatus.WARNING;
        } else if (status.getSeverity() == IStatus.CANCEL) {
            js =  JobStatus.CANCELED;
        } else if (status.getSeverity() == IStatus.OK) {
            js =  JobStatus.DONE;
        }
        return js;
    }
    
    /**
     * Only a non-OK status sets the error message, so an OK status leaves any earlier message in
     * place. The mapped status then goes through setStatus, which throws when getJobStatus
     * returned null.
     */
    protected void prepareJobResult(IStatus status) throws JobException {
        if(!status.isOK()){
            setErrorMsg(status.getMessage());
        }

        setStatus(getJobStatus(status));
    }

    /**
     * Stores the monitor as the project's ProgressMonitor. A null argument fails the instanceof
     * test and leaves the field null.
     */
    private void setProgressMonitor(IProgressMonitor monitor){
        if(monitor instanceof IProgressMonitor)
            this.monitor = (ProgressMonitor)monitor;
    }

    /**
     * Shared null guard that turns a missing value into a JobException with a readable message,
     * e.g. "Job id cannot be null!".
     */
    private void notNull(Object object, String errorPrefix) throws JobException {
        if(object == null)
            throw new JobException(errorPrefix + " cannot be null!");
    }
}
