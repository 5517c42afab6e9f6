/*
 * Builds the action strings that run a product's shutdown or startup script, choosing between a
 * Windows and a Unix bin folder and script extension when each call is made. Subclasses pass an
 * action title and both bin folders to getShutdownAction or getStartupAction. Those methods take
 * the folder chosen by getPathToBinFolder, append the script name and extension, and wrap the
 * result in a startScript(...) descriptor with a fixed timeout and singleton:true. The platform
 * check runs again inside each helper, so the script extension and the windows flag come from
 * separate isWindows() calls. Version and input panel are reported as null.
 */
package com.zallador.fixinstall.products.nsr.products;

import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.products.ProductsSharedUtils;

public abstract class NATProduct implements IFixProduct {

	private static final String SHUTDOWN = "shutdown";
	private static final String STARTUP = "startup";
    private static final String BAT_EXTENSION = ".bat";
    private static final String SH_EXTENSION = ".sh";
    /**
     * Kept as a string because it is only appended into the descriptor text, never parsed.
     */
    private static final String TIMEOUT = "90";
	
	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getInputPanel() {
		return null;
	}

    /**
     * Returns WinRoot on Windows and UnixRoot otherwise, without adding a separator, so each root
     * must already end with its own path separator.
     */
    private String getPathToBinFolder(String UnixRoot, String WinRoot) {

        String pathToBinFolder = null;
        
        if (ProductsSharedUtils.isWindows()) {
            pathToBinFolder = WinRoot;
        }
        else {
            pathToBinFolder = UnixRoot;
        }

        return pathToBinFolder;        
        
    }    
    
    /**
     * Concatenates folder, script name and extension; for example, the Unix root "Natural Screen
     * Tester/bin/" gives "Natural Screen Tester/bin/shutdown.sh".
     */
    private String getPathToShutdwonScript(String UnixRoot, String WinRoot) {

        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append(getPathToBinFolder(UnixRoot, WinRoot));
        stringBuilder.append(SHUTDOWN);                
        stringBuilder.append(ProductsSharedUtils.isWindows() ? BAT_EXTENSION : SH_EXTENSION); 
        
        return stringBuilder.toString();
    }
    private String getPathToStartupScript(String UnixRoot, String WinRoot) {

        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append(getPathToBinFolder(UnixRoot, WinRoot));
        stringBuilder.append(STARTUP);                
        stringBuilder.append(ProductsSharedUtils.isWindows() ? BAT_EXTENSION : SH_EXTENSION); 
        
        return stringBuilder.toString();
    }
    
	/**
	 * For example, with a Unix root "X/bin/" and title "stop", this returns
	 * startScript(script:X/bin/shutdown.sh,timeout:90,actionTitle:stop,windows:false,singleton:true).
	 * A null title is appended as the text "null".
	 */
	public String getShutdownAction(String actionTitle, String UnixRoot, String WinRoot) {
        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append("startScript(script:");
        stringBuilder.append(getPathToShutdwonScript(UnixRoot, WinRoot));
        stringBuilder.append(",timeout:");
        stringBuilder.append(TIMEOUT);
        stringBuilder.append(",actionTitle:");
        stringBuilder.append(actionTitle);
        stringBuilder.append(",windows:");
        stringBuilder.append(ProductsSharedUtils.isWindows() ? "true" : "false");        
        stringBuilder.append(",singleton:true)");        		
        	            
        return stringBuilder.toString();       

	}

	/**
	 * Builds the same descriptor as getShutdownAction but points at the startup script.
	 */
	public String getStartupAction(String actionTitle, String UnixRoot, String WinRoot) {
        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append("startScript(script:");
        stringBuilder.append(getPathToStartupScript(UnixRoot, WinRoot));
        stringBuilder.append(",timeout:");
        stringBuilder.append(TIMEOUT);
        stringBuilder.append(",actionTitle:");
        stringBuilder.append(actionTitle);
        stringBuilder.append(",windows:");
        stringBuilder.append(ProductsSharedUtils.isWindows() ? "true" : "false");        
        stringBuilder.append(",singleton:true)");        		
        	            
        return stringBuilder.toString();       
	}

}
