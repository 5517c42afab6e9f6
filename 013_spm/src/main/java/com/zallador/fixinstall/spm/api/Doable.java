package com.zallador.fixinstall.spm.api;

/**
 * Provides a detailed message describing the result of an operation.
 */
public interface Doable {

    /**
     * Implementations return the text that OperationStatus.getDetailedMessage prefers over its own
     * status messages.
     */
    public String getDetailedMessage();
}
