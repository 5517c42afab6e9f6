/*
 * Provisioning session for fix installation. It is initialized with a progress monitor and a
 * SUMSession. Its steps fetch, resolve and process the fix tree, and each returns a ProvResponse
 * type. It also serves product panels and their validation, readmes, fix content and a shutdown
 * dialog. It deletes fix backups, cleans profile metadata, and holds key-value session parameters.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.core.ProvResponse;
import com.zallador.fixinstall.core.SUMSession;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IFixProvisionSession {

    public static final String SERVICE_NAME = "com.zallador.fixinstall.framework.IFixProvisionSession";

    /**
     * Declares a checked Exception, so callers must handle setup failure before using the session.
     */
    void initialize(IProgressMonitor monitor, SUMSession sumSession) throws Exception;

    ProvResponse.Tree getFixTree(IProgressMonitor monitor);

    ProvResponse.ResolvedTree resolveFixTree();

    /**
     * Resolves only the named fixes; the no-argument overload above takes no such set.
     */
    ProvResponse.ResolvedTree resolveFixTree(Set<String> fixes);

    ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor);

    ProvResponse.Panels getProductPanels();

    IStatus validateProductPanel(IProductPanel productPanel, Collection<IFixProduct> products, Collection<IFixProduct> selfProducts,
            IProgressMonitor monitor);

    ProvResponse.Readme getReadme(IFixEntryNode fixNode);

    ProvResponse.FixContent getFixContent(String fixName, String fixVersion);

    IFixDialog.Response openDialogForShutdown();

    /**
     * Builds another session for the given AppContext; failures surface as Exception.
     */
    IFixProvisionSession cloneSession(AppContext context) throws Exception;

    IStatus deleteFixBackup(DeleteBackupFixes deleteBackupFixes, IProgressMonitor monitor, IFixApplication app);

    /**
     * Takes the date as a long, with no unit or epoch fixed by this interface.
     */
    DeleteBackupFixes getFixesForDeleteBackup(long date) throws Exception;

    /**
     * Untyped key-value store; callers must cast what they read back to the type they stored.
     */
    Object getSessionParam(String key);

    void setSessionParam(String key, Object value);

    IStatus cleanProfileMetadata(String installDir);

}
