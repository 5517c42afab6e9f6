/*
 * Stores the timestamps of reverted sessions in a profile property as longs joined by semicolons,
 * and builds FixTree views of fixes. loadRevertedSessions reads the property that
 * publishRevertedSessions writes through a property-only p2 plan, so both must agree on the key
 * and the separator. createTreeForProductPanels merges a session difference's install and
 * uninstall fixes and passes them to addFixesToTree, which places each unit under the group node
 * named by its display group path.
 */
package com.zallador.fixinstall.core.revert;

import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/*
 * Utilities to load & store the reverted sessions and
 * build fix trees
 */
public class RevertUtils implements IUsPropertiesConstants{

    private static final String LAST_UPDATED_TIME = "lastUpdatedTime";

    public static final String REVETED_SESSIONS = "revetedSessions";

    private RevertUtils() {
    }

    /**
     * A missing or empty property gives an empty list, and "100;200" gives [100, 200]. A token
     * that is not a number makes parseLong throw NumberFormatException.
     */
    public static Collection<Long> loadRevertedSessions(IProfile current) {
	String revetedSessions = current.getProperty(REVETED_SESSIONS);
	List<Long> revertedSessionTimestamps = new ArrayList<>();

	if (revetedSessions != null && !revetedSessions.isEmpty()) {
	    Arrays.stream(revetedSessions.split(";")).mapToLong(Long::parseLong)
		    .forEach(revertedSessionTimestamps::add);
	}

	return revertedSessionTimestamps;
    }

    /**
     * Function to update the p2 profile with the list of reverted sessions
     */
    public static IStatus publishRevertedSessions(Collection<Long> timestamps, IProfile profile, IEngine engine,
	    ProvisioningContext context, IFixLogger logger) {
	logger.info("Send the p2 plan to p2 engine for updating profile with reveted sessions");

	// Only the property phase runs, so the plan changes profile properties without installing or
	// removing any unit.
	IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY });

	IProvisioningPlan plan = engine.createPlan(profile, context);
	// Joined with ";" to match the split in loadRevertedSessions. An empty collection writes an
	// empty string, which is loaded back as an empty list.
	plan.setProfileProperty(REVETED_SESSIONS,
		timestamps.stream().map(String::valueOf).collect(Collectors.joining(";")));
	// Milliseconds since the epoch at the moment the plan is built.
	plan.setProfileProperty(LAST_UPDATED_TIME, String.valueOf(System.currentTimeMillis()));

	IStatus status = engine.perform(plan, phaseSet, new NullProgressMonitor());

	logger.error(RevertUtils.class, status);

	return status;
    }

    /**
     * Function used to Add Fixes to Tree
     */
    public static IStatus addFixesToTree(FixTree tree, Collection<IInstallableUnit> ius,
	    Function<IInstallableUnit, FixEntryNode> applyLabels, IFixLogger logger) {
	logger.debug("->constructTree");
	for (IInstallableUnit unit : ius) {
	    // Units without a display group are filed under the "UnAssociated" group.
	    String groupString = unit.getProperty("com.zallador.wm.fix.displayGroupName");

	    if (groupString == null) {
		groupString = "UnAssociated";
	    }
	    String[] groupsArray = CoreUtil.getTokens(groupString, '.', '\\');
	    // The cast assumes that getGroupNode returns a FixGroupNode for the token path.
	    FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);
	    parent.setSelectable(true);
	    parent.setSelectMode(SelectMode.NOT_SELECTED);
	    tree.getRootNode().setSelectMode(SelectMode.NOT_SELECTED);

	    FixEntryNode entryNode = applyLabels.apply(unit);

	    entryNode.setSelectable(true);
	    parent.setSelectMode(SelectMode.NOT_SELECTED);
	    parent.addChild(entryNode);
	}
	logger.debug("<-constructTree");
	return Status.OK_STATUS;
    }

    /**
     * Create tree of the fixes to install and uninstall for product panels
     */
    public static FixTree createTreeForProductPanels(SessionDifference box, IFixLogger logger) {

	// Using a set means a unit present in both lists appears only once in the tree.
	Set<IInstallableUnit> ius = new HashSet<>();
	ius.addAll(box.getFixesForInstall());
	ius.addAll(box.getFixesForUnInstall());

	FixTree tree = new FixTree(new FixGroupNode("root"));

	// Every entry starts out AVAILABLE and RESOLVED, whichever list it came from.
	addFixesToTree(tree, ius, unit -> {
	    FixEntryNode node = new FixEntryNode(unit, FixUnitState.AVAILABLE);
	    node.setResolveStatus(ResolveStatus.RESOLVED);
	    return node;
	}, logger);

	// Called once, after all the entries have been added.
	tree.refreshIndex();

	return tree;
    }

}
