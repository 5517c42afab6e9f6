/*
 * HTTP route handlers for fix operations, each reading an OperationDto from the JSON request body
 * and registering any proxy data before calling a service. Listing and dependency resolution run
 * during the request through FixManagerServiceImpl or a lazily created UpdateManagerServiceImpl,
 * and answer with a ResultDto that carries either fix units or an error message. Install and
 * uninstall wrap the request in a job, hand it to the JobManagerImpl singleton and answer only
 * with the job id, whose progress JobHandler reports.
 */
package com.zallador.fixinstall.headless.handlers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zallador.fixinstall.common.FixManagerServiceImpl;
import com.zallador.fixinstall.common.FixServiceException;
import com.zallador.fixinstall.common.ProgressMonitor;
import com.zallador.fixinstall.common.UpdateManagerServiceImpl;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.dto.ResultDto;
import com.zallador.fixinstall.headless.job.FixInstallJob;
import com.zallador.fixinstall.headless.job.FixUninstallJob;
import com.zallador.fixinstall.headless.job.Job;
import com.zallador.fixinstall.headless.job.JobManagerImpl;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class performs operations on fixes.
 * 
 * 
 */
public class FixesHandler extends Handler {

    private static final IFixLogger logger = LoggerFactory.getLogger(FixesHandler.class);
  /**
   * Null until the first request that calls getUpdateManagerService; after that the same service
   * is reused for later requests on this handler instance.
   */
  UpdateManagerServiceImpl updateManagerService;

  /**
   * Retrieve all the available fixes from the repository.
   * 
   * @param context
   *          routing context
   */
  public void listAvailableFixes(RoutingContext context) {
    String json = context.getBodyAsString();

        // Created before the try so the catch blocks can store an error message in it; the same
        // object is written out below on success and on failure alike.
        final ResultDto resultDto = new ResultDto();
    try {
      OperationDto operationDto = getJsonDeserializer().deserialize(json,
	      OperationDto.class);
      // Provision options may be absent from the request, so proxy setup runs only when they are
      // present; the helper also returns early on null proxy data.
      if (operationDto.getProvisionOptions() != null) {
		  setupProxyAuthenticatorIfProxyDataExists(operationDto
				  .getProvisionOptions().getProxyData());
      }

      // Filtering happens in two stages: first by the operation's own criteria, then narrowed
      // below to the requested product ids and provision options.
      final Set<IFixUnit> resultedFixUnits = FixManagerServiceImpl
	      .getInstance().filterAndGetFixUnits(operationDto);

      final Set<IFixUnit> filteredUnits = FixManagerServiceImpl.getInstance()
	      .getFilteredFixes(resultedFixUnits,
		      operationDto.getProductIds(),
		      operationDto.getProvisionOptions());
      // Only widens the element type from IFixUnit to IFixUnitMinimal by collecting into a new
      // set; the units themselves are not converted.
      final Set<IFixUnitMinimal> fixUnitsMinimal = filteredUnits.stream()
	      .collect(Collectors.toSet());

            resultDto.setFixUnits(fixUnitsMinimal);
	    context.response().setStatusCode(200);
    } catch (IOException e) {
            // IOException is caught first so deserialization problems get their own message
            // prefix; every other failure, including a NullPointerException from missing fields,
            // falls to the general catch. Both answer 500.
            logErrorAndSetResponseCode(context, resultDto, e, "Problem while deserializing json. ", 500);
    } catch (Exception e) {
            logErrorAndSetResponseCode(context, resultDto, e, "Problem while listing fixes. ", 500);
    }

		// Kept outside the first try so the success and the failure responses both leave here,
		// keeping whatever status the earlier block set.
		try {
			context.response()
					.putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
					.end(getJsonDeserializer().getObjectMapper().writeValueAsString(resultDto));
		} catch (JsonProcessingException e) {
            // If the DTO cannot be serialized, the error is only logged and no body is written.
            final String errorMsg = "Problem while deserializing json. " + e.getMessage();
            logger.error(errorMsg, e);
        }

  }

  /**
   * List all installed fixes on current installation.
   * 
   * @param context
   *          routing context
   */
  public void installed(RoutingContext context) {
        final ResultDto resultDto = new ResultDto();
    try {

      // getUpdateManagerService throws FixServiceException when the service cannot be created,
      // which the first catch reports with its own prefix.
      final Set<IFixUnit> fixes = getUpdateManagerService()
	      .getInstalledFixUnits();

      final Set<IFixUnitMinimal> fixUnitsMinimal = fixes.stream()
	      .collect(Collectors.toSet());

            resultDto.setFixUnits(fixUnitsMinimal);
	    context.response().setStatusCode(200);
    } catch (FixServiceException e) {
            logErrorAndSetResponseCode(context, resultDto, e, "Problem while initializing UpdateManagerService. ", 500);
    } catch (Exception e) {
            logErrorAndSetResponseCode(context, resultDto, e, "Problem while retreiving installed fixes. ", 500);
    }

    // Encodes with Vert.x Json.encodePrettily rather than the deserializer's ObjectMapper used in
    // listAvailableFixes.
    context.response()
	    .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
            .end(Json.encodePrettily(resultDto));
  }

  /**
   * Install available fixes on current installation.
   * 
   * @param context
   *          routing context
   */
  public void install(RoutingContext context) {
	String json = context.getBodyAsString();

    // Both catch paths return before the response is built, so the -1 initial value is never sent
    // from this method.
    int jobId = -1;
    try {
      OperationDto operationDto = getJsonDeserializer().deserialize(json,
	      OperationDto.class);

	  if (operationDto.getProvisionOptions() != null) {
		  setupProxyAuthenticatorIfProxyDataExists(operationDto
				  .getProvisionOptions().getProxyData());
	  }

      // The job gets this operation and a fresh ProgressMonitor; start registers it with the job
      // manager and returns the id sent back to the client.
      Job fixInstallJob = new FixInstallJob("Fix install", operationDto,
	      new ProgressMonitor());
      jobId = JobManagerImpl.getInstance().start(fixInstallJob);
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
    context.response().setStatusCode(200)
	    .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
	    .end(Json.encodePrettily(new JsonObject(result)));
  }

  /**
   * The uninstall command can only be used for the fixes that were previously
   * installed via the install command.
   * 
   * @param context
   *          routing context
   */
  public void uninstall(RoutingContext context) {
	String json = context.getBodyAsString();

    // Unlike install, the catch blocks here only set status 500 and fall through, so a failed
    // request still gets a body of jobId -1 with that status.
    int jobId = -1;
    try {
      OperationDto operationDto = getJsonDeserializer().deserialize(json,
	      OperationDto.class);

	  if (operationDto.getProvisionOptions() != null) {
		  setupProxyAuthenticatorIfProxyDataExists(operationDto
				  .getProvisionOptions().getProxyData());
	  }

      // Same pattern as install, with a FixUninstallJob in place of the install job.
      Job fixUninstallationJob = new FixUninstallJob("Fix uninstall",
	      operationDto, new ProgressMonitor());
      jobId = JobManagerImpl.getInstance().start(fixUninstallationJob);
    } catch (IOException e) {
            final String errorMsg = "Problem while deserializing json. " + e.getMessage();
            logger.error(errorMsg, e);
	    context.response().setStatusCode(500);
    } catch (Exception e) {
            final String errorMsg = "Problem while uninstalling fixes. " + e.getMessage();
            logger.error(errorMsg, e);
	    context.response().setStatusCode(500);
    }

    Map<String, Object> result = new HashMap<>();
    result.put("jobId", jobId);
    context.response()
	    .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
	    .end(Json.encodePrettily(new JsonObject(result)));
  }

  /**
   * Resolving the selected fixes for uninstall.
   * 
   * @param context
   *          routing context
   */
	public void resolveSelectedFixesForUninstall(RoutingContext context) {
		String json = context.getBodyAsString();
		final ResultDto resultDto = new ResultDto();

		try {
			OperationDto operationDto = getJsonDeserializer().deserialize(json, OperationDto.class);

			if (operationDto.getProvisionOptions() != null) {
				setupProxyAuthenticatorIfProxyDataExists(operationDto.getProvisionOptions().getProxyData());
			}

			// The fix list is copied into a HashSet; a null list makes the HashSet constructor
			// throw NullPointerException, which lands in the general catch as a 500.
			final Set<IFixUnitMinimal> resolvedDependencies = FixManagerServiceImpl.getInstance()
					.resolveSelectedFixesForUninstall(new HashSet<>(operationDto.getFixes()));
			// No status is set on success, so the response keeps the Vert.x default of 200.
			resultDto.setFixUnits(resolvedDependencies);
		} catch (IOException e) {
			logErrorAndSetResponseCode(context, resultDto, e, "Problem while deserializing json. ", 500);
		} catch (Exception e) {
			logErrorAndSetResponseCode(context, resultDto, e, "Cannot resolve uninstall dependencies because ", 500);
		}

		context.response().putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
				.end(Json.encodePrettily(resultDto));
	}

  /**
   * Resolving the selected fixes for install.
   * 
   * @param context
   *          routing context
   */
	public void resolveSelectedFixesForInstall(RoutingContext context) {
		String json = context.getBodyAsString();
		final ResultDto resultDto = new ResultDto();

		try {
			OperationDto operationDto = getJsonDeserializer().deserialize(json, OperationDto.class);

			if (operationDto.getProvisionOptions() != null) {
				setupProxyAuthenticatorIfProxyDataExists(operationDto.getProvisionOptions().getProxyData());
			}

			// Install resolution takes the whole operation plus a new ProgressMonitor, whereas
			// uninstall resolution needs only the selected fixes.
			final Set<IFixUnitMinimal> resolvedDependencies = FixManagerServiceImpl.getInstance()
					.resolveSelectedFixesForInstall(operationDto, new ProgressMonitor());
			resultDto.setFixUnits(resolvedDependencies);
		} catch (IOException e) {
			logErrorAndSetResponseCode(context, resultDto, e, "Problem while deserializing json. ", 500);
		} catch (Exception e) {
			logErrorAndSetResponseCode(context, resultDto, e, "Cannot resolve install dependencies because ", 500);
		}

		context.response().putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
				.end(Json.encodePrettily(resultDto));
	}

	/**
	 * @return The instance of UpdateManagerService
	 * @throws FixServiceException
	 *           if UpdateManagerService cannot be instantiated
	 */
	private UpdateManagerServiceImpl getUpdateManagerService() throws FixServiceException {
		// Lazy creation; the instance is cached in the field, so a constructor failure is retried
		// on the next call.
		if (updateManagerService == null) {
			this.updateManagerService = new UpdateManagerServiceImpl();
			logger.debug("UpdateManagerService is initialized successfully.");
		}
		return this.updateManagerService;
  }

	/**
	 * Shared by the catch blocks: it records the error on the DTO and the status on the response
	 * but does not end the response, which each caller does afterwards.
	 */
	private void logErrorAndSetResponseCode(RoutingContext context, final ResultDto resultDto, Exception e,
			String errorMsgPrefix, int statusCode) {
		// The message is the prefix followed directly by the exception message, e.g. "Problem
		// while listing fixes. " plus "timeout" gives "Problem while listing fixes. timeout".
		final String errorMsg = errorMsgPrefix + e.getMessage();
		logger.error(errorMsg, e);
		resultDto.setErrorMsg(errorMsg);
		context.response().setStatusCode(statusCode);
	}
}
