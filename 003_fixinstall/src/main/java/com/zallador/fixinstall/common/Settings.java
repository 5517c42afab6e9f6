/*
 * Static accessors that read the application's configuration from JVM system properties and
 * environment variables, falling back to defaults when a value is absent or unparsable.
 * isInOnlineMode may also read conf/launcher.cnf under the SUM home. getSumHomeDir and
 * startSPMandCCE write system properties, so later reads elsewhere see those values. The
 * disableProductsStartup flag is static state set through a Lombok-generated setter.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import lombok.Setter;

public class Settings {

    public static final String INSTALL_ROOT = "com.zallador.install.root";
    public static final String COM_ZALLADOR_FIXINSTALL_HEADLESS_TTL = "com.zallador.fixinstall.headless.ttl";
    /**
     * Returned by getHeadlessTTL when the property is missing or not an integer; the
     * check-interval default below works the same way.
     */
    public static final int DEFAULT_HEADLESS_TTL = 30000; //default 30 secs

    public static final String COM_ZALLADOR_FIXINSTALL_HEADLESS_TTL_CHECK_INTERVAL = "com.zallador.fixinstall.headless.ttl.check.interval";
    public static final int DEFAULT_HEADLESS_TTL_CHECK_INTERVAL = 5000; //default 5 secs

    /**
     * Read by hasError together with ERROR_FLAG.
     */
    private static final String SUM_EXIT_CODE = "SUM.ExitCode";
    private static final String ERROR_FLAG = "ErrorFlag";

    private static final String SPECIAL_HANDLE_FOR_PATCHES_ENV_VAR = "specialHandleForPatches";
    private static final String SPM_LOG_CORRELATION_ID_ENV_VAR = "spmLogCorrelationID";
    private static final String SPM_SESSION_ID_ENV_VAR = "spmSessionID";
    private static final String SUM_API_VERSION_ENV_VAR = "sumApiVersion";
    private static final String SPM_MODE_ENV_VAR = "spmMode";
    /**
     * Looked up by getInstallDir first as a system property and then as an environment variable.
     */
    public static final String COM_ZALLADOR_INSTALL_ROOT = "COM_ZALLADOR_INSTALL_ROOT";
    private static final String COM_ZALLADOR_FIXINSTALL_HEADLESS_PORT = "com.zallador.fixinstall.headless.port";
    private static final String USER_DIR = "user.dir";
    private static final String SUM_HOME = "SUM.HOME";
    private static final String ENABLE_SSL = "com.zallador.fixinstall.spm.launcher.enable.ssl";
    private static final String PREFER_HTTP_PRODUCTION = "com.zallador.sum.cc.preferHttp";
    public static final int DEFAULT_PORT = 37777;

    private static final String PREFERRED_COMPONENTS_REPO = "com.zallador.sum.cc.preferredComponentsRepo";
    public static final String DEFAULT_COMPONENTS_REPO = "sumQA";
    public static final String CONFIG_PROPERTIES_FILE = "config.properties";

    private static final String FAIL_ON_COMPONENTS_DOWNLOAD = "com.zallador.fixinstall.spm.fail.on.components.download";
    /**
     * Lombok generates a static setter for this static field; the flag stays false until that
     * setter is called.
     */
    @Setter
    private static boolean disableProductsStartup;

    /**
     * No instances; every member is static.
     */
    private Settings() {
    }

    /**
     * @return Installation root folder of the Update Manager
     */
    public static String getInstallDir() {
        // Lookup order: the COM_ZALLADOR_INSTALL_ROOT system property, then the environment
        // variable of the same name, then com.zallador.install.root; throws if none is set.
        String installDirOptional = Optional.ofNullable(System.getProperty(COM_ZALLADOR_INSTALL_ROOT)).orElse(
                Optional.ofNullable(System.getenv(COM_ZALLADOR_INSTALL_ROOT))
                        .orElse(System.getProperty(INSTALL_ROOT)));
        // An empty string from any source is returned as is; IllegalStateException is thrown only
        // when all three lookups give null.
        return Optional.ofNullable(installDirOptional).orElseThrow(() -> new IllegalStateException("Installation directory should not be empty."));
    }

    /**
     * @return SUM Home folder where the Update Manager is installed
     */
    public static String getSumHomeDir() {
        // On the first call without SUM.HOME, the property is set to user.dir, so later calls and
        // other readers of the property see that value.
        if (System.getProperty(SUM_HOME) == null) {
            System.setProperty(SUM_HOME, System.getProperty(USER_DIR));
        }
        return System.getProperty(SUM_HOME);
    }

    /**
     * @return if SSL is Enabled
     */
    public static boolean isSslEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean(ENABLE_SSL);
    }

    /**
     * @return whether the application was started from SPM
     */
    public static boolean isRunFromSPM() {
        // Boolean.valueOf(null) is false, so an unset variable means not run from SPM.
        return Boolean.valueOf(System.getenv().get(SPM_MODE_ENV_VAR));
    }

    /**
     * @return sumApiVersion value
     */
    public static String getSUMApiVersion() {
        return getEnvironmentVariableOrDefault(SUM_API_VERSION_ENV_VAR);
    }

    /**
     * @return spmSessionID  value
     */
    public static String getSPMSessionID() {
        return getEnvironmentVariableOrDefault(SPM_SESSION_ID_ENV_VAR);
    }

    /**
     * @return spmLogCorrelationID  value
     */
    public static String getSPMCorrelationID() {
        // Returns null when unset, unlike the two getters above, which return an empty string.
        return System.getenv(SPM_LOG_CORRELATION_ID_ENV_VAR);
    }

    /**
     * @return Check if it is a special handle for patches
     */
    public static boolean isSpecialHandleForPatches() {
        // True if either the environment variable or the system property of that name is "true",
        // ignoring case.
        return Boolean.valueOf(System.getenv().get(SPECIAL_HANDLE_FOR_PATCHES_ENV_VAR))
                || Boolean.valueOf(System.getProperty(SPECIAL_HANDLE_FOR_PATCHES_ENV_VAR));
    }

    /**
     * @return System property mapped to the given key
     */
    public static String getSystemProperty(String property) {
        return System.getProperty(property);
    }


    /**
     * @return SUM bin folder
     */
    public static String getSUMBin() {
        File file = new File(getSumHomeDir());
        // Resolves bin next to the SUM home rather than inside it; a home of /opt/app/home gives
        // /opt/app/bin.
        return file.getParentFile().getAbsolutePath() + File.separator + "bin";
    }


    /**
     * Only sets the two properties to "true"; nothing is started here.
     */
    public static void startSPMandCCE() {
        System.setProperty("START_UPDATED_SPM", "true");
        System.setProperty("START_UPDATED_CCE", "true");
    }

    public static boolean hasError() {

        // Matches "true" exactly and case-sensitively.
        boolean hasError = System.getProperty(ERROR_FLAG) != null && System.getProperty(ERROR_FLAG).equals("true");

        // Any present value other than "0" counts as an error, so "00" or "1" both do.
        boolean exitCode = System.getProperty(SUM_EXIT_CODE) != null && !System.getProperty(SUM_EXIT_CODE).equals("0");

        return hasError || exitCode;
    }

    public static boolean isHTTPPreferred() {
        return Boolean.getBoolean(PREFER_HTTP_PRODUCTION);
    }

    public static int getDefaultPort() {
        return getSystemPropertyOrDefault(COM_ZALLADOR_FIXINSTALL_HEADLESS_PORT, DEFAULT_PORT);
    }

    public static String getPreferredComponentsRepo() {
        return System.getProperty(PREFERRED_COMPONENTS_REPO, DEFAULT_COMPONENTS_REPO);
    }

    public static int getHeadlessTTL() {
        return getSystemPropertyOrDefault(COM_ZALLADOR_FIXINSTALL_HEADLESS_TTL, DEFAULT_HEADLESS_TTL);
    }

    public static int getHeadlessCheckInterval() {
        return getSystemPropertyOrDefault(COM_ZALLADOR_FIXINSTALL_HEADLESS_TTL_CHECK_INTERVAL, DEFAULT_HEADLESS_TTL_CHECK_INTERVAL);
    }

    private static int getSystemPropertyOrDefault(String systemProperty, int defaultValue) {
        final int value;
        try {
            // A missing property parses its stringified default. An unparsable value such as "abc"
            // or " 5000" (with a space) returns the default.
            value = Integer.parseInt(System.getProperty(systemProperty, Integer.toString(defaultValue)));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
        return value;
    }

    private static String getEnvironmentVariableOrDefault(String environmentVariable) {
        String v = System.getenv(environmentVariable);
        return v != null ? v : "";
    }

    public static boolean isFailOnComponentsDownload(){
        // Defaults to true when unset; any value other than "true" (ignoring case) gives false.
        String value = System.getProperty(FAIL_ON_COMPONENTS_DOWNLOAD, "true");
        return Boolean.parseBoolean(value);
    }

    public static boolean isInOnlineMode(IFixLogger logger, AppAction action) {

        // The IDEonline system property overrides every other check.
        boolean onlineFromIDE = Boolean.getBoolean("IDEonline");

        if (onlineFromIDE) {
            return true;
        }

        // Only REVERT can run offline; every other action is online without reading launcher.cnf.
        if (action != AppAction.REVERT) {
            logger.info("Action {} is not REVERT. Forcing online mode", action.getActionName());
            return true;
        }

        // Resolved under the SUM home, which may set SUM.HOME as a side effect.
        File launcherCnf = new File(Settings.getSumHomeDir(), "conf/launcher.cnf");

        try (InputStream in = new FileInputStream(launcherCnf)) {
            Properties props = new Properties();
            props.load(in);

            boolean isOnline = Boolean.parseBoolean(props.getProperty("successfulConnection"));
            // Online requires both successfulConnection and connectionMode to be "true"; a missing
            // key parses as false.
            isOnline = isOnline && Boolean.parseBoolean(props.getProperty("connectionMode"));
            logger.info("SUM was started in {} mode", isOnline ? "Online" : "Offline");

            return isOnline;
        } catch (IOException e) {
            logger.info("launcher.cnf is missing. Switching to offline mode!");
            logger.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    public static boolean isDisableProductsStartup() {
        return disableProductsStartup;
    }
}
