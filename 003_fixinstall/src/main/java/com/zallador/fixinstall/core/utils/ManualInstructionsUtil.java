package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.StringTokenizer;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Utility class for manual instructions.
 * 
 */
public final class ManualInstructionsUtil {

	/**
	 * Names must match the upper-cased tokens of the manualPhases property, since
	 * hasManualInstructions compares by toString().
	 */
	public enum ManualPhase {
		PREINSTALL, POSTINSTALL, PREUNINSTALL, POSTUNINSTALL, NOACTION
	}

	/**
	 * Check if the given fix has manual post-install instructions.
	 * 
	 * @param iu - fix to search.
	 * @return true if the fix has post-install instructions.
	 */
	public static boolean hasPostInstallInstructions(IInstallableUnit iu) {
		return hasManualInstructions(iu, ManualPhase.POSTINSTALL);
	}

	/**
	 * Check if the given fix has manual post-uninstall instructions.
	 * 
	 * @param iu - fix to search.
	 * @return true if the fix has post-uninstall instructions.
	 */
	public static boolean hasPostUninstallInstructions(IInstallableUnit iu) {
		return hasManualInstructions(iu, ManualPhase.POSTUNINSTALL);
	}

	/**
	 * Check if the given fix has manual pre-install instructions.
	 * 
	 * @param iu - fix to search.
	 * @return true if the fix has pre-install instructions.
	 */
	public static boolean hasPreInstallInstructions(IInstallableUnit iu) {
		return hasManualInstructions(iu, ManualPhase.PREINSTALL);
	}

	/**
	 * Check if the given fix has manual pre-uninstall instructions.
	 * 
	 * @param iu - fix to search.
	 * @return true if the fix has pre-uninstall instructions.
	 */
	public static boolean hasPreUninstallInstructions(IInstallableUnit iu) {
		return hasManualInstructions(iu, ManualPhase.PREUNINSTALL);
	}

	/**
	 * Check if the given fix has manual post-provisioning (uninstall/install)
	 * instructions.
	 * 
	 * @param iu - fix to search.
	 * @param action - the action to check in terms of manual operation.
	 * @return true if the fix has post-provisioning instructions.
	 */
	public static boolean hasPostProvisioningInstructions(IInstallableUnit iu,
			ProvisionAction action) {
		// A null action throws NullPointerException in the switch; other actions report no
		// instructions.
		switch (action) {
		case INSTALL:
			return hasManualInstructions(iu, ManualPhase.POSTINSTALL);
		case UNINSTALL:
			return hasManualInstructions(iu, ManualPhase.POSTUNINSTALL);
		default:
			return false;
		}
	}

	/**
	 * Check if the given fix has manual pre-provisioning (uninstall/install)
	 * instructions.
	 * 
	 * @param iu - fix to search.
	 * @param action - the action to check in terms of manual operation.
	 * @return true if the fix has pre-provisioning instructions.
	 */
	public static boolean hasPreProvisioningInstructions(IInstallableUnit iu,
			ProvisionAction action) {
		switch (action) {
		case INSTALL:
			return hasManualInstructions(iu, ManualPhase.PREINSTALL);
		case UNINSTALL:
			return hasManualInstructions(iu, ManualPhase.PREUNINSTALL);
		default:
			return false;
		}
	}

	/**
	 * Check if the given fixtree has any manual pre-provisioning
	 * (install/uninstall) instructions.
	 * 
	 * @param fixTree
	 *            - fixes to search.
	 * @param action - the action to check in terms of manual operation.
	 * @return true if one of the fixes has pre-provisioning instructions.
	 */
	public static boolean hasPreProvisioningInstructions(IFixTree fixTree,
			ProvisionAction action) {
		for (IFixNode node : fixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode) {
				switch (action) {
				case INSTALL:
					if (hasPreInstallInstructions(((FixEntryNode) node).getIU())) {
						return true;
					}
					break;
				// No break after this case, but it falls only into the empty default, so the
				// result is unchanged.
				case UNINSTALL:
					if (hasPreUninstallInstructions(
							((FixEntryNode) node).getIU())) {
						return true;
					}
				default:
				}
			}
		}
		return false;
	}

	/**
	 * Tokens are split on commas and spaces and upper-cased with the English locale, so
	 * "postInstall, preinstall" gives POSTINSTALL and PREINSTALL. A missing property gives an
	 * empty list; an iu of null throws.
	 */
	public static Collection<String> getManualPhases(IInstallableUnit iu) {
		Collection<String> result = new ArrayList<>();
		String manualPhasesStr = iu.getProperty("com.zallador.wm.fix.manualPhases");
		StringTokenizer tokenizer;
		if (manualPhasesStr != null) {
			tokenizer = new StringTokenizer(manualPhasesStr, ", "); // delimiters
																	// comma and
																	// space
			while (tokenizer.hasMoreTokens()) {
				result.add(tokenizer.nextToken().toUpperCase(Locale.ENGLISH));
			}
		}
		return result;
	}

	/**
	 * Return the manual instruction that is that requested to be executed by
	 * the user PRE the install action is executed.
	 * PREINSTALL is returned if there is at least one fix with manual
	 * pre-install instructions and the action is install.
	 * 
	 * @param fixTree
	 *            - fixes to search.
	 * @param action
	 *            - the action to check in terms of manual operation.
	 * @return PREINSTALL or NOACTION.
	 */
	public static ManualPhase getInstallPreProvisioningInstruction(
			IFixTree fixTree, ProvisionAction action) {
		// Any action other than INSTALL short-circuits before the tree is read.
		if (!action.equals(ProvisionAction.INSTALL))
			return ManualPhase.NOACTION;
		else {
			for (IFixNode node : fixTree.getIndexedNodes()) {
				if (node instanceof FixEntryNode) {
					if (hasPreInstallInstructions(((FixEntryNode) node).getIU())) {
						return ManualPhase.PREINSTALL;
					}
				}
			}
			return ManualPhase.NOACTION;
		}
	}

	/**
	 * Collects every fix with pre-install instructions, in tree index order; the list is empty for
	 * non-install actions.
	 */
	public static Collection<IInstallableUnit> getPreInstallMessFixesList(
			IFixTree fixTree, ProvisionAction action) {
		ArrayList<IInstallableUnit> lst = new ArrayList<IInstallableUnit>();
		if (!action.equals(ProvisionAction.INSTALL))
			return lst;
		else {
			for (IFixNode node : fixTree.getIndexedNodes()) {
				if (node instanceof FixEntryNode) {
					if (hasPreInstallInstructions(((FixEntryNode) node).getIU())) {
						lst.add(((FixEntryNode) node).getIU());
					}
				}
			}
		}
		return lst;
	}

	/**
	 * Return the manual instruction that is that requested to be executed by
	 * the user PRE the uninstall action is executed.
	 * PREUNINSTALL is returned if there is at least one fix with manual
	 * pre-uninstall instructions and the action is uninstall.
	 * 
	 * @param fixTree
	 *            - fixes to search.
	 * @param action
	 *            - the action to check in terms of manual operation.
	 * @return PREUNINSTALL or NOACTION.
	 */
	public static ManualPhase getUninstallPreProvisioningInstruction(
			IFixTree fixTree, ProvisionAction action) {

		// The action check is repeated per node; for non-uninstall actions the loop still runs
		// over all nodes and returns NOACTION.
		for (IFixNode node : fixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode) {
				if (action.equals(ProvisionAction.UNINSTALL)
						&& hasPreUninstallInstructions(
								((FixEntryNode) node).getIU())) {
					return ManualPhase.PREUNINSTALL;
				}
			}
		}
		return ManualPhase.NOACTION;
	}

	public static boolean hasPostProvisioningInstructions(IFixTree fixTree,
			ProvisionAction action) {
		for (IFixNode node : fixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode) {
				switch (action) {
				case INSTALL:
					if (hasPostInstallInstructions(((FixEntryNode) node).getIU())) {
						return true;
					}
					break;
				case UNINSTALL:
					if (hasPostUninstallInstructions(
							((FixEntryNode) node).getIU())) {
						return true;
					}
				default:
				}
			}
		}
		return false;
	}

	/**
	 * Returns on the first matching fix, so the phase only reflects the action, never a mix of
	 * fixes.
	 */
	public static ManualPhase getPostProvisioningInstruction(IFixTree fixTree,
			ProvisionAction action) {
		for (IFixNode node : fixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode) {
				switch (action) {
				case INSTALL:
					if (hasPostInstallInstructions(((FixEntryNode) node).getIU())) {
						return ManualPhase.POSTINSTALL;
					}
					break;
				case UNINSTALL:
					if (hasPostUninstallInstructions(
							((FixEntryNode) node).getIU())) {
						return ManualPhase.POSTUNINSTALL;
					}
				default:
				}
			}
		}
		return ManualPhase.NOACTION;
	}

	/**
	 * Check if the given fix has manual instructions for the given phase.
	 * 
	 * @param iu
	 *            - fix to search.
	 * @param manualPhase
	 *            - the manual phase to check for instructions.
	 * @return true if has instructions.
	 */
	public static boolean hasManualInstructions(IInstallableUnit iu,
			ManualPhase manualPhase) {
		// The check is by exact name, so the phase names in the property must use the enum
		// spelling.
		Collection<String> manualPhases = getManualPhases(iu);
		return manualPhases.contains(manualPhase.toString()) ? Boolean.TRUE
				: Boolean.FALSE;
	}

	/**
	 * Logs information to the user in regards to pre-install or pre-uninstall
	 * phase.
	 * 
	 * @param appContext
	 *            - this contains the fixes and actions that were taken by the
	 *            user.
	 * @param resolvedFixTree
	 *            - the resolved fix tree that holds the actual status (after
	 *            resolve).
	 */
	public static void logFixesWithPreProvisioningInstructions(
			AppContext appContext, FixTree resolvedFixTree) {
		IFixLogger logger = appContext.getLogger();

		// The logger is fetched before the null check, so appContext must be non-null even when
		// there is no tree.
		if (resolvedFixTree == null) {
			return;
		}
		ArrayList<String> fixNames = new ArrayList<String>();
		ProvisionAction provisionAction = appContext.getProvisionAction();
		for (IFixEntryNode node : resolvedFixTree
				.getIndexedNodesWithoutGroups()) {
			// The cast assumes that every node without groups is a FixEntryNode; any other type
			// throws ClassCastException.
			FixEntryNode fixNode = (FixEntryNode) node;
			// Only resolved fixes are listed, since unresolved ones will not be provisioned.
			if (fixNode.getResolveStatus() == ResolveStatus.RESOLVED) {
				if (hasPreProvisioningInstructions(fixNode.getIU(),
						provisionAction)) {
					fixNames.add(fixNode.getDisplayName());
				}
			}
		}

		// Headers and readme hints are printed only when at least one fix qualifies; each line
		// goes to both console and log.
		if (!fixNames.isEmpty()) {
			switch (provisionAction) {
			case INSTALL:
				logger.console(Messages.Core_PreInstall_Message);
				logger.info(Messages.Core_PreInstall_Message);
				break;
			case UNINSTALL:
				logger.console(Messages.Core_PreUninstall_Message);
				logger.info(Messages.Core_PreUninstall_Message);
				break;
			default:
				break;
			}
			for (String name : fixNames) {
				logger.console(name);
				logger.info(name);
			}

			switch (provisionAction) {
			case INSTALL:
				logger.console(Messages.Core_InstallReadme_Message);
				logger.info(Messages.Core_InstallReadme_Message);
				break;
			case UNINSTALL:
				logger.console(Messages.Core_UninstallReadme_Message);
				logger.info(Messages.Core_UninstallReadme_Message);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Logs information to the user in regards to post-install or
	 * post-uninstall phase.
	 * 
	 * @param appContext
	 *            - this contains the fixes and actions that were taken by the
	 *            user.
	 * @param provisionedFixTree
	 *            - the provisioned fix tree that holds the provision results.
	 */
	public static void logFixesWithPostProvisioningInstructions(
			AppContext appContext, FixTree provisionedFixTree) {
		IFixLogger logger = appContext.getLogger();

		ArrayList<String> fixNames = new ArrayList<String>();
		ProvisionAction provisionAction = appContext.getProvisionAction();
		// Unlike the pre variant this has no null check, so a null tree throws. Group nodes are
		// skipped by the instanceof test.
		for (IFixNode node : provisionedFixTree.getIndexedNodes()) {
			if (node instanceof FixEntryNode) {
				FixEntryNode fixNode = (FixEntryNode) node;
				// Only fixes whose provisioning succeeded are listed.
				if (fixNode.getProvisionResult().isOK()) {
					if (hasPostProvisioningInstructions(fixNode.getIU(),
							provisionAction)) {
						fixNames.add(fixNode.getDisplayName());
					}
				}
			}
		}

		if (!fixNames.isEmpty()) {
			switch (provisionAction) {
			case INSTALL:
				logger.console(Messages.Core_PostInstall_Message);
				logger.info(Messages.Core_PostInstall_Message);
				break;
			case UNINSTALL:
				logger.console(Messages.Core_PostUninstall_Message);
				logger.info(Messages.Core_PostUninstall_Message);
				break;
			default:
				break;
			}
			for (String name : fixNames) {
				logger.console(name);
				logger.info(name);
			}

			switch (provisionAction) {
			case INSTALL:
				logger.console(Messages.Core_InstallReadme_Message);
				logger.info(Messages.Core_InstallReadme_Message);
				break;
			case UNINSTALL:
				logger.console(Messages.Core_UninstallReadme_Message);
				logger.info(Messages.Core_UninstallReadme_Message);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Never instantiate.
	 */
	private ManualInstructionsUtil() {
	}

}
