/*
 * Declares the fix operations clients drive: listing and filtering fixes from a repository
 * described by an OperationDto, converting p2 installable units into fix unit views, installing or
 * uninstalling fixes under a progress monitor with the outcome in a BridgeResponse, and resolving
 * a set of fix identifiers for uninstall into minimal fix units.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.exception.AuthenticationException;
import com.zallador.fixinstall.exception.FixException;
import com.zallador.fixinstall.exception.RepositoryException;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public interface FixManagerService {

    Collection<IFixUnit> filterAndGetFixUnits(OperationDto listFixesDto) throws FixException, AuthenticationException, RepositoryException;
    /**
     * The two mappers differ only in result type: minimal or full fix units.
     */
    Set<IFixUnitMinimal> mapIInstallableUnitsToIFixUnitMinimal(Set<IInstallableUnit> fixes, IArtifactRepository artifactRepository);
    Set<IFixUnit> mapIInstallableUnitsToIIFixUnits(Set<IInstallableUnit> fixes, IArtifactRepository artifactRepository);
    BridgeResponse installFixes(OperationDto listFixesDto, IProgressMonitor monitor) throws Exception;
    BridgeResponse uninstall(Set<String> fixesUnits, IProgressMonitor monitor) throws Exception;
    Set<IFixUnitMinimal> resolveSelectedFixesForUninstall(Set<String> fixesUnits) throws Exception;
}
