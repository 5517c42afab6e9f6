package com.zallador.fixinstall.rest.util;

import com.zallador.fixinstall.rest.api.deserializer.Deserializer;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class JerseyUtil {

    private static final Logger logger = LoggerFactory.getLogger(JerseyUtil.class);

    /**
     * The method checks the given response for null. If it is null, {@code FixException}
     * will be thrown, because headless Update Manager did not return response.
     * 
     * @param response
     * @param webTarget
     * @throws FixException
     */
    public static void notNullResponse(Response response, WebTarget webTarget) throws FixException {
        // The target is used only for the message, so it must not be null when the response is
        // null.
        if (response == null) {
            String errorMsg = "Reponse from " + webTarget.getUri().toString() + " cannot be null";
            logger.error(errorMsg);
            throw new FixException(errorMsg);
        }
    }

    /**
     * Deserialize the response's body and read the jobId from it.
     * 
     * @param jsonResponseStr the body of the response, read once by the caller
     * @param deserializer object
     * @param operationName which is represented from the response
     * @return the jobId
     */
    public static int getOperationJobId(String jsonResponseStr, Deserializer deserializer,
            String operationName) {
        int jobId;
        try {
            Map<String, Integer> jsonResponse =
                    (Map<String, Integer>) deserializer.genericDeserialize(jsonResponseStr,
                            Map.class);
            // A response without jobId gives null here, and unboxing it throws
            // NullPointerException, not IllegalArgumentException.
            jobId = jsonResponse.get("jobId");
        } catch (IOException e) {
            String errorMsg =
                    "Cannot deserialize " + operationName + " job response because " + e.toString();
            logger.error(errorMsg, e);
            // Deserialization failures become unchecked, so callers do not receive a FixException
            // for them.
            throw new IllegalArgumentException(errorMsg, e);
        }
        return jobId;
    }

}
