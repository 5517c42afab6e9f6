/*
 * Calls a fix-installation REST service over HTTPS and turns its JSON replies into fix-unit
 * collections, job ids and job progress. Each operation builds its URL with getWebTarget from the
 * configured base URL plus fixed path segments. Any OperationDto is serialized with the shared
 * deserializer, and the reply body is read as a string and parsed by the same object. The
 * available, dependencies and referrals calls throw FixException on a non-200 status or an
 * unparsable body. The install, uninstall and create-repository calls only log a bad status and
 * still hand the body to JerseyUtil.getOperationJobId. The health check builds its own client
 * without the start filter.
 */
package com.zallador.fixinstall.rest.client;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.api.deserializer.Deserializer;
import com.zallador.fixinstall.rest.api.dto.JobProgressDto;
import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.dto.ResultDto;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.rest.deserializer.DeserializerImpl;
import com.zallador.fixinstall.rest.filter.UpdateManagerStartFilter;
import com.zallador.fixinstall.rest.util.ConfigurationUtil;
import com.zallador.fixinstall.rest.util.JerseyUtil;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RestClientImpl implements RestClient {

    private static final Logger logger = LoggerFactory.getLogger(RestClientImpl.class);

    /**
     * One Jackson-backed instance serves every method, both to write request bodies and to parse
     * replies.
     */
    private Deserializer deserializer = new DeserializerImpl();

    /**
     * Built once in the constructor and shared by every call that goes through getWebTarget, so
     * the filter and SSL settings apply to all of them.
     */
    private Client client;

    /**
     * Registers UpdateManagerStartFilter on the client and takes the SSL context and hostname
     * verifier from ConfigurationUtil's headless settings.
     */
    public RestClientImpl() {
	try {
	    this.client = ClientBuilder.newBuilder().register(UpdateManagerStartFilter.class).sslContext(ConfigurationUtil.getHeadlessSSLContext())
		    .hostnameVerifier(ConfigurationUtil.getHeadlessHostnameVerifier()).build();

	} catch (Exception e) {
	    // The failure is only logged, so the constructor completes with client left null.
	    logger.error(e.toString(), e);
	}
    }

    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    public Collection<IFixUnit> getAllInstalledFixes() {

	// With getWebTarget this resolves to <base>/fixes/installed.
	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "installed"));

	WebTarget webTarget = getWebTarget(paths);

	// Under JAX-RS, get(String.class) throws a WebApplicationException for a non-successful status
	// instead of returning the body, so no status check follows.
	String responseString = webTarget.request(MediaType.APPLICATION_JSON).get(String.class);

	Collection<IFixUnit> deserializedUnits = new ArrayList<IFixUnit>();

	try {
	    // The units are copied into a fresh list, so a parse failure returns an empty collection
	    // rather than null.
	    deserializedUnits.addAll(deserializer.genericDeserialize(responseString, ResultDto.class).getFixUnits());
	} catch (IOException e) {
	    logger.error("Deserialization of installed fixes fails because " + e.toString(), e);
	}
	return deserializedUnits;
    }

    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    public int installFixes(OperationDto operationDto) {

	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "install"));

	WebTarget webTarget = getWebTarget(paths);

	Response response = null;
	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(operationDto), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of fixes for install fails because: " + e.toString(), e);
	}
	try {
	    JerseyUtil.notNullResponse(response, webTarget);
	} catch (FixException e1) {
	    // The method declares no checked exception, so the FixException is rethrown unchecked with
	    // its text and cause.
	    throw new IllegalArgumentException(e1.toString(), e1);
	}
	
	// A non-200 status is only logged here and the job id is still read from the response.
	String responseString = response.readEntity(String.class);
	if (response.getStatus() != 200) {
	    String message = getMessageAndStatusByResposne(responseString, response);
	    logger.error("Install fixes job fail! " + message);
	}

	// The job id comes from the raw body even after a failed status, with the operation name
	// passed along for JerseyUtil's messages.
	return JerseyUtil.getOperationJobId(responseString, deserializer, "install fixes");
    }

    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    public JobProgressDto getJobProgress(int jobId) {

	// String concatenation turns the id into a path segment: jobId 42 gives <base>/jobs/42.
	List<String> paths = new ArrayList<String>(Arrays.asList("jobs", jobId+""));

	WebTarget webTarget = getWebTarget(paths);

	String responseString = webTarget.request(MediaType.APPLICATION_JSON).get(String.class);

	JobProgressDto jobProgressDto = null;

	// Any exception, not only IOException, is caught here, so the method returns null instead of
	// throwing when the body does not parse.
	try {
	    jobProgressDto = deserializer.genericDeserialize(responseString, JobProgressDto.class);
	} catch (Exception e) {
	    logger.error("Deserialization of job progress fails because " + e.toString(), e);
	}

	return jobProgressDto;
    }

    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    public Collection<IFixUnit> getAvailableFixes(OperationDto fixUnits) throws FixException {

	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "list", "available"));
	WebTarget webTarget = getWebTarget(paths);

	Response response = null;
	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(fixUnits), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of available fixes fails because: " + e.toString(), e);
	}

	// Unlike the job-starting calls, a FixException here reaches the caller directly, since this
	// method declares it.
	JerseyUtil.notNullResponse(response, webTarget);
	
	ResultDto result = null;
	try {
	    String responseString = response.readEntity(String.class);
	    result = deserializer.genericDeserialize(responseString, ResultDto.class);
	} catch (Exception e) {
	    logger.error("Deserialization of available fixes fails because: " + e.toString(), e);
	}
	
	// If parsing failed above, result is null and a FixException carrying the status code is
	// thrown.
	if (response.getStatus() != 200 || result == null) {
	    // The server's own error text is used when the body parsed, otherwise only the status:
	    // status 500 with an unreadable body gives "Status code: 500".
	    String errorMsg = result != null ? result.getErrorMsg() : "Status code: " + response.getStatus();
	    logger.error("Request for get available fixes fails because: " + errorMsg);
	    throw new FixException(errorMsg);
	}
	return result.getFixUnits();
    }

    @Override
    public Collection<IFixUnit> resolveDependenciesOfSelectedFixes(OperationDto operationDto) throws FixException {
	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "dependencies"));
	WebTarget webTarget = getWebTarget(paths);

	Response response = null;
	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(operationDto), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of dependency fixes fails because: " + e.toString(), e);
	}
	
	JerseyUtil.notNullResponse(response, webTarget);
	
	// The entity is read once, here; on a non-200 response the error text is made of it.
	ResultDto result = null;
	String responseString = null;
	try {
	    responseString = response.readEntity(String.class);
	    result = deserializer.genericDeserialize(responseString, ResultDto.class);
	} catch (Exception e) {
	    logger.error("Deserialization of dependency fixes fails because " + e.toString(), e);
	}
	
	// A null result, which means parsing failed with status 200, throws a FixException as well.
	if (response.getStatus() != 200 || result == null) {
	    // responseString is null only if readEntity itself threw, in which case the message reads
	    // "Message: null".
	    String message = getMessageAndStatusByResposne(responseString, response);
	    logger.error("Request for get required fixes dependencies fails because: " + message);
	    throw new FixException(message);
	}
	return result.getFixUnits();
    }

    @Override
    public Collection<IFixUnit> resolveSelectedFixes(OperationDto operationDto) throws FixException {
	// Posts to <base>/fixes/referrals and handles the reply exactly as the dependencies call does.
	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "referrals"));
	WebTarget webTarget = getWebTarget(paths);

	Response response = null;
	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(operationDto), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of referral fixes fails because: " + e.toString(), e);
	}

	JerseyUtil.notNullResponse(response, webTarget);

	ResultDto result = null;
	String responseString = null;
	try {
	    responseString = response.readEntity(String.class);
	    result = deserializer.genericDeserialize(responseString, ResultDto.class);
	} catch (Exception e) {
	    logger.error("Deserialization of refferal fixes fails because " + e.toString(), e);
	}

	if (response.getStatus() != 200 || result == null) {
	    String message = getMessageAndStatusByResposne(responseString, response);
	    logger.error("Request for get required fixes dependencies fails because: " + message);
	    throw new FixException(message);
	}
	return result.getFixUnits();
    }

    @Override
    public int uninstallFixes(OperationDto operationDto) {
	List<String> paths = new ArrayList<String>(Arrays.asList("fixes", "uninstall"));

	WebTarget webTarget = getWebTarget(paths);

	Response response = null;
	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(operationDto), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of fixes for uninstall fails because: " + e.toString(), e);
	}
	try {
	    JerseyUtil.notNullResponse(response, webTarget);
	} catch (FixException e1) {
	    // Same unchecked wrapping as installFixes, because the interface method declares no
	    // FixException.
	    throw new IllegalArgumentException(e1.toString(), e1);
	}
	
	String responseString = response.readEntity(String.class);
	if (response.getStatus() != 200) {
	    String message = getMessageAndStatusByResposne(responseString, response);
	    logger.error("Uninstall fixes job fail! " + message);
	}

	return JerseyUtil.getOperationJobId(responseString, deserializer, "uninstall fixes");
    }

    @Override
    @Consumes(MediaType.APPLICATION_JSON)
    public int createRepository(OperationDto operationDto) {
	// Resolves to <base>/mirror/create. The reply is handled like install and uninstall: a bad
	// status is logged and the job id is still parsed.
	List<String> paths = new ArrayList<String>(Arrays.asList("mirror", "create"));

	WebTarget webTarget = getWebTarget(paths);

	Response response = null;

	try {
	    response = webTarget.request(MediaType.APPLICATION_JSON)
		    .post(Entity.entity(deserializer.genericSerialize(operationDto), MediaType.APPLICATION_JSON));
	} catch (IOException e) {
	    logger.error("Serialization of fixes for image/mirror fails because: " + e.toString(), e);
	}

	try {
	    JerseyUtil.notNullResponse(response, webTarget);
	} catch (FixException e1) {
	    throw new IllegalArgumentException(e1.toString(), e1);
	}
	
	String responseString = response.readEntity(String.class);
	if (response.getStatus() != 200) {
	    String message = getMessageAndStatusByResposne(responseString, response);
	    logger.error("Image creation job fail! " + message);
	}

	return JerseyUtil.getOperationJobId(responseString, deserializer, "create image/mirror");
    }
    
    @Override
    public boolean isUpdateManagerHeadlessAlreadyStarted() {
	// A separate client without UpdateManagerStartFilter, so the check does not go through that
	// filter; it shares the headless SSL settings.
	Client client = ClientBuilder.newBuilder()
	        .sslContext(ConfigurationUtil.getHeadlessSSLContext())
	        .hostnameVerifier(ConfigurationUtil.getHeadlessHostnameVerifier())
	        .build();

	// Uses ConfigurationUtil.getLastUrl(true) rather than getUrl, targeting
	// <base>/system/healthcheck.
	WebTarget webTarget = client.target(ConfigurationUtil.getLastUrl(true)).path("system").path("healthcheck");
	Response response = null;
	try {
	    response = webTarget.request().get();
	} catch (Exception e) {
	    String errorMsg = "Response from end point: " + webTarget.getUri().toString()
		    + " is ";
	    errorMsg += response == null ? "Update Manager headless mode is not running."
		    : "Health check response code is " + response.getStatus() + ".";
	    // Any exception on the request is logged at info level, not error, and the result is
	    // false.
	    logger.info(errorMsg, e);
	    return false;
	}
	// Only exactly 200 counts as started; any other status returned without an exception gives
	// false.
	return response.getStatus() == 200;
    }

    private WebTarget getWebTarget(List<String> paths) {

	// Segments are appended in list order, so ["fixes", "list", "available"] yields
	// <base>/fixes/list/available.
	WebTarget webTarget = client.target(ConfigurationUtil.getUrl(true));
	for (String path : paths) {
	    webTarget = webTarget.path(path);
	}
	return webTarget;
    }

    /**
     * The body already read from the response, with the response's status.
     */
    private String getMessageAndStatusByResposne(String message, Response response) {

	int status = response.getStatus();

	// With message "boom" and status 500 the result is "Message: boom . Status code: 500".
	String messageAndStatus = "Message: " + message + " . " + "Status code: " + status;
	return messageAndStatus;
    }
}
