package com.zallador.fixinstall.headless.dto;

/**
 * Data Transfer Object class for returning an error message to the client.
 */
public class ErrorDto {

    /**
     * Serialized as the property errorMessage, which the tests read back.
     */
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
