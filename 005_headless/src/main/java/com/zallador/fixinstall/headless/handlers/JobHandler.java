/*
 * REST handlers that report jobs held by the JobManagerImpl singleton, converting each job to its
 * progress DTO. One handler returns every job and the other one job chosen by the id path
 * parameter; errors go out as JSON through setContextErrorResponse.
 */
package com.zallador.fixinstall.headless.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.job.Job;
import com.zallador.fixinstall.headless.job.JobManager;
import com.zallador.fixinstall.headless.job.JobManagerImpl;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.Collection;
import java.util.stream.Collectors;

public class JobHandler extends Handler {

	private static final IFixLogger logger = LoggerFactory.getLogger(JobHandler.class);

	public JobHandler() {
        super();
    }

	/**
	 * Looks up the singleton on every call rather than storing it.
	 */
	public JobManager getJobManager() {
		return JobManagerImpl.getInstance();
	}

	public void getAllJobs(RoutingContext context) {
		try {
			Collection<Job> jobs = getJobManager().getAllJobs();

			// The DTOs are collected into a set, so the order of jobs in the output is not
			// defined.
			context.response().setStatusCode(200).putHeader(CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
					.end(Json.encodePrettily(
							jobs.stream().map(Job::mapToJobProgressDto).collect(Collectors.toSet())));
		} catch (Exception e) {
			String errorMsg = "Cannot retrieve jobs.";
			logger.error(errorMsg + e.getMessage(), e);
			setContextErrorResponse(context, errorMsg, 500);
		}
	}

  /**
   * Retrieve Job by id and return it to the client.
   * 
   * @param context
   *          routing context
   */
  public void getJobStatusAndProgressById(RoutingContext context) {
	  int jobId = 0;
	  String id = context.request().getParam("id");
	  Job job;

    try {
	  // Integer.parseInt throws NumberFormatException for a missing or non-numeric id, e.g. "abc",
	  // which is answered with 400.
	  jobId = Integer.parseInt(id);
    } catch (NumberFormatException e) {
		String errorMsg = "Wrong id format. Id must be integer!";
		logger.error(errorMsg + e.getMessage(), e);
		setContextErrorResponse(context, errorMsg, 400);
      return;
    }

    try {
	  // Any exception from the lookup is reported as a missing job with status 400.
	  job = getJobManager().getJob(jobId);
    } catch (Exception e) {
		String errorMsg = "Job with id " + jobId + " does not exist!";
		logger.error(errorMsg + e.getMessage(), e);
		setContextErrorResponse(context, errorMsg, 400);
      return;
    }

		// No status is set, so a found job is returned with the default 200.
		try {
			context.response().putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE).end(
					getJsonDeserializer().getObjectMapper().writeValueAsString(job.mapToJobProgressDto()));
		} catch (JsonProcessingException e) {
			logger.error(e.toString(), e);
		}
  }
}
