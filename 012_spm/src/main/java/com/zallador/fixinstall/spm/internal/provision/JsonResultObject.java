/*
 * Holds one result record whose fields are all kept as strings, as they come from JSON. The typed
 * getters and setters convert the read flag and the exit code to and from those strings.
 */
package com.zallador.fixinstall.spm.internal.provision;

public class JsonResultObject {

    /** Boolean as string as JSON data are in string format. */
    private String isRead;

    /** Integer as string as JSON data are in string format. */
    private String exitCode;
    private String detailedMessage;
    private String exception;
    private String date;

    public JsonResultObject() {

    }

    public JsonResultObject(final String isRead, final String exitCode, final String detailedMessage,
                            final String exception, final String date) {
        this.isRead = isRead;
        this.exitCode = exitCode;
        this.detailedMessage = detailedMessage;
        this.exception = exception;
        this.date = date;
    }

    /**
     * A null value, or anything other than a case-insensitive "true", reads as false.
     */
    public boolean getIsRead() {
        return Boolean.valueOf(this.isRead);
    }

    public void setIsRead(final boolean isRead) {
        this.isRead = String.valueOf(isRead);
    }

    /**
     * Parses on every call, so a null or non-numeric stored code throws NumberFormatException.
     */
    public int getExitCode() {
        return Integer.parseInt(this.exitCode);
    }

    public void setExitCode(final int exitCode) {
        this.exitCode = String.valueOf(exitCode);
    }

    public String getDetailedMessage() {
        return this.detailedMessage;
    }

    public void setDetailedMessage(final String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    /**
     * A null exception text is reported as an empty string.
     */
    public String getException() {
        return this.exception != null ? this.exception : "";
    }

    public void setException(final String exception) {
        this.exception = exception;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(final String date) {
        this.date = date;
    }

}
