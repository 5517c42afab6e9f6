/*
 * On start, it registers the version serializer with Vert.x's shared Json mappers, builds one
 * Router, maps each GET and POST path to a method of one of four handler objects and adds a
 * failure handler, then starts an HTTP server and completes or fails the start promise with the
 * outcome of listen. The handler objects are made once per start and serve every request.
 */
package com.zallador.fixinstall.headless.verticles;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.handlers.FixesHandler;
import com.zallador.fixinstall.headless.handlers.JobHandler;
import com.zallador.fixinstall.headless.handlers.MirrorHandler;
import com.zallador.fixinstall.headless.handlers.SystemHandler;
import com.zallador.fixinstall.headless.mapper.Deserializer;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * The HTTP server of the headless application. It listens on the host and port of the
 * configuration (the keys host and port of sum.cnf; without them on localhost and
 * Settings.getDefaultPort()) and routes each path to its handler.
 */
public class ServerVerticle extends AbstractVerticle {

    /**
     * Records where the server listens, or why it could not.
     */
    private static final IFixLogger logger = LoggerFactory.getLogger(ServerVerticle.class);

    static final String HOST = "host";
    /**
     * Its value is read as a string and parsed with Integer.parseInt, so a value that is not a
     * number throws NumberFormatException out of start before any server is made.
     */
    static final String PORT = "port";
    static final String DEFAULT_HOST = "localhost";

    @Override
    public void start(Promise<Void> startPromise) {
        // The handlers write fix units with Vert.x's Json too.
        DatabindCodec.mapper().registerModule(Deserializer.module());
        // Both the compact and the pretty mapper get the module, so either form writes versions as
        // objects.
        DatabindCodec.prettyMapper().registerModule(Deserializer.module());

        final SystemHandler systemHandler = new SystemHandler();
        final FixesHandler fixesHandler = new FixesHandler();
        final MirrorHandler mirrorHandler = new MirrorHandler();
        final JobHandler jobHandler = new JobHandler();

        final Router router = Router.router(vertx);
        // Added before the other routes so every request body is read before the POST handlers
        // run; routes match in the order they are added.
        router.route().handler(BodyHandler.create());

        router.get("/system/healthcheck").handler(systemHandler::healthcheck);

        router.get("/fixes/installed").handler(fixesHandler::installed);
        router.post("/fixes/list/available").handler(fixesHandler::listAvailableFixes);
        router.post("/fixes/install").handler(fixesHandler::install);
        router.post("/fixes/uninstall").handler(fixesHandler::uninstall);
        router.post("/fixes/dependencies").handler(fixesHandler::resolveSelectedFixesForInstall);
        router.post("/fixes/referrals").handler(fixesHandler::resolveSelectedFixesForUninstall);

        router.post("/mirror/create").handler(mirrorHandler::createMirror);

        router.get("/jobs").handler(jobHandler::getAllJobs);
        // The id arrives as a path parameter string; the handler has to parse it and reject ids
        // that are not numbers.
        router.get("/jobs/:id").handler(jobHandler::getJobStatusAndProgressById);

        // Failures raised by any route end in this handler.
        router.route().failureHandler(systemHandler::failure);

        final String host = config().getString(HOST, DEFAULT_HOST);
        final int port = Integer.parseInt(config().getString(PORT, Integer.toString(Settings.getDefaultPort())));
        // With port 0 the system picks a free port, so the log uses actualPort rather than the
        // configured number.
        vertx.createHttpServer().requestHandler(router).listen(port, host, result -> {
            if (result.succeeded()) {
                logger.info("Headless server listens on " + host + ":" + result.result().actualPort());
                startPromise.complete();
            } else {
                logger.error("Headless server cannot listen on " + host + ":" + port, result.cause());
                // Failing the promise fails the deployment, so the caller of deployVerticle sees
                // the cause.
                startPromise.fail(result.cause());
            }
        });
    }
}
