package com.zallador.fixinstall.headless;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.verticles.ServerVerticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The Main application class. It creates the Vert.x instance and deploys the
 * server verticle.
 */
public class Application implements IApplication {

    private static final IFixLogger logger = LoggerFactory.getLogger(Application.class);

    public Application() {
        // do nothing
    }

    /**
     * Blocks in keepApplicationAlive until the inactivity TTL runs out, so returning EXIT_OK ends
     * the application.
     */
    @Override
    public Object start(final IApplicationContext context) throws Exception {
        logger.info("Starting SUM headless application...");
        logger.info("Creating Vert.x instance");
        final Optional<JsonObject> configurationOptional = getConfiguration();

        // A missing sum.cnf gives an empty Optional, and Vert.x then starts with its defaults and
        // no verticle config.
        if (configurationOptional.isPresent()) {
            logger.info("Successfully loaded application configuration.");
            startServerVerticleConfigured(configurationOptional.get());
        } else {
            logger.error("Failed to load application configuration. "
                    + "Starting SUM with the default application configuration.");
            // Worker deployment runs the verticle on the worker pool, so its handlers may block.
            startServerVerticle(Vertx.vertx(), new DeploymentOptions().setWorker(true));
        }

        // Deployment is asynchronous and not awaited. A failed deployment is only logged, and the
        // lifetime loop still runs.
        ApplicationLifecycleManager.getInstance().keepApplicationAlive();

        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {
        // do nothing
    }

    /**
     * Starts the server verticle with previously loaded configuration.
     * 
     * @param config
     *            Configuration of the server verticle.
     */
    private void startServerVerticleConfigured(final JsonObject config) {
        // The same sum.cnf JSON feeds both VertxOptions and the verticle config, so one file holds
        // the keys for both.
        final VertxOptions vertxOptions = new VertxOptions(withTypedValues(config));
        final Vertx newVertx = Vertx.vertx(vertxOptions);
        startServerVerticle(newVertx, new DeploymentOptions().setWorker(true).setConfig(config));
    }

    /**
     * Returns a copy of the given configuration in which string values that
     * hold a boolean or an integer are stored as Boolean or Long.
     */
    private static JsonObject withTypedValues(final JsonObject config) {
        final JsonObject typed = new JsonObject();
        for (Entry<String, Object> e : config) {
            Object value = e.getValue();
            if (value instanceof String) {
                final String s = ((String) value).trim();
                if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                    value = Boolean.valueOf(s);
                } else {
                    try {
                        value = Long.valueOf(s);
                    } catch (NumberFormatException ignored) {
                        // not a number, keep the string
                    }
                }
            }
            typed.put(e.getKey(), value);
        }
        return typed;
    }

    /**
     * Reads the application configuration (sum.cnf file) and serializes it to
     * JSON. From this point on this particular configuration is known as
     * SumJsonConfig.
     * 
     * @return VertxOptionsJson object which holds the SUM configurations.
     */
    private Optional<JsonObject> getConfiguration() {
        // Resolved as the SUM home directory plus conf/sum.cnf.
        final File sumCnfFile = Paths.get(Settings.getSumHomeDir(), "conf", "sum.cnf")
                .toFile();
        if (!sumCnfFile.exists()) {
            return Optional.empty();
        }
        final String configurationFilePath = sumCnfFile.getAbsolutePath();
        logger.debug("Configuration filepath: " + configurationFilePath);
        return Optional.ofNullable(generateVertxOptionsAsJson(configurationFilePath));
    }

    /**
     * Generates Vertx configuration with the properties and values set in the
     * sum.cnf file.
     * 
     * @param configurationFilePath
     *            string representing the path of the configuration file
     * @return JsonObject generated from the content of the configuration file
     */
    private JsonObject generateVertxOptionsAsJson(final String configurationFilePath) {
        final Properties properties = FileUtil.readPropertiesFromFile(new File(configurationFilePath));
        // Copies the properties into a plain map because JsonObject is built from a Map<String,
        // Object>.
        final Map<String, Object> map = new HashMap<>();
        for (Entry<Object, Object> p : properties.entrySet()) {
            map.put((String) p.getKey(), p.getValue());
        }
        return new JsonObject(map);
    }

    /**
     * Deploy server verticle.
     * 
     * @param newVertx
     *            Set to a new vertx instance.
     * @param options
     *            Deployment options of the Verticle.
     */
    private void startServerVerticle(final Vertx newVertx,
                                     final DeploymentOptions options) {
        final ServerVerticle sv = new ServerVerticle();
        // The callback runs later on a Vert.x thread, after start has already moved on.
        newVertx.deployVerticle(sv, options, result -> {
            if (result.succeeded()) {
                logger.info("Deployment id is: " + result.result());
            } else {
                logger.error("Deployment failed!" + "\n" + result.cause());
            }
        });
    }
}
