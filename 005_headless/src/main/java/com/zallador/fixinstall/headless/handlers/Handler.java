package com.zallador.fixinstall.headless.handlers;

import com.zallador.fixinstall.app.FixProxyData;
import com.zallador.fixinstall.app.FixProxyService;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.dto.ErrorDto;
import com.zallador.fixinstall.headless.mapper.Deserializer;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;

/**
 * Base class for all handlers.
 * 
 */
public abstract class Handler {

    private static final IFixLogger logger = LoggerFactory.getLogger(Handler.class);

    public static final String APPLICATION_JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * HTTP header names are case-insensitive, so this lower-case form matches Content-Type.
     */
    public static final String CONTENT_TYPE = "content-type";

    private Deserializer jsonDeserializer;
    
    public Handler() {
        jsonDeserializer = new Deserializer();
    }

  /**
   * Serialize the error message and set the correct error code response.
   * 
   * @param context
   *          routing context
   * @param errorMsg
   *          custom error message to be set to errorDto
   * @param errorCode
   *          error code to be set to response
   */
  void setContextErrorResponse(RoutingContext context, String errorMsg,
	  int errorCode) {
    // Ends the response, so callers must return afterwards.
    ErrorDto errorDto = new ErrorDto();
    errorDto.setErrorMessage(errorMsg);
    context.response().setStatusCode(errorCode)
	    .putHeader(CONTENT_TYPE, APPLICATION_JSON_MEDIA_TYPE)
	    .end(Json.encodePrettily(errorDto));
  }

  /**
   * Handles a failed request by logging the failure and writing its details
   * as JSON to the response.
   * 
   * @param context
   *          routing context
   */
  public void failure(RoutingContext context) {
    Throwable e = context.failure();
    JsonObject error = new JsonObject();
    int statusCode = context.statusCode();
    if (e != null) {
      // statusCode() is -1 when the route failed by an exception rather than by fail(code). That
      // case and a malformed JSON body both become 400.
      if (e instanceof DecodeException || statusCode == -1) {
	statusCode = 400;
      }
      // nanoTime is a monotonic counter, not a wall-clock time.
      error.put("timestamp", System.nanoTime()).put("path",
	      context.request().path()).put("exception",
	      context.failure().getClass().getName()).put("exceptionMessage",
	      context.failure().getMessage());
	      logger.error(String.format("FAILED: %s%s%s",
		context.failure().getMessage(), '\n',
		  Arrays.toString(context.failure().getStackTrace())));
    }
    context.response().setStatusCode(statusCode).end(error.encode());
  }

        public Deserializer getJsonDeserializer() {
            if (jsonDeserializer == null) {
                jsonDeserializer = new Deserializer();
                logger.debug("JsonDeserializer is initialized successfully.");
            }
            return jsonDeserializer;
        }

	protected void setupProxyAuthenticatorIfProxyDataExists(FixProxyData proxyData) {
			// No proxy data means no proxy setup.
			if (proxyData == null) {
				return;
			}

			// The instance is discarded; only the constructor's effect is wanted.
			new FixProxyService(proxyData);
		}
	}
