/*
 * Relative path fragments for the IAF command tool and its start and stop scripts, each starting
 * with File.separator so it can be appended to an installation root. Windows and Unix variants are
 * separate constants, and callers must pick the WIN_ or UNIX_ one themselves. The separator is
 * read when the class loads, so a WIN_ constant built on Unix still uses forward slashes; for
 * example UNIX_IAFCMD becomes /iaf/bin/iafcmd there.
 */
package com.zallador.fixinstall.shared.actions.shared.util;

import java.io.File;

public class ConstantContainer {

    public static final String WIN_IAFCMD = 
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "IAFCMD" + File.separator + "iafcmd.exe"; 
    
    public static final String UNIX_IAFCMD =  
    		File.separator + "iaf" + File.separator + "bin" + File.separator + "iafcmd"; 
    
    public static final String UNIX_SERVICE_STOP_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "stopService.sh";
    
    public static final String WIN_SERVICE_STOP_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "stopService.bat";
    
    public static final String UNIX_CORE_STOP_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "stopIAFCore.sh";
    
    public static final String WIN_CORE_STOP_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "stopIAFCore.bat";
    
    public static final String UNIX_CORE_START_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "startIAFCore.sh";
    
    public static final String WIN_CORE_START_SCRIPT =
    		File.separator + "iaf" + File.separator + "iaftemp" + File.separator + "startIAFCore.bat";
    
    public static final String UNIX_SERVICE_START_SCRIPT =
    		File.separator + "iaf" + File.separator + "bin" + File.separator + "iafstart.sh";
    
    public static final String WIN_SERVICE_START_SCRIPT =
    		File.separator + "iaf" + File.separator + "bin" + File.separator + "iafstart.bat";

    /**
     * IAF_SERVER_ROOT ends with a separator, so IAF_SERVER_PATH appends "service" directly and
     * ends with a separator too; on Unix that gives /iaf/service/.
     */
    public static final String IAF_SERVER_ROOT =
    		File.separator + "iaf" + File.separator;

    public static final String IAF_SERVER_PATH =
    		ConstantContainer.IAF_SERVER_ROOT + "service" + File.separator;
}
