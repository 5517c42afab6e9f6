package com.zallador.fixinstall.rest.filter;

import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.client.RestClientImpl;
import com.zallador.fixinstall.spm.api.IUpdateManagerStarter;
import com.zallador.fixinstall.spm.internal.UpdateManagerStarter;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * This filter is executed pre-matching to the client filters and contains the logic for checking
 * and starting headless Update Manager.
 */

@Provider
@PreMatching
public class UpdateManagerStartFilter implements ClientRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(UpdateManagerStartFilter.class);
    private RestClient restClient;

    public UpdateManagerStartFilter() {
        this.restClient = new RestClientImpl();
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // A new starter is created on every request, so no starter state carries over between
        // requests.
        IUpdateManagerStarter ums = new UpdateManagerStarter();
        // Check if Update Manager is installed
        if (!ums.isUpdateManagerExist()) {
            // Aborting with 503 ends the request here; the request is never sent.
            abortRequest(requestContext, "Update Manager cannot be installed.");
            return;
        }

        // Check if Update Manager headless is started
        if (!restClient.isUpdateManagerHeadlessAlreadyStarted()) {
            // Try to start Update Manager headless
            if (!ums.startUpdateManagerHeadless()) {
                abortRequest(requestContext, "Cannot start Update Manager headless mode.");
                return;
            }

            // Check if Update Manger headless started successfully
            if (!restClient.isUpdateManagerHeadlessAlreadyStarted()) {
                // Starting can report success before the headless instance answers, so it is
                // probed again before the request goes through.
                abortRequest(requestContext, "Update Manager headless mode is not running.");
                return;
            }
        }
    }

    private void abortRequest(ClientRequestContext requestContext, String errorMsg) {
        // The request URI is read after the abort has been set, so the log still names the request
        // that was stopped.
        requestContext.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE).build());
        logger.error(
                errorMsg + " Request " + requestContext.getUri().toString() + " is aborted.");
    }

}
