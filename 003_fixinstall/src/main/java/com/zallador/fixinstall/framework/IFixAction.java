/*
 * Contract for a named action that runs against an action context with a map of string arguments
 * and returns a response. The constants are fixed name strings, grouped into shutdown, OSGi and
 * configuration-file actions, that implementations can compare with getName.
 */
package com.zallador.fixinstall.framework;

import java.util.Map;

public interface IFixAction {
	public static final String SHUTDOWN_PRESTO_ACTION_NAME = "shutdownPresto";
	public static final String SHUTDOWN_MASHZONE_ACTION_NAME = "shutdownMashZone";
	public static final String SHUTDOWN_IAF_ACTION_NAME = "StopIAFServices";
	public static final String SHUTDOWN_VAN_ACTION_NAME = "shutdownVAN";
	public static final String SHUTDOWN_CIM_ACTION_NAME = "shutdownCim";
	
	public static final String OSGI_INSTALL_ACTION_NAME = "osgiInstall";
	public static final String OSGI_SHUTDOWN_ACTION_NAME = "osgiShutdown";
	public static final String OSGI_UPDATE_ACTION_NAME = "osgiUpdate";
	public static final String OSGI_PUBLISH_ACTION_NAME = "osgiPublish";
	public static final String OSGI_CLEAN_CACHE_ACTION_NAME = "osgiCleanCache";
	
	public static final String MWS_RESTART_ACTION_NAME = "restartMWS";
	public static final String MWS_UPDATE_OSGI_PROFILE_ACTION_NAME = "mwsUpdateOsgiProfile";
	public static final String MODIFY_WRAPPER_FILE_ACTION_NAME = "modifyWrapperConf";
	public static final String MODIFY_SETENV_FILE_ACTION_NAME = "modifySetenvScript";
	
	public String getName();

	public boolean isSingleton();

	/**
	 * Takes the same context and argument map as getActionMessage and may throw any exception, so
	 * callers must catch Exception.
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception;

	public String getActionMessage(IFixActionContext context, Map<String, String> args);
}
