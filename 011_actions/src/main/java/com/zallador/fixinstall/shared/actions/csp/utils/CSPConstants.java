/*
 * Shared constants for the CSP helpers: path fragments built with the platform file separator,
 * file names, zip and process-command pieces, and the stream buffer size.
 */
package com.zallador.fixinstall.shared.actions.csp.utils;

import java.io.File;

public class CSPConstants {
	
	public static final String PLAIN_CSP = "CSP";
	
	/**
	 * Starts with the separator, so it can be appended straight to an absolute install path, e.g.
	 * C:\inst plus \CSP.
	 */
	public static final String CSP = File.separator + PLAIN_CSP;
	
	public static final String CSP_SERVER_PATH = CSP + File.separator + "server";
	
	public static final String CSP_SERVER_SETUP_CUSTOMER_BASE_PATH = CSP_SERVER_PATH + File.separator + 
			                                                             "setup_customer"+File.separator + "base";
	
	public static final String CSPCONFIGURATOR = "cspconfigurator";
	
	public static final String RETRIEVAL_XML = "retrieval.xml";
	
	public static final String EMPTY_STRING = "";
	
	public static final String DOT_ZIP = ".zip";
	
	public static final String NUM_32 = "32";
	
	public static final String ORG = "_ORIGINAL";
	
	public static final int BUFFER_SIZE = 4096;
	
	public static final String SLASH = "/";
	
	public static final String EXCLUDE_COMMENT_FILE = "___comment_block";
	
	// command to get the list of all running processes in comma separated
    // values
    public static final String TASKLIST_COMMAND = "tasklist.exe /fo csv /nh";
    
    // command to force shutdown a process by image name
    public static final String TASKKILL_COMMAND = "taskkill /im ";
    
    public static final String QUOTE = "\"";    
    
    /**
     * Compared with File.pathSeparatorChar to choose .bat on Windows and .sh elsewhere.
     */
    public static final char SEMI_CHAR = ';';
    
    public static final String CLIENT_EXT = "i2zCompHost.exe";

}
