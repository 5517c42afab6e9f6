package com.zallador.fixinstall.headless.dto;

import com.zallador.fixinstall.common.entities.IFixUnitMinimal;

import java.util.Collection;

/**
 * Data Transfer Object class for returning an error message to the client of the fix list operation
 * and for returning a list of extracted fix units from the fix repository
 */
public class ResultDto {

    /**
     * Handlers set errorMsg on failure and fixUnits on success; the other field stays null.
     */
    private String errorMsg;
    private Collection<IFixUnitMinimal> fixUnits;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Collection<IFixUnitMinimal> getFixUnits() {
        return fixUnits;
    }

    public void setFixUnits(Collection<IFixUnitMinimal> fixUnits) {
        this.fixUnits = fixUnits;
    }

}
