/*
 * Holds the outcome of an image-creation run as two maps from fix to Eclipse status, one for
 * passed fixes and one for failed fixes, and answers single lookups, merged views and key sets
 * over them. Each accessor builds a new map or set, so callers can change what they get back
 * without touching this object's state.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Responsible for storing the status of executed fixes
 */
public class CreateImageProvisionResult implements IProvisionResult {

	private Map<IFixUnit, IStatus> passedFixesMapping;

	private Map<IFixUnit, IStatus> failedFixesMapping;	

	/**
	 * Gives each passed fix an OK status with the message "Success" and each failed fix an ERROR
	 * status with the message "Unknown". Collectors.toMap throws IllegalStateException if one list
	 * holds the same fix twice.
	 */
	public CreateImageProvisionResult(List<IFixUnit> passedFixes, List<IFixUnit> failedFixes) {
		this.passedFixesMapping = passedFixes.stream().collect(Collectors.toMap(Function.identity(), p -> new Status(IStatus.OK, "", "Success")));;
		this.failedFixesMapping = failedFixes.stream().collect(Collectors.toMap(Function.identity(), p -> new Status(IStatus.ERROR, "", "Unknown")));;
	}
	
	/**
	 * Copies both maps, so later changes to the caller's maps do not reach this result.
	 */
	public CreateImageProvisionResult (Map<IFixUnit, IStatus> passedFixes, Map<IFixUnit, IStatus> failedFixes) {
		this.passedFixesMapping = new HashMap<IFixUnit, IStatus>(passedFixes);
		this.failedFixesMapping = new HashMap<IFixUnit, IStatus>(failedFixes);
	}

	/**
	 * @param fix
	 * @return status for a specified fix
	 */
	public IStatus getStatus(IFixUnit fix) {
		// The passed map is checked first, so a fix present in both maps reports its passed
		// status. A fix in neither map gets a new ERROR status that names it.
		IStatus val = passedFixesMapping.get(fix);
	
		if (val == null) {
			val = failedFixesMapping.getOrDefault(fix, new Status(IStatus.ERROR, "", String.format("Fix '%s' is not requested for download", fix)));
		}
		
		return val;
	}

	/**
	 * @return status for all fixes
	 */
	@Override
	public Map<IFixUnit, IStatus> getStatusForAllFixes() {
		Map<IFixUnit, IStatus> fixStatus = new HashMap<IFixUnit, IStatus>();
		fixStatus.putAll(passedFixesMapping);
		// Failed entries are put in last, so for a fix in both maps the failed status wins here,
		// the opposite of getStatus.
		fixStatus.putAll(failedFixesMapping);
		return fixStatus;
	}

	/**
	 * @return status for all passed fixes
	 */
	public Map<IFixUnit, IStatus> getStatusForPassedFixes() {
			return new HashMap<IFixUnit, IStatus>(passedFixesMapping);
	}
	
	/**
	 * @return status for all failed fixes
	 */
	public Map<IFixUnit, IStatus> getStatusForFailedFixes() {
	    return new HashMap<IFixUnit, IStatus>(failedFixesMapping);
	}

	/**
	 * @return list with all requested fixes
	 */
	public Collection<IFixUnit> getAllFixes() {
		Set<IFixUnit> allFixes = new HashSet<>();
		allFixes.addAll(passedFixesMapping.keySet());
		allFixes.addAll(failedFixesMapping.keySet());
		return allFixes;
	}

	/**
	 * @return list with all passed fixes
	 */
	public Collection<IFixUnit> getPassedFixes() {
		return new HashSet<>(passedFixesMapping.keySet());
	}

	/**
	 * @return list with all failed fixes
	 */
	@Override
	public Collection<IFixUnit> getFailedFixes() {
		return new HashSet<>(failedFixesMapping.keySet());
	}

	@Override
	public String toString() {
		return "CreateImageProvisionResult [passedFixes=" + getPassedFixes()
				+ ", failedFixes=" + getFailedFixes() + "]";
	}

}
