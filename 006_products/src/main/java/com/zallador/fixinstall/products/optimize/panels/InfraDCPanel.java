/*
 * Decides whether the Infrastructure Data Collector panel is hidden, based on two marker files
 * under the target installation's base directory. The hide method calls two static checks. One
 * looks for InfrastructureDC/LOCKFILE. The other looks for profiles/InfraDC/bin/wrapper.anchor.
 * The panel is shown if either file exists.
 */
package com.zallador.fixinstall.products.optimize.panels;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.products.common.panels.ISBasePanel;

import java.io.File;

public class InfraDCPanel extends ISBasePanel
{

    @Override
    public String getPanelName()
    {
        return "InfraDCPanel";
    }

    @Override
    public String getPanelTitle()
    {
        return "Infrastructure Data Collector";
    }

    @Override
    public boolean noUI()
    {
        return false;
    }
    

    @Override
    public boolean hide(ISharedContext sharedContext, AppContext consoleContext)
    {
        boolean hide = false;
        
        //DC cortex lockfile is not present
        // DC worker anchor file is not present 
        if(!isLockfilePresent(sharedContext.getTargetInstallation()) && !isAnchorFilePresent(sharedContext.getTargetInstallation())){
        	hide = true;
        }
        else{
        	hide = false;
        }
        
        
        return hide;
    }
    
    /**
     * This only checks that the path exists, so a directory named LOCKFILE also counts as present.
     */
    public static boolean isLockfilePresent(IInstallation install) 
    {
    	
    	File ISDir = new File(install.getBaseDirectory(), "InfrastructureDC");
    	
    	File lockFile = new File(ISDir, "LOCKFILE");
    	
    	if(lockFile.exists()){
    	
    		return true;
    	}
    	return false;
    }
    
    public static boolean isAnchorFilePresent(IInstallation install) 
    {
    	
    	// File.separator keeps this three-level relative path valid on both Windows and Unix-style
    	// systems.
    	File profilesBinDir = new File(install.getBaseDirectory(), "profiles" + File.separator + "InfraDC" + File.separator + "bin");
    	
    	File anchorFile = new File(profilesBinDir, "wrapper.anchor");
    	
    	if(anchorFile.exists()){
    	
    		return true;
    	}
    	return false;
    }
    
}
