/*
 * Holds the fixed names, script paths and command-line keys used by the service helpers and
 * actions. Each path starts with the platform's File.separator and nests under SERVER_DIR, so the
 * same constant gives a forward-slash path on Linux and a backslash path on Windows. Each
 * ACC_PARAMETER_*_KEY flag is declared next to the value it is meant to carry.
 */
package com.zallador.fixinstall.shared.actions.acs.helpers;

import java.io.File;

public class Constants {
	
	// product directory
	public static final String PRODUCT_DIR = "ppmmashzone";

	// server directory
	public static final String SERVER_DIR = File.separator + "ppmmashzone" + File.separator + "server";
	
	// server bin directory 
	public static final String SERVER_BIN_DIR = SERVER_DIR + File.separator + "bin";
	
	// service names
	public static final String SHUTDOWN_PPM = "PPMShutdown";
	/**
	 * These are plain names, not paths; they are not combined with any directory.
	 */
	public static final String SHUTDOWN_MASHZONE = "MashzoneShutdown";
	
	// windows shutdown batch files
	public static final String WNDSCRIPT_SHUTDOWN_PPM = SERVER_DIR + File.separator + "stop_ppm.bat";
	public static final String WNDSCRIPT_SHUTDOWN_MASHZONE = SERVER_DIR + File.separator + "stop_mashzone.bat";

	// wrapper install file, only need on linux platforms
    public static final String WRAPPER_LINUX_INSTALL_FILE = SERVER_BIN_DIR + File.separator + "CloudAgentApp.sh";

	// shell shutdown scripts, only needed on linux platforms
	public static final String SHELLSCRIPT_SHUTDOWN_PPM = SERVER_DIR + File.separator + "stop_ppm.sh";
	public static final String SHELLSCRIPT_SHUTDOWN_MASHZONE = SERVER_DIR + File.separator + "stop_mashzone.sh";

	// cloudagent name
	public static final String CLOUDAGENT_NAME = "PPMMashZoneCloudAgent";

	// acc directory
	public static final String ACC_DIR = SERVER_DIR + File.separator + "acc";
	
	// acc calls
	public static final String ACC_BAT = ACC_DIR + File.separator + "acc.bat";
	
	public static final String ACC_SH = ACC_DIR + File.separator + "acc.sh";
	
	// acc parameter
	public static final String ACC_PARAMETER_CFG_KEY = "-c";
	
	public static final String APPTYPES_CFG = SERVER_DIR + File.separator + "generated.apptypes.cfg";
	
	public static final String ACC_PARAMETER_HOST_KEY = "-h";
	
	public static final String ACC_HOST = "localhost";

	public static final String ACC_PARAMETER_PORT_KEY = "-p";
	
	public static final String ACC_PORT = "17001";

	public static final String ACC_PARAMETER_USER_KEY = "-u";
	
	public static final String ACC_USER = "accuser";	

	public static final String ACC_PARAMETER_PASSWORD_KEY = "-pwd";
	
	public static final String ACC_PASSWORD = "<ACC_PASSWORD>";	

	/**
	 * This is the only key with no value constant declared next to it.
	 */
	public static final String ACC_PARAMETER_FILE_KEY = "-f";	
	
	// remote repository url
	public static final String REMOTE_REPOSITORY_URL = "remote.repository.url";
	
	
}
