/*
 * Runs a sequence of SAG provisioning phases over the IUs of a p2 plan. It takes the IUs from the
 * plan's additions or removals according to the context's provision action, or from a
 * special-handle set, then orders them by dependency with FixDependencyOrderer and applies
 * fix-precedes ordering. The one ordered collection is then passed to each phase in array order.
 * For any action other than uninstall, a deep cycle in the dependency graph ends the run with an
 * exception.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IProductPanel;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * This is the SAG provisioning engine which kicks of all sag provisioning phases. All the sag
 * provisioning phases always runs in sequence.
 */
public class SAGProvEngine {

	private static IFixLogger logger = LoggerFactory.getLogger(SAGProvEngine.class);

	/**
	 * Executes all sag provisioning phases.
	 */
	public void execute(IProvisioningPlan plan, SAGProvPhase[] phases, SAGProvContext context,
			IProgressMonitor monitor) throws Exception {

		// The static logger is replaced with the context's logger, so printIUs and later calls on
		// any instance use that logger.
		logger = context.getLogger();

		logger.debug("->execute");

		Set<IInstallableUnit> ius = null;

		FixDependencyOrderer orderer = new FixDependencyOrderer(logger);

		if (context.getAppContext().getSudoNewPanel() != null) {
			Collection<IProductPanel> inputPanels = context.getInputPanels();
			inputPanels.add(context.getAppContext().getSudoNewPanel());
			context.setInputPanels(inputPanels);
		}
		
		ProvisionAction provisionAction = context.getProvisionAction();

		// Other actions, such as REVERT, leave ius null here unless the special-handle set below
		// replaces it.
		if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.IMAGE) {
			IQueryResult<IInstallableUnit> result = plan.getAdditions().query(
					QueryUtil.createIUAnyQuery(), null);
			ius = result.toUnmodifiableSet();
		} else if (provisionAction == ProvisionAction.UNINSTALL) {
			IQueryResult<IInstallableUnit> result = plan.getRemovals().query(
					QueryUtil.createIUAnyQuery(), null);
			ius = result.toUnmodifiableSet();
		}

		//set the already installed ius to special handle for patches
		if ( context.getAppContext().getCdsWithSpecialHandle() != null  && Settings.isSpecialHandleForPatches()) {
			ius = context.getAppContext().getCdsWithSpecialHandle();
		}
		
		// The profile is put on the context before the orderer, which receives the context, builds
		// the graph.
		context.setProfile(plan.getProfile());

		// get IUs in dependency order
		Collection<FixDependencyOrderer.FixSortWrapper> iuDependencyGraph = orderer.getIuDependencyGraph(ius, plan,
				context);
		// A one-element array serves as an out parameter so that graphHasDeepCycles can pass back
		// a message for the exception text.
		String[] errorMessages = new String[] { "" };
		if (provisionAction != ProvisionAction.UNINSTALL &&  orderer.graphHasDeepCycles(iuDependencyGraph,errorMessages)) {
            throw new Exception("There is a cyclic dependency in the selected fixes for installation. "
        			+ errorMessages[0] + " Please, contact the global support for help.");
		}
		logger.info("IU dependency graph sorted iuDependencyGraph :" + iuDependencyGraph);
		// An ordered list of selected IU's based on dependencies.
		Collection<IInstallableUnit> orderedIUs = orderer.sortIus(
				iuDependencyGraph, context.getAppContext().getProvisionAction());
		printIUs("IU dependency graph sorted, before applying fix-precedes attribute:", orderedIUs);
		orderedIUs = orderer.handlePrecedence(orderedIUs, context);
		printIUs("IU dependency graph sorted, after applying fix-precedes attribute:", orderedIUs);
		// The property is set only for a forced uninstall, and it is set back to false once all
		// phases have run.
		if (provisionAction == ProvisionAction.UNINSTALL && context.isForceOSGiUninstall()) {
			System.setProperty("forceOsgiUninstall", "true");
			logger.info("Setting forceOsgiUninstall system property to true.");
		}
		for (int i = 0; i < phases.length; i++) {
			logger.info("Executing phase " + phases[i].getPhaseId());
			phases[i].execute(orderedIUs, context, monitor);
		}
		System.setProperty("forceOsgiUninstall", "false"); 
		logger.info("Setting forceOsgiUninstall system property to false.");
		logger.debug("<-execute");
	}

	/**
	 * Builds a count header followed by one id_version line per IU, for example "2 IUs:" then
	 * lines like "a_1.0.0", logs it at info level under the header, and returns the text.
	 */
	private String printIUs(String header, Collection<IInstallableUnit> ius) {
		StringBuilder result = new StringBuilder(ius.size() + " IUs:\n");
		for (IInstallableUnit iu : ius)
			result.append(iu.getId()).append('_').append(iu.getVersion()).append('\n');
		logger.info(header + "\n" + result.toString());
		return result.toString();
	}
}
