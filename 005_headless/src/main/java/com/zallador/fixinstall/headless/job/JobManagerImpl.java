/*
 * Keeps a process-wide registry of jobs keyed by generated ids and runs each job on a cached
 * thread pool. start() submits the job, stores it under the next id and gives the job that id. The
 * lookup methods resolve an id from the map and fail with JobException when the id is null or
 * unknown. The finished checks scan the statuses held in the map.
 */
package com.zallador.fixinstall.headless.job;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.exception.JobException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public final class JobManagerImpl implements JobManager {
    private static final IFixLogger logger = LoggerFactory.getLogger(JobManagerImpl.class);

    private ExecutorService executorService;
    /**
     * Holds each started job until clearAllJobs. Entries are not replaced, because each id is new.
     */
    private Map<Integer, Job> jobs;

    private AtomicInteger currentIdGenerator;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static JobManager instance;

    private JobManagerImpl() {
        executorService = Executors.newCachedThreadPool();
        jobs = new HashMap<>();
        currentIdGenerator = new AtomicInteger();
    }

    public static JobManager getInstance() {
        if (instance == null) {
            instance = new JobManagerImpl();
            logger.info("Successfully create instance of JobManager.");
        }

        return instance;
    }

    @Override
    public Integer start(Job job) throws JobException {
        if (job == null) {
            String errorMsg = "Job cannot be null!";
            logger.error(errorMsg);
            throw new JobException(errorMsg);
        }

        // Ids start at 1 because the counter begins at 0 and is incremented first, which passes
        // setId's positive check.
        Integer id = currentIdGenerator.incrementAndGet();
        executorService.submit(job);
        jobs.putIfAbsent(id, job);

        // The job must be a JobImpl, since that class provides setId.
        JobImpl currentJob = (JobImpl) job;
        currentJob.setId(id);

        logger.info(String.format("Start job with id %s.", id));

        return currentJob.getId();
    }

    @Override
    public Job getJob(Integer jobId) throws JobException {
        throwExceptionIfJobNotExist(jobId);

        return jobs.get(jobId);
    }

    @Override
    public Integer getJobProgress(Integer jobId) throws Exception {
        throwExceptionIfJobNotExist(jobId);

        return jobs.get(jobId).getProgress();
    }

    @Override
    public JobStatus getJobStatus(Integer jobId) throws JobException {
        throwExceptionIfJobNotExist(jobId);
        Job currentJob = jobs.get(jobId);

        return currentJob.getStatus();
    }

    @Override
    public String getJobStatusAsString(Integer jobId) throws Exception{
        return getJobStatus(jobId).toString();
    }

    @Override
    public Collection<Job> findJobs(JobStatus... jobStatuses) {
        // The statuses go into a set for membership tests. Passing none gives an empty result.
        Set<JobStatus> allFindedStatuses = new HashSet<>(Arrays.asList(jobStatuses));

        return jobs.values().stream().filter(j -> allFindedStatuses.contains(j.getStatus())).collect(Collectors.toSet());

    }

    @Override
    public Collection<Job> getAllJobs() {
        return new HashSet<>(jobs.values());
    }

    /**
     * Only empties the registry: jobs already submitted to the pool keep running, and later ids
     * continue from the counter.
     */
    @Override
    public boolean clearAllJobs() {
        jobs.clear();
        return true;
    }

    /**
     * Every id-based lookup uses this check, so a null or unknown id is logged and fails the same
     * way.
     */
    private void throwExceptionIfJobNotExist(Integer jobId) throws JobException {
        if (jobId == null || !jobs.containsKey(jobId)) {
            String errorMsg = jobId == null ? "Job id cannot be null!" : "Job with id " + jobId + " does not exist.";
            logger.error(errorMsg);
            throw new JobException(errorMsg);
        }
    }

    @Override
    public boolean isEachJobFinished() {
        Iterator<Job> iterator = jobs.values().iterator();
        while(iterator.hasNext()) {
        	JobStatus jobStatus = iterator.next().getStatus();
        	if(jobStatus == null || jobStatus == JobStatus.RUNNING || jobStatus == JobStatus.SCHEDULED) {
        		return false;
        	}
        }
        return true;
    }
    
    @Override
    public boolean isThereRunningOrScheduledJob() {
        return !isEachJobFinished();
    }
}
