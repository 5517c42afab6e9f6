package com.zallador.fixinstall.spm.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A session is created for one operation kind. Retrieve and resolve come before executeProvision.
 */
public interface IFixProvisionSession {

	OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(IProgressMonitor monitor);

	/**
	 * Restricts retrieval to the given fix ids. The overload without ids covers the whole
	 * selection.
	 */
	OperationStatus<Collection<IFixUnit>> retrieveFixesForSelection(Set<String> fixIds, IProgressMonitor monitor);

	OperationStatus<IFixDependencyResult> resolveSelectedFixes(Collection<IFixUnit> fixUnits, IProgressMonitor monitor);

	/**
	 * execute 
	 * @param monitor progress monitor
	 * @return IProvisionResult result of provisioning the selection
	 * @throws FixServiceException
	 */
	OperationStatus<IProvisionResult> executeProvision(IProgressMonitor monitor) throws FixServiceException;
	
	/**
	 * Return the readmes for the fixes
	 * 
	 * @param units collection of fixes
	 * @return fix id to readme content
	 * @throws FixServiceException
	 */
	Map<String, String> getReadmes(Collection<IFixUnit> units) throws FixServiceException;
}
