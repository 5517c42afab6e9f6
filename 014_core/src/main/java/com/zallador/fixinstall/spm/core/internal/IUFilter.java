package com.zallador.fixinstall.spm.core.internal;

import com.zallador.fixinstall.spm.api.OperationStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * This class generates the set of an {@link IInstallableUnit}'s, and those 
 * transitively resolved via its {@link IRequirement}'s, including 
 * their possible filter expressions against a target environment (if any).
 */
public class IUFilter
{
	/**
	 * The class name, used as plugin id of the reported statuses
	 */
	private static final String SYMBOLIC_NAME = IUFilter.class.getName();

	/**
	 * The set of all {@link IInstallableUnit}'s added as dependencies
	 */
	private Set< IInstallableUnit > dependencies = new HashSet<IInstallableUnit>();
	
	/**
	 * A queue of IUs that should be checked for dependencies within the possible
	 * artifacts
	 */
	private LinkedList<IInstallableUnit> toProcess;
	/**
	 * the possible dependencies available to resolve our requirements
	 */
	private final IQueryable< IInstallableUnit > possibilites;
	/**
	 * A Map to record requirements previously seen the name as the key and a version
	 * as the value, we take the first (the highest) version always, so we do not 
	 * need to process twice.
	 */
	private final Map< String, Map< Version, IInstallableUnit > > visitedRequirements = 
			new HashMap< String, Map< Version, IInstallableUnit > >();
	
	/**
	 * The result of the operation.
	 */
	private final MultiStatus result = new MultiStatus(SYMBOLIC_NAME, 0, "Collecting IU requirements.", null);
	
	/**
	 * the target environment to evaluate against
	 */
	private IInstallableUnit context;

	/**
	 * Creates a new processor for the given set of IU's that may match a set of 
	 * &amp; requirements
	 * 
	 * @param sourceMetadata
	 *            a set of all {@link IInstallableUnit}'s available to base our requirement matches on
	 * @param environment
	 *            a map of any possible properties (e.g. environment), or an empty 
	 *            map, or <code>null</code> if there is no environment to evaluate
	 *            against
	 *            
	 * 
	 * @see IInstallableUnit
	 *          
	 * @note the caller of this constructor must pass a good and healthy 
	 * 		unit list (valid with valid IDs, ranges and values).
	 */
	public IUFilter(IQueryable<IInstallableUnit> sourceMetadata, Map<String, String> environment)
	{
		possibilites = sourceMetadata;
		/*
		 * if the caller passed a target environment
		 */
		MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
		// A context IU is built only for a non-empty environment; with null or an empty map,
		// context stays null and every filter check below passes.
		if(environment != null && ! environment.isEmpty()) {
			description.setId("org.eclipse.equinox.p2.context.iu");
			for(Map.Entry<String,String> entry : environment.entrySet()){
				description.setProperty(entry.getKey(), entry.getValue());
			}
			this.context = MetadataFactory.createInstallableUnit(description);
		}
	}

	/**
	 * Returns the set of all {@link IInstallableUnit}'s required by the artifact 
	 * and its transitive requirements
	 * 
	 * @param ius
	 *            a {@link Set} of {@link IInstallableUnit}'s for which we seek 
	 *            the transitively resolved requirement dependencies
	 * @param monitor the progress monitor (not used)
	 * @return a {@link Set} of all transitively resolved {@link IInstallableUnit}'s
	 */
	public OperationStatus<Set<IInstallableUnit>> slice(Set<IInstallableUnit> ius, IProgressMonitor monitor)
	{
		// Place all passed iu's to be processed
		dependencies.addAll(ius);
		// The queue starts from a copy of every seed IU; IUs later found through requirements are
		// appended by add(), so this loop runs breadth-first until no newly discovered unit is
		// left.
		this.toProcess = new LinkedList<IInstallableUnit>(this.dependencies);
		// For each IU in the list, process requirements
		IInstallableUnit iu;
		while(!this.toProcess.isEmpty() )
		{
			iu = this.toProcess.peekFirst();
			// An IU whose own filter rejects the target environment is dropped from the queue, but
			// it stays in dependencies, so an inapplicable seed or match is still part of the
			// returned set and only a WARNING is recorded.
			if(isApplicable(iu) )  {
				// Get next IU to process
				iu = this.toProcess.removeFirst();
				processIU(iu);
			} else {
				// the requirement is not applicable for our target, report
				result.add(new Status(IStatus.WARNING, SYMBOLIC_NAME,
						"Requirement " + iu.getId() + ':' + iu.getVersion() + " is not applicable."));
				toProcess.removeFirst();
			}
		}
		// The MultiStatus severity is the worst of its children: one missing dependency makes the
		// whole result ERROR even though the set of collected IUs is still returned.
		return new OperationStatus<Set<IInstallableUnit>>(this.result, this.dependencies);
	}


	/**
	 * Processes the requirements of passed {@link IInstallableUnit}
	 * @param iu the unit whose requirements are expanded
	 */
	private void processIU(IInstallableUnit iu)
	{
		// unresolve to issue metadata only requirements
		iu = iu.unresolved();
		// Visited units are keyed by id and then by version, so two versions of the same id are
		// both expanded, while the same id and version is expanded at most once.
		Map< Version, IInstallableUnit > iuMap = this.visitedRequirements.get(iu.getId());
		if(iuMap == null) {
			iuMap = new HashMap< Version, IInstallableUnit >();
			this.visitedRequirements.put(iu.getId(), iuMap);
		}
		iuMap.put(iu.getVersion(), iu);
		// The requirements are copied into a new list so the loop does not iterate the unit's own
		// collection.
		Collection<IRequirement> reqs = new ArrayList<IRequirement>(iu.getRequirements());
		if (reqs.isEmpty())
		{
			return;
		}
		for (final IRequirement req : reqs)
		{
			if(isApplicable(req))  {
				expandRequirement(iu, req);
			} else {
				// the requirement is not applicable for our target, report
				result.add(new Status(IStatus.WARNING, SYMBOLIC_NAME,
						"Requirement " + iu.getId() + ':' + iu.getVersion() + " is not applicable."));
			}
		}
	}


	/**
	 * Checks whether the passed {@link IRequirement} is applicable for 
	 * the given target. 
	 * If context (target environment) is not provided: no environment
	 * compatibility check, so we include all valid requirements. 
	 * If context exists and filter does not exist, the includes for given IU.
	 * If filter exists check with the filter. 
	 * 
	 * @param req
	 * @return true if applicable else false
	 */
	private boolean isApplicable(IRequirement req) {
		// Without a context nothing can be evaluated, so every requirement counts as applicable;
		// with a context, a requirement without a filter is always applicable.
		if(context != null) {
			IMatchExpression<IInstallableUnit> filter = req.getFilter();
			return (filter == null || filter.isMatch(this.context));
		}else
			return true;
	}
	
	/**
	 * Checks whether the passed {@link IInstallableUnit} is applicable 
	 * based on its filters agains the given target. 
	 * If context (target environment) is not provided: no environment
	 * compatibility check, so we include all valid requirements. 
	 * If context exists and filter does not exist, the includes for given IU.
	 * If filter exists check with the filter. 
	 * 
	 * @param iu
	 * @return true if applicable else false
	 */
	private boolean isApplicable(IInstallableUnit iu) {
		if(context != null) {
			IMatchExpression<IInstallableUnit> filter = iu.getFilter();
			return (filter == null || filter.isMatch(this.context));
		}else
			return true;
	}


	/**
	 * expand a {@link IRequirement} into multiple IU's if a filter is used.
	 * 
	 * @param iu
	 * @param req
	 */
	public void expandRequirement( IInstallableUnit iu, IRequirement req )
	{
		/*
		 * Embrace p2 beauty, try to find if a direct match is available 
		 * among our possibilities, we take the latest (i.e the highest version).
		 */
		final IQuery< IInstallableUnit > matches = QueryUtil.createMatchQuery( req.getMatches() );
		// Only the highest version of each id that satisfies the requirement is kept, so a range
		// matching versions 1.0 and 2.0 of one id adds only 2.0.
		final IQuery< IInstallableUnit > latestMatchQuery = QueryUtil.createLatestQuery( matches );

		final IQueryResult< IInstallableUnit > queryResult = possibilites.query(latestMatchQuery,
				new NullProgressMonitor());

		boolean found = false;
		final Iterator< IInstallableUnit > iterator = queryResult.iterator();
		while (iterator.hasNext()) {
			final IInstallableUnit match = iterator.next();
			// Any match, even one skipped below as already visited, counts as found, so a
			// requirement satisfied by a processed unit raises no missing dependency error.
			found = true;

			final Map< Version, IInstallableUnit > iuVersion = this.visitedRequirements.get( match.getId() );
			// A match already expanded through processIU is not queued again, which keeps cyclic
			// requirements from looping forever.
			if (iuVersion != null && iuVersion.containsKey(match.getVersion())) {
				// if the requirement has been previously seen and processed
				continue;
			}
			add(match);
		}
		if (!found) {
			// The status uses the requiring IU's id as its plugin id, so the error points at the
			// unit whose requirement could not be met.
			result.add(new Status(IStatus.ERROR, iu.getId(), "Missing dependency " + req
					+ '.'));
		}
	}
	/**
	 * Adds a matched unit as dependency and queues it for processing.
	 * 
	 * @param match
	 */
	private void add(IInstallableUnit match) {
		/*
		 * avoid adding a duplicate
		 */
		if(this.dependencies.add( match )) {
			// The match is queued only when it is new to dependencies, so a unit reached from
			// several requirements is processed once.
			this.toProcess.addLast(match);
		}
	}
}
