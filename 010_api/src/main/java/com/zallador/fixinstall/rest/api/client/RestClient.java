/*
 * Declares the client side of the fix operations, with no implementation here. Repository
 * creation, fix install and fix uninstall each take an OperationDto and return an int. The resolve
 * and available-fix queries also take an OperationDto, return IFixUnit collections and may throw
 * FixException. Job progress is looked up by an int id.
 */
package com.zallador.fixinstall.rest.api.client;

import com.zallador.fixinstall.rest.api.dto.JobProgressDto;
import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Collection;

public interface RestClient {
    public int createRepository(OperationDto dto);

    public int installFixes(OperationDto dto);

    public int uninstallFixes(OperationDto dto);

    public Collection<IFixUnit> resolveDependenciesOfSelectedFixes(OperationDto dto) throws FixException;

    public Collection<IFixUnit> resolveSelectedFixes(OperationDto dto) throws FixException;

    public Collection<IFixUnit> getAvailableFixes(OperationDto dto) throws FixException;

    /**
     * Unlike the three queries above, takes no OperationDto and declares no FixException.
     */
    public Collection<IFixUnit> getAllInstalledFixes();

    public JobProgressDto getJobProgress(int progressId);

    public boolean isUpdateManagerHeadlessAlreadyStarted();
}
