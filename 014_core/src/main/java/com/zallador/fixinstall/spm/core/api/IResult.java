package com.zallador.fixinstall.spm.core.api;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * This the result object which contains article metadata and its status. 
 * This result object is returned whenever grouping (Merge/Combine) or slicing or mirroring 
 * of two repositories happens. This object will have all canonical informations
 * about each article in a concerned repository. 
 * <p>This interface can be implemented by a client.</p> 
 */
public interface IResult {

	/**
	 * A status representing the status of the given role. 
	 * @return a status with severity one of 
	 * {@link IStatus.OK}, {@link IStatus.INFO}, or {@link IStatus.ERROR}. 
	 * Error status represents an unrecoverable problem installing the given roles. 
	 * INFO status represents a role has conflict when installed in the host machine.  
	 * Inorder to install this artifact user must choose any of the possible operations 
	 * like Remove, baseline, third priority, Add, none. These choices must be made 
	 * programatically 
	 * The OK status will be provided for a role that can be automatically installed 
	 * in the host with no conflicts or our of the built SLA rules.
	 */
	IStatus getStatus(IInstallableUnit artifact);

	/**
	 * return a Map that contains all the IUs and their status for which a status has been set. 
	 * 
	 * @return Map of IUs
	 */
	Map<IInstallableUnit, IStatus> getStatusForIUs();
	
	/**
	 * return a Map including IUs and their status adapted from current filters 
	 * slice operation using an IMatchQuery or merge operation using an IQueryable.
	 * 
	 * @return map of IUs
	 */
	Map<IInstallableUnit, IStatus> getStatusForPassedIUs();
	
	/**
	 * return a filtered Map of IUs and StasuFor the failed IUs that could not succeed  
	 *  to generate metadata or could not be imported. (due to conflict)
	 * @return map of IUs
	 */
	Map<IInstallableUnit, IStatus> getStatusForFailedIUs();

	/**
	 * return IU that are considered
	 */
	Collection<IInstallableUnit> getAllIUs();
	
	/**
	 * return passed IUs
	 */
	Collection<IInstallableUnit> getPassedIUs();
	
	/**
	 * return failed IUs
	 */
	Collection<IInstallableUnit> getFailedIUs();

}
