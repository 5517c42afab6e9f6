/*
 * Single route that starts a mirror-creation job from the OperationDto in the JSON request body
 * and answers with the new job id. Proxy data, when present, is registered first, and any failure
 * goes to context.fail(500) instead of a JSON body.
 */
package com.zallador.fixinstall.headless.handlers;

import com.zallador.fixinstall.common.ProgressMonitor;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.job.CreateMirrorJob;
import com.zallador.fixinstall.headless.job.Job;
import com.zallador.fixinstall.headless.job.JobManagerImpl;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class performs operations on fixes.
 * 
 * 
 */
public class MirrorHandler extends Handler {

    /**
     * Uses FixesHandler's class for the logger, so entries from this handler appear under that
     * logger's name.
     */
    private static final IFixLogger logger = LoggerFactory.getLogger(FixesHandler.class);

	/**
	 * Create a mirror repository for the previously selected fixes.
	 * 
	 * @param context
	 *          routing context
	 */
	public void createMirror(RoutingContext context) {
		String json = context.getBodyAsString();

		// Both catch paths return before the response is built, so the success response always
		// carries the id from the job manager.
		int jobId = -1;
		try {
			OperationDto operationDto = getJsonDeserializer().deserialize(json, OperationDto.class);

			if (operationDto.getProvisionOptions() != null) {
				setupProxyAuthenticatorIfProxyDataExists(operationDto.getProvisionOptions().getProxyData());
			}

			// The job is labelled "Fix install", the same name the install route uses, so job
			// listings show both kinds under one name.
			Job createMirrorJob = new CreateMirrorJob("Fix install", operationDto, new ProgressMonitor());
			jobId = JobManagerImpl.getInstance().start(createMirrorJob);
		} catch (IOException e) {
            final String errorMsg = "Problem while deserializing json. " + e.getMessage();
            logger.error(errorMsg, e);
			// fail(500) attaches no throwable, so Handler.failure, if it is the route's failure
			// handler, answers 500 with an empty JSON object.
			context.fail(500);
			return;
		} catch (Exception e) {
            final String errorMsg = "Problem while installing fixes. " + e.getMessage();
            logger.error(errorMsg, e);
			context.fail(500);
			return;
		}

		Map<String, Object> result = new HashMap<>();
		result.put("jobId", jobId);
		context.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
				.end(Json.encodePrettily(new JsonObject(result)));
	}
}
