/*
 * Installs the fixes of a repository in one pass. It lists the repository's fixes through a fix
 * service made for the configured install and home directories, narrows them with a filtering
 * manager, then resolves and executes an install session. Both public entry points go to one
 * private method, passing either the selected fixes or the selected products, with the other set
 * empty. The attributes set beforehand decide the directories that each later install works on.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceAttributes;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixManagerService;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixServiceProvider;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.filter.FilterResult;
import com.zallador.fixinstall.spm.internal.filter.FixesFilteringManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Installs fixes of a repository in one call: the fixes of the repository are filtered for the
 * installation (installed products, platform, signatures, latest versions, ...), their
 * dependencies resolved and the result installed by an install session.
 */
public class FixManagerService implements IFixManagerService {

    private final IFixServiceProvider fixServiceProvider;
    /**
     * Starts as a fresh attributes object that setFixServiceAttributes replaces; install reads it
     * at the start of each call, so a change affects only later installs.
     */
    private FixServiceAttributes fixServiceAttributes = new FixServiceAttributes();

    public FixManagerService(IFixServiceProvider fixServiceProvider) {
        this.fixServiceProvider = fixServiceProvider;
    }

    @Override
    public void setFixServiceAttributes(FixServiceAttributes fixServiceAttributes) {
        this.fixServiceAttributes = fixServiceAttributes;
    }

    /**
     * @param selectedFixes fixes by internal name, p2 id, diagnoser key or fix id; empty for all
     *            fixes of the installed products
     */
    @Override
    public OperationStatus<IProvisionResult> installFixes(FixRepoDesc repoDesc, Set<String> selectedFixes,
            ProvisionOptions options, IProgressMonitor monitor) throws FixServiceException {
        // The product set is empty, so the filter gets only the named fixes.
        return install(repoDesc, selectedFixes, Collections.emptySet(), options, monitor);
    }

    /**
     * @param selectedFixes the products whose available fixes are installed
     */
    @Override
    public OperationStatus<IProvisionResult> installFixesForProducts(FixRepoDesc repoDesc, Set<String> selectedFixes,
            ProvisionOptions options, IProgressMonitor monitor) throws FixServiceException {
        // The fix set is empty, so the filter selects by the named products.
        return install(repoDesc, Collections.emptySet(), selectedFixes, options, monitor);
    }

    private OperationStatus<IProvisionResult> install(FixRepoDesc repoDesc, Set<String> fixes, Set<String> products,
            ProvisionOptions options, IProgressMonitor monitor) throws FixServiceException {
        // A null options argument is replaced by defaults, so every later step gets a non-null
        // object.
        ProvisionOptions provisionOptions = options != null ? options : new ProvisionOptions();
        // The cast requires the provider to return a FixServiceFacade; any other implementation
        // fails here with a ClassCastException.
        FixServiceFacade fixService = (FixServiceFacade) fixServiceProvider
                .createFixService(fixServiceAttributes.getInstallDir(), fixServiceAttributes.getSumHomeDir());

        Collection<IFixUnit> fixesFromRepo = fixService.listFixesByIds(repoDesc, null, provisionOptions);
        FixesFilteringManager filteringManager = new FixesFilteringManager(fixesFromRepo, fixService, provisionOptions);
        // init runs before the filtered fixes and the filter result are requested from this
        // manager.
        filteringManager.init();
        Set<IFixUnit> fixesToInstall = filteringManager.getFilteredFixes(fixes, products,
                repoDesc.isProductionServer());
        // The result is generated after getFilteredFixes, so it covers the selection just made.
        FilterResult filterResult = filteringManager.generateFilterResult();
        IStatus filterStatus = filterResult.generateStatus();
        // Any status that is not OK, warnings included, stops before a session is created, and the
        // filter result is returned as the data.
        if (!filterStatus.isOK()) {
            return new OperationStatus<>(filterStatus, filterResult);
        }

        IFixProvisionSession session = fixService.createInstallSession(repoDesc, provisionOptions);
        OperationStatus<IFixDependencyResult> resolveStatus = session.resolveSelectedFixes(fixesToInstall, monitor);
        // Only ERROR severity stops here; a warning from resolution still goes on to provision.
        // The dependency result is converted so the returned data stays an IProvisionResult.
        if (resolveStatus.getSeverity() == IStatus.ERROR) {
            return new OperationStatus<>(resolveStatus, resolveStatus.getData().convertToProvisionResult());
        }
        // The provision status is returned unchanged.
        return session.executeProvision(monitor);
    }
}
