/*
 * Pairs an error message with a collection of IFixUnit results. Both fields start as null and are
 * stored and returned by reference, without copying.
 */
package com.zallador.fixinstall.rest.api.dto;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Collection;

public class ResultDto {
    private String errorMsg;
    private Collection<IFixUnit> fixUnits;

    public String getErrorMsg() {
        return errorMsg;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    public Collection<IFixUnit> getFixUnits() {
        return fixUnits;
    }
    public void setFixUnits(Collection<IFixUnit> fixUnits) {
        this.fixUnits = fixUnits;
    }

}
