/*
 * Orders a selection of fix installable units for provisioning. getIuDependencyGraph wraps each
 * unit in a FixSortWrapper keyed by id and version. It links each wrapper to the selected fixes it
 * requires, found through the provisioning plan, and to the fixes that require it, then drops
 * mutual two-way links through removeCycles. graphHasDeepCycles checks the remaining graph by
 * depth-first search, and sortIus turns a graph without cycles into an install or uninstall order.
 * handlePrecedence is a separate pass that moves units flagged to precede all others to one end of
 * a list.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class FixDependencyOrderer {
	
	private IFixLogger logger;
	
	/**
	 * Graph node wrapping one installable unit; two wrappers are equal when their units share id
	 * and version, and the contains checks in its own lists and in the search lists rely on that.
	 */
	public static class FixSortWrapper {
		
		private final IInstallableUnit fix;
		/**
		 * Fixes that require this one; filled by the reverse pass of getIuDependencyGraph, so it
		 * mirrors the dependencyFixes of the other nodes.
		 */
		private final List<FixSortWrapper> dependentFixes;
		/**
		 * Fixes this one requires; the depth-first search in isCyclic walks these edges.
		 */
		private final List<FixSortWrapper> dependencyFixes;
		private boolean isEngFix;
		
		public FixSortWrapper(IInstallableUnit fix) {
			this.fix = fix;
			dependentFixes = new ArrayList<FixSortWrapper>();
			dependencyFixes = new ArrayList<FixSortWrapper>();
			String fixID = fix.getId();
			// A fix whose trimmed id starts with a digit, for example "42foo", is an engineering
			// fix, which sortIus keeps in a separate list.
			if(fixID != null && Character.isDigit(fixID.trim().charAt(0))) {
				isEngFix = true;
			}
		}
		
		public IInstallableUnit getFix() {
			return fix;
		}
		
		public List<FixSortWrapper> getDependentFixes() {
			return dependentFixes;
		}
		
		public List<FixSortWrapper> getDependencyFixes() {
			return dependencyFixes;
		}
		
		/**
		 * Adding the same fix twice is ignored, so repeated passes never create duplicate edges.
		 */
		public void addDependentFix(FixSortWrapper fix) {
			if (!dependentFixes.contains(fix)) {
				dependentFixes.add(fix);
			}
		}
		
		/**
		 * A null argument is skipped here, so getIuDependencyGraph can pass map lookups for
		 * required units that are not part of the selection.
		 */
		public void addDepedencyFix(FixSortWrapper fix) {
			if (fix != null && !dependencyFixes.contains(fix)) {
				dependencyFixes.add(fix);
			}
		}
		
		public boolean isEngFix() {
			return isEngFix;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (other == this) {
				return true;
			}
			if (!(other instanceof FixSortWrapper)) {
				return false;
			}
			FixSortWrapper otherFSW = (FixSortWrapper) other;
			// Identity is id plus version only, matching the id_version key built in getIuMap.
			return this.fix.getId().equals(otherFSW.getFix().getId()) 
					&& this.fix.getVersion().equals(otherFSW.getFix().getVersion());
		}
		
		@Override
		public int hashCode() {
			int result = 0;
			result = fix.getId().hashCode();
			// Combines the same two parts that equals compares, so equal wrappers hash alike in
			// hash-based collections.
			result = 31 * result + fix.getVersion().hashCode();
			return result;
		}
		
		@Override
		public String toString() {
			return fix.getId() + " " + fix.getVersion();
		}
	}

	public FixDependencyOrderer(IFixLogger logger){
		this.logger = logger;
	}
	

	/**
	 * This is a recursive implementation of DFS 
	 * algorithm for cycle detection in graphs. 
	 */
	public boolean graphHasDeepCycles(Collection<FixSortWrapper> iuDependencyGraph, String[] arrstrErrMess) {
		
		// An empty graph has nothing to search, so no cycle is reported and the message array is
		// left untouched.
		if (iuDependencyGraph.isEmpty()) {
			return false;
		}

		// visited holds every node already explored; recStack holds the nodes on the current
		// search path and is shared with isCyclic across all start nodes.
		List<FixSortWrapper> recStack = new ArrayList<FixSortWrapper>();
		List<FixSortWrapper> visited = new ArrayList<FixSortWrapper>();
		boolean noEntryNodes = true;
		for (FixSortWrapper node : iuDependencyGraph) {
			// Entry nodes are those with no dependents; the search walks from them along
			// dependencyFixes.
			if (node.getDependentFixes().isEmpty()) {
				noEntryNodes = false;
				
				// Start the search from each fix that no other fix depends on
                if (isCyclic(node, visited, recStack)) {
                	// The caller reads the message from the first slot, so the array needs at
                	// least one element.
                	arrstrErrMess[0] = "Selected "+node.getFix().getId()+" caused a cyclic dependency!";
                	logger.error(arrstrErrMess[0]);
                    return true; 
                } 
				
			}
		}
		// If every node has a dependent, walking dependents backwards in a finite graph must
		// repeat a node, so a cycle exists without any search; this path logs a generic message
		// and leaves arrstrErrMess unset.
		if(noEntryNodes) {
			logger.error("There is a cyclic dependency in fixes, selected for installation.");
			return true;
		}
		// Fixes that no entry fix reaches are searched as well
		for (FixSortWrapper node : iuDependencyGraph) {
			// Skipping visited nodes explores each node once, and this pass catches cycles no
			// entry node reaches, for example three fixes requiring each other in a ring while
			// another fix stands alone.
			if (!visited.contains(node) && isCyclic(node, visited, recStack)) {
				arrstrErrMess[0] = "Selected "+node.getFix().getId()+" caused a cyclic dependency!";
				logger.error(arrstrErrMess[0]);
				return true;
			}
		}
		return false;
	}
	
	//recursive function
	public boolean isCyclic(FixSortWrapper node, List<FixSortWrapper> visited, List<FixSortWrapper> recStack) {
		if (!visited.contains(node)) {
            // Mark the current node as visited and part of recursion stack 
            visited.add(node); 
            recStack.add(node); 
		}
		
		for (FixSortWrapper neighbour : node.getDependencyFixes()) {
			
			// A dependency already finished is visited but no longer on recStack, so it falls
			// through both branches and is not searched again.
			if (!visited.contains(neighbour) && isCyclic(neighbour, visited, recStack)) {
				return true;
			}
			else if (recStack.contains(neighbour)) {
				logger.error("Fixes to be installed:");
				// The current path is logged as ids joined by arrows: for recStack A, B, C with C
				// requiring A it prints A -> B -> C, the substring dropping the trailing
				// four-character separator, and the next line names A and C as the closing edge.
				StringBuilder chain = new StringBuilder();
				for (FixSortWrapper fix : recStack) {
					chain.append(fix.getFix().getId()).append(" -> ");
				}
				logger.error(chain.substring(0, chain.length() - 4));
				logger.error("Including " + neighbour.getFix().getId() + " after " + node.getFix().getId() + " will cause a cyclic dependency!");
				// On a cycle the method returns without popping, so recStack still holds the path;
				// graphHasDeepCycles stops at the first true.
				return true;
			}
		}
		
		// Popping on the way back keeps recStack equal to the current path, so a node reached
		// again on a separate branch is not taken for a cycle.
		recStack.remove(node);
		return false;
	}

	/**
	 * Builds the provisioning order by a breadth-first pass that starts at fixes requiring nothing
	 * and moves on to the fixes that require them. Each dequeued fix is appended to its list, or
	 * moved to the end if it is already there, so it lands after the fixes it requires that were
	 * reached before it. Each dequeue enqueues all its dependents again, so the loop ends only on
	 * a graph without cycles. Worked: with non-engineering B requiring A, A is listed first and B,
	 * having no dependents, goes to insignifs, giving A, B to install and B, A to uninstall.
	 */
	public Collection<IInstallableUnit> sortIus(Collection<FixSortWrapper> dependencyGraph, ProvisionAction action) {
		// First get all the vertices (IUs) with no incoming edges
		Queue<FixSortWrapper> queue = new LinkedList<FixSortWrapper>();
		for (FixSortWrapper fix : dependencyGraph) {
			if (fix.getDependencyFixes().isEmpty()) {
				queue.add(fix);
			}
		}

		// L <- Empty list that will contain the sorted elements
		List<IInstallableUnit> engFixes = new LinkedList<IInstallableUnit>();
		// Non-engineering fixes that some other fix requires, kept in dependency order.
		List<IInstallableUnit> fixes = new LinkedList<IInstallableUnit>();
		// Non-engineering fixes that nothing else requires; as a set they have no order among
		// themselves.
		Collection<IInstallableUnit> insignifs = new HashSet<IInstallableUnit>();
		// while S is non-empty
		while (!queue.isEmpty()) {
			// remove a node n from S
			FixSortWrapper fix = queue.poll();

			// L <- n
			if (fix.isEngFix()) {
				// an engineering fix reached again is moved to the end of its list
				engFixes.remove(fix.getFix());
				engFixes.add(fix.getFix());
				for (FixSortWrapper dependency : fix.getDependentFixes()) {
					// The contains check keeps a fix from sitting in the queue twice at once; it
					// can still be enqueued again later from another path.
					if (!queue.contains(dependency)) {
						queue.add(dependency);
					}
				}
			}
			else if (fix.getDependentFixes().isEmpty()) {
				// A fix reached from several of its dependencies lands here each time, and the set
				// keeps one copy.
				insignifs.add(fix.getFix());
			}
			else {
				// a fix reached again is moved to the end of the sorted list
				if(fixes.contains(fix.getFix())) {
					fixes.remove(fix.getFix());
				}
				fixes.add(fix.getFix());
				// for each node m with an edge e from n to m do
				for (FixSortWrapper dependency : fix.getDependentFixes()) {
					if (!queue.contains(dependency)) {
						// insert m into S
						queue.add(dependency);
					}
				}
			}

		}
		// Appending insignifs after the ordered fixes keeps them after everything they require,
		// and after the reverse below they come first on uninstall.
		fixes.addAll(insignifs);
		List<IInstallableUnit> result = new LinkedList<IInstallableUnit>();
		// Uninstall removes engineering fixes first, then the reversed ordinary list, so each fix
		// goes before the fixes it requires; other actions put ordinary fixes first and
		// engineering fixes last.
		if (action == ProvisionAction.UNINSTALL) {
			result.addAll(engFixes);
			Collections.reverse(fixes);
			result.addAll(fixes);
		}
		else {
			result.addAll(fixes);
			result.addAll(engFixes);
		}
		return result;
	}
	
	/**
	 * Breaks only two-node cycles: when two fixes require each other, all four edge entries
	 * between them are removed in place, so neither requires nor is required by the other. Longer
	 * rings stay in the graph, and the same collection is returned.
	 */
	public Collection<FixSortWrapper> removeCycles(Collection<FixSortWrapper> graph)
	{
		//Approach: If two nodes depend on each other, then remove that dependency.
		
		for (FixSortWrapper fix : graph) {
			for (FixSortWrapper anotherFix : graph) {
				if (fix.equals(anotherFix)) {
					continue;
				}
				if (fix.getDependencyFixes().contains(anotherFix) && anotherFix.getDependencyFixes().contains(fix)) {
					fix.getDependencyFixes().remove(anotherFix);
					fix.getDependentFixes().remove(anotherFix);
					anotherFix.getDependentFixes().remove(fix);
					anotherFix.getDependencyFixes().remove(fix);
				}
			}
		}
		
		return graph;
	}

	/**
	 * Builds the dependency graph of the given IUs; a topological order of its
	 * nodes defines the order of installations.
	 */
	public Collection<FixSortWrapper> getIuDependencyGraph(Collection<IInstallableUnit> ius, IProvisioningPlan plan, SAGProvContext context) {

		// Keys are id and version joined by an underscore, so there is one node per distinct id
		// and version.
		Map<String, FixSortWrapper> iuMap = getIuMap(ius);

		for (IInstallableUnit iu : ius) {
			Collection<IRequirement> lstRequirements = iu.getRequirements();

			// The p2 query selects units that satisfy any of this unit's requirements and keeps
			// the latest version of each id.
			String strQ = "select(iu | $0.exists(rc | iu ~= rc)).latest()";
			IQuery<IInstallableUnit> q = QueryUtil.createQuery(strQ, new Object[] { lstRequirements });
			// Candidates come from the plan's removals when uninstalling and from its additions
			// otherwise, so only units changed by the same plan can become dependencies.
			IQueryResult<IInstallableUnit> qres = (context.getProvisionAction() == ProvisionAction.UNINSTALL) ? plan.getRemovals().query(q, null)
					: plan.getAdditions().query(q, null);

			Set<IInstallableUnit> setReqs = qres.toSet();
			for (IInstallableUnit iuDep : setReqs) {

				Map<String, String> prop = iuDep.getProperties();
				String strFixProp = prop.get("com.zallador.wm.type.fix");
				String strEMFixProp = prop.get("com.zallador.wm.type.emfix");
				// Only required units whose fix or emfix type property is "true", ignoring case,
				// become edges; other dependencies are skipped.
				if ("true".equalsIgnoreCase(strFixProp) || "true".equalsIgnoreCase(strEMFixProp)) {
					//This must exist
					FixSortWrapper fixSortWrapper = iuMap.get(iu.getId() + "_" + iu.getVersion());
					//This may not exist, the map holds only the fixes selected in this session.
					FixSortWrapper dependency = iuMap.get(iuDep.getId() + "_" + iuDep.getVersion());
					//A null dependency is ignored
					fixSortWrapper.addDepedencyFix(dependency);
				}
			}
		}

		// This second pass mirrors each requires-edge as a dependent edge on the required node,
		// after all forward edges are known.
		for (FixSortWrapper fix : iuMap.values()) {
			for (FixSortWrapper dependency : fix.getDependencyFixes()) {
				dependency.addDependentFix(fix);
			}
		}
	
		 
		 return removeCycles(iuMap.values()); 

	}

	/**
	 * Wraps each unit once; a later unit with the same id and version replaces the earlier
	 * wrapper.
	 */
	private Map<String, FixSortWrapper> getIuMap(Collection<IInstallableUnit> ius) {
		Map<String, FixSortWrapper> iuMap = new HashMap<String, FixSortWrapper>();
		for (IInstallableUnit iu : ius) {
			iuMap.put(iu.getId() + "_" + iu.getVersion(), new FixSortWrapper(iu));
		}
		return iuMap;
	}
	
	/**
	 * Moves every unit whose precedesAll property is "true", in any case, to the front when
	 * installing and to the back for other actions, keeping the rest in their given order. Flagged
	 * units are handled in input order, so on install each addFirst puts the later one in front:
	 * flagged X then Y give Y, X, ...; on other actions they end as ..., X, Y.
	 */
	public Collection<IInstallableUnit> handlePrecedence(Collection<IInstallableUnit> ius, SAGProvContext context)
	{
		LinkedList<IInstallableUnit> orderedIUs = new LinkedList<IInstallableUnit>(ius) ;
		
		for(IInstallableUnit iu :ius)
		{
			String precedesFlag = iu.getProperty("com.zallador.wm.fix.precedesAll");
			if(precedesFlag != null && (precedesFlag.equalsIgnoreCase("true")))
			{
				// Removing first keeps the unit from appearing twice in the result.
				orderedIUs.remove(iu);
				if(context.getProvisionAction() == ProvisionAction.INSTALL)
				{			
					orderedIUs.addFirst(iu);
				}
				else
				{
					orderedIUs.addLast(iu);
				}
			}
		}
		
		return orderedIUs;
	}


}
