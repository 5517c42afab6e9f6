/*
 * Reports the outcome of resolving fix dependencies: unsatisfied, computed, duplicate and missing
 * fixes, and a map from each fix to its unsatisfied dependencies. The result can be converted to a
 * provision result.
 */
package com.zallador.fixinstall.spm.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IFixDependencyResult extends Doable {

	/**
	 * These codes are the distinct powers of two 2, 4 and 8, so each one occupies its own bit.
	 */
	public final static int ERR_MISSING_DEPENDENCIES = 4;

	public final static int ERR_DUPLICATE_DEPENDENCIES = 8;

	public final static int WARN_NON_APPLICABLE_DEPENDENCIES = 2;

	boolean hasUnsatisfedDependencies();

	Collection<IFixUnit> getUnsatisfedDependencies();

	Collection<IFixUnit> getComputedDependencies();

	Collection<IFixUnit> getDuplicateDependencies();

	Map<IFixUnit, Collection<IFixUnit>> getUnsatisifedDependenciesMap();

	Collection<IFixUnit> getMissingFixUnit();
	
	// All fixes including independent fixes and their dependencies
	List<IFixUnit> getAllFixes();

	/**
	 * Convert this result to IProvisionResult instance.
	 */
	IProvisionResult convertToProvisionResult();
}
