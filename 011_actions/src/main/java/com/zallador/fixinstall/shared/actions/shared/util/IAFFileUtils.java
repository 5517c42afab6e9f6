package com.zallador.fixinstall.shared.actions.shared.util;

import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up IAF services and their TCP ports from .atr files.
 */
public class IAFFileUtils {
    
    private IFixLogger logger;
    
    public IAFFileUtils(IFixLogger logger){
        this.logger = logger;
    }
    
    /**
     * checkIAFServices
     * 
     * This Method will be searching in the given directory for existing services,
     * i.e. sub directories containing an *.atr file.
     * 
     * @param 	iafDir the location where the service directories will be in
     * @return 	List<File> containing all found services, or null if iafDir is not a directory
     */
    public List<File> checkIAFServices(File iafDir) {
        this.logger.debug("Searching for IAF services here: " + iafDir);
        List<File> serviceLocation = new ArrayList<File>();
        try {
            // Returns null here, but an empty list when nothing is found or when listing fails, so
            // callers must handle both.
            if (!iafDir.isDirectory()) {
                return null;
            }
            File[] tmpFiles = iafDir.listFiles();
            for (File tmpFile : tmpFiles) {
                if (tmpFile.isDirectory()) {
                    String[] fileName = tmpFile.list();
                    for (String element : fileName) {
                        // A directory holding several .atr files is added once per file, so the
                        // list may contain duplicates.
                        if (element.endsWith(".atr")) {
                            serviceLocation.add(tmpFile);
                            this.logger.debug("Found valid service here: " + tmpFile);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            this.logger.error("Checking for services here: " + iafDir + " failed", exc);
            exc.printStackTrace();
        }
        return serviceLocation;
    }
    
    /**
     * getPort	
     * 
     * This Method will be searching in the given directory for an *.atr file to find the service port.
     * 
     * @param 	serviceDir the service directory
     * @return 	int port: the TCP port number or -1 if none was found
     */
    public int getPort(File serviceDir) {
        this.logger.debug("Searching for TCP port for that service: " + serviceDir);
        int portNumber = -1;
        try {
    		File[] fileList = serviceDir.listFiles();
    	
    		// The first .atr file that yields a parsable port wins.
    		for (File element : fileList) {
    			if (element.toString().endsWith(".atr")) {
				    BufferedReader bf = new BufferedReader(new InputStreamReader(
							new FileInputStream(element), "UTF8"));
				    int linecount=0;
				    String line = null;
				    boolean flag = false;
				    while ((line = bf.readLine()) != null) {
					    linecount++;
					    int indexfound = 0;
					    indexfound = line.indexOf("DEFAULTS = TCP");
					    // The port is read only from a PORT line that follows a "DEFAULTS = TCP"
					    // line.
					    if (indexfound > -1) {
					        flag = true;
					        continue;
					    }
					    
					    if (flag) {
					        indexfound = line.indexOf("PORT");
					        if (indexfound > -1) {
					            break;
					        }
					    }
				    }

				    bf.close();
				    
				    // When no PORT line was found, line is null and parseInt throws
				    // NumberFormatException, so the next file is tried.
				    if (line != null) {
				        // Keeps the text after "PORT = ". For "PORT = 1234" this gives "1234".
				        // Without that exact spacing, indexOf returns -1 and substring starts at
				        // 6.
				        line = line.substring((line.indexOf("PORT = ") + 7));
				    }
				    try {
				        portNumber = Integer.parseInt(line);
				        break;
				    } catch (NumberFormatException nfe) {
				        // no port in this file, check the next one
				    }
    			}
    		}
        } catch (Exception exc) {
            this.logger.error("Searching for TCP port for that service: " + serviceDir + " failed", exc);
            exc.printStackTrace();
        }
        // Logs -1 when no port was found.
        this.logger.info("TCP port for that service: " + serviceDir + " is " + portNumber);
		return portNumber;
    }
    
	public static boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		// Matching is case-insensitive, for example "Windows 10".
		return (os.contains("windows"));
	}
}
