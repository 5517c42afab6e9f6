/*
 * Prepares a revert described by a SessionDifference. On the first execute it runs the
 * pre-uninstall phase for the fixes to remove, then the pre-install phase for the fixes to add,
 * and records the app context's action count. On every call, each given unit that is also in the
 * install set has its backup directory set up again through SAGPreInstallPhase.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.revert.SessionDifference;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SAGPreRevertPhase extends SAGProvPhase {

	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPreRevertPhase.class);
	private final SessionDifference difference;
	private final SAGProvPhase installPhase;
	private final SAGProvPhase unInstallPhase;
	
	/**
	 * -1 means the delegate phases have not run yet; after the first run it holds the action
	 * count.
	 */
	private int totalCount = -1;

	public SAGPreRevertPhase(IProvisioningAgent agent, SessionDifference difference) {
		super("pre_revert_phase", agent);
		this.installPhase = new SAGPreInstallPhase(agent);
		this.unInstallPhase = new SAGPreUnInstallPhase(agent);
		this.difference = difference;
	}

	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit,
			Map<String, Object> params) throws Exception {
		logger.debug("->getActions");
		logger.debug("<-getActions");
		return new ArrayList<FixActionWrapper>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> ius,
			SAGProvContext context, IProgressMonitor monitor) throws Exception {
		
		AppContext appContext = context.getAppContext();
		
		if(totalCount == -1) {
			// Uninstall preparation runs before install preparation. Both delegates receive the
			// full sets from the difference, not the units passed to this call.
			unInstallPhase.execute(difference.getFixesForUnInstall(), context, monitor);
			installPhase.execute(difference.getFixesForInstall(), context, monitor);
			totalCount = appContext.getActionsSize();
		}
		
		// set up the backup directories of the fixes to install
		ius.stream()	    
		    .filter(difference.getFixesForInstall()::contains)
		    .forEach(iu -> SAGPreInstallPhase.setupBackupDir(iu, context));
		
		
	}

}
