package com.zallador.fixinstall.headless.handlers;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import io.vertx.ext.web.RoutingContext;

/**
 * Handler to execute system operations.
 * 
 * 
 */
public class SystemHandler extends Handler {

    private static final IFixLogger logger = LoggerFactory.getLogger(SystemHandler.class);

	/**
	 * Retrieve the healthcheck of the server.
	 * 
	 * @param context
	 *          routing context
	 */
	public void healthcheck(RoutingContext context) {
        // Answers 200 with an empty body. No job or repository state is checked, so this only
        // shows that the server responds.
        logger.info("The system is up and running.");
		context.response().setStatusCode(200).end();
	}
}
