/*
 * Contract for starting background jobs and querying them by the id that start() returns:
 * progress, status, filtering by status, clearing, and whether any job is unfinished.
 */
package com.zallador.fixinstall.headless.job;

import java.util.Collection;

public interface JobManager {
    Integer start(Job job) throws Exception;
    Job getJob(Integer jobId) throws Exception;
    Integer getJobProgress(Integer jobId) throws Exception;
    JobStatus getJobStatus(Integer jobId) throws Exception;
    String getJobStatusAsString(Integer jobId) throws Exception;
    Collection<Job> findJobs(JobStatus... jobStatuses);
    Collection<Job> getAllJobs();
    boolean clearAllJobs();
    boolean isEachJobFinished();
    boolean isThereRunningOrScheduledJob();
}
