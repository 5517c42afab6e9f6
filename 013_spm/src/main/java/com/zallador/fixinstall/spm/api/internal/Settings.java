/*
 * Exposes static accessors that read JVM system properties on every call, so a property changed at
 * runtime takes effect on the next read. Boolean flags use two styles: Boolean.getBoolean, which
 * is false unless the property is "true" ignoring case, and parseBoolean with an explicit default
 * string, which lets a flag default to true. Numeric values and repository timeouts are delegated
 * to ISettings.
 */
package com.zallador.fixinstall.spm.api.internal;

import com.zallador.plm.sd.common.ISettings;

/**
 * Read-only settings.
 * 
 */
public final class Settings implements ISettings{
	
	/**
	 * This is the fallback that getPreferredComponentsRepo returns when its property is unset.
	 */
	public static final String DEFAULT_COMPONENTS_REPO = "sumQA";

	public static final String INSTALL_ROOT = "com.zallador.install.root";
	
	private static final String RETRY_ATTEMPTS ="com.zallador.fixinstall.spm.launcher.retry.launcher";
	
	private static final String ENABLE_SSL = "com.zallador.fixinstall.spm.launcher.enable.ssl";
	
	private static final String INSTALL_CD_DIFFERENT_SESSIONS = "com.zallador.fixinstall.spm.install.single.cd";
	
	private static final String LAUNCHER_SERVER_PORT = "com.zallador.fixinstall.spm.launcher.server.port";
	
	
	private static final String PROVISIONING_STATISTICS_ENDPOINT = "com.zallador.fixinstall.spm.statistics.endpoint";
	
	private static final String FIXES_RETRY = "com.zallador.plm.sum.cc.mirror.fixes.retry";
	
	private static final String PREFFER_HTTP_PRODUCTION = "com.zallador.sum.cc.preferHttp";
	private static final String PREFERRED_COMPONENTS_REPO = "com.zallador.sum.cc.preferredComponentsRepo";
	
	private static final String CALCULATE_USABLE_SPACE = "com.zallador.fixinstall.spm.calculate.usable.space";
	
	//if this is enabled (the default), a failure to download the new components is reported, otherwise installation continues
	private static final String FAIL_ON_COMPONENTS_DOWNLOAD = "com.zallador.fixinstall.spm.fail.on.components.download";
	
	private static final String INSTALL_PROGRESS_RETRY_TIME = "com.zallador.fixinstall.spm.install.progress.retry.time";
	private static final String UNINSTALL_PROGRESS_RETRY_TIME = "com.zallador.fixinstall.spm.uninstall.progress.retry.time";	

	private static final String IS_USE_REST = "com.zallador.fixinstall.spm.sum.cc.rest";
	private static final String JAVA_CUSTOM_TRUSTORE = "com.zallador.plm.sum.cc.java.truststore";
	private static final String JAVA_CUSTOM_KEYSTORE = "com.zallador.plm.sum.cc.java.keystore";
	
	
	
	public static boolean isRest() {
		// Only "true", in any letter case, enables REST; an unset property defaults to "false".
		String value = System.getProperty(IS_USE_REST, "false");
		return  Boolean.parseBoolean(value);
	}


	public static long getUninstallProgressRetryTime() {
		// The int returned by ISettings.getInt is widened to long, with 3000 passed as the
		// default.
		return  ISettings.getInt(UNINSTALL_PROGRESS_RETRY_TIME,3000);
	}
	
	public static long getInstallProgressRetryTime() {
		return  ISettings.getInt(INSTALL_PROGRESS_RETRY_TIME,5000);
	}
	
	public static boolean isFailOnComponentsDownload() {
		// Because the default string is "true", the flag stays on when the property is unset. Any
		// set value other than "true", including "yes", turns it off.
		String value = System.getProperty(FAIL_ON_COMPONENTS_DOWNLOAD, "true");
		return  Boolean.parseBoolean(value);
	}
	
	public static int getLauncherServerPort() {
		return ISettings.getInt(LAUNCHER_SERVER_PORT,8092);
	}
	
	public static String getInstallDir() {
		// Returns null when the install root property is not set.
		return System.getProperty(INSTALL_ROOT);
	}
	
	public static boolean isInstallCDInOneSession(){
		// True only when the property is set to "true" ignoring case; unset means false.
		return Boolean.getBoolean(INSTALL_CD_DIFFERENT_SESSIONS);
	}
	
	public static int getLauncherRetryAttempts() {
		return ISettings.getInt(RETRY_ATTEMPTS,3);
	}

	public static boolean isSslEnabled() {
		// ProvisionOptions.isSsl reads this flag, so setting it to true forces SSL regardless of
		// per-run options.
		return Boolean.getBoolean(ENABLE_SSL);
	}

	public static int getRepositoryLoadRetryAttempts() {
		return ISettings.getRepositoryLoadRetryAttempts();
	}
	
	public static String getProvisioningStatisticsEndpoint() {
		// The built-in endpoint is returned only when the property is unset.
		return System.getProperty(PROVISIONING_STATISTICS_ENDPOINT,"https://stats.example/sumv2/api/statistics");
	}

	public static boolean isHTTPPreffered() {
		return Boolean.getBoolean(PREFFER_HTTP_PRODUCTION);
	}
	
	public static String getPreferredComponentsRepo() {
		// Falls back to DEFAULT_COMPONENTS_REPO when no preferred repository is configured.
		return System.getProperty(PREFERRED_COMPONENTS_REPO, DEFAULT_COMPONENTS_REPO);
	}
	
	public static int getFixesRetryAttempts() {
		return ISettings.getInt(FIXES_RETRY, 5);
	}

	public static int getRepositoryConnectTimeout() {
		return ISettings.getRepositoryConnectTimeout();
	}
	
	public static int getRepositoryReadTimeout() {
		return ISettings.getRepositoryReadTimeout();
	}
	/**
	 * Unlike the other accessors, this is an instance method. It returns the raw property string,
	 * or null when unset, with no parsing.
	 */
	public String getCalculateUsableSpace() {
		return System.getProperty(CALCULATE_USABLE_SPACE);
	}
	
	public static String getCustomTruststore(String defaultPath) {
		// The caller supplies the fallback path, which is returned only when the truststore
		// property is not set.
		return System.getProperty(JAVA_CUSTOM_TRUSTORE,defaultPath );
	}
}
