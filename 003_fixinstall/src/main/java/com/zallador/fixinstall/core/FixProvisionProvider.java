/*
 * Factory that picks the session class for the action in the application context and initializes
 * it with the given progress monitor. Install, script and view-available actions share one p2
 * install session, and uninstall chooses between two session types depending on the script's
 * selected fixes. Unknown actions yield null without initialization, so callers must check the
 * result.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.ScriptSelectedFixes;
import com.zallador.fixinstall.framework.IFixProvisionSession;

import org.eclipse.core.runtime.IProgressMonitor;

public final class FixProvisionProvider
{
    private FixProvisionProvider()
    {
    
    }
    
    public static IFixProvisionSession createProvisionSession(AppContext context, IProgressMonitor monitor) throws Exception
    {
        IFixProvisionSession session = null;
        
        switch (context.getAction())
        {
            case INSTALL_ONLINE:
            case VIEW_AVAILABLE_FIXES:
            case CREATE_SCRIPT:
                session = new P2InstallSession(context);
                break;
            case INSTALL_IMAGE:
                session = new ImageInstallSession(context);
                break;
            case CREATE_IMAGE:
                session = new ImageCreationSession(context);
                break;
            case UNINSTALL:
                // A script whose selected fixes are in spro processing gets BackToGASession; any
                // other uninstall goes through the plain p2 uninstall session.
                if (isBackToGA(context))
                {
                    session = new BackToGASession(context);
                }
                else
                {
                    session = new P2UninstallSession(context);
                }
                break;
            case CLEAN_METADATA:
            // Cleaning metadata, deleting fix backups and viewing installed fixes share the same
            // session type.
            case DELETE_BACKUP:
            case VIEW_INSTALLED:
                session = new ViewInstalledFixesSession(context);
                break;
            case REVERT:
                session = new RevertSession(context);
                break;
            case CACHE_INSTALL:
                session = new CacheInstallSession(context);
                break;
            // Returning here skips initialize, since no session was created.
            default:
                return null;
        }
        // Every created session is initialized before it is handed out; exceptions from
        // construction or initialization reach the caller.
        session.initialize(monitor, (SUMSession) null);
        
        return session;
    }
    
    private static boolean isBackToGA(AppContext context)
    {
        ScriptSelectedFixes selFixes = context.getScriptSelectedFixes();
        // A context without selected script fixes counts as false.
        return ((selFixes != null) && selFixes.isSproProcessing());
    }
}
