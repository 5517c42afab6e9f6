package com.zallador.fixinstall.rest.api.dto;

/**
 * The version of a fix unit as the headless server writes it: its segments as text.
 */
public class VersionDto {
    /**
     * Segments are kept as text, so a qualifier such as 0002 keeps its leading zeros.
     */
    private String major;
    private String minor;
    private String micro;
    /**
     * Null when the server sends no qualifier.
     */
    private String qualifier;

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getMicro() {
        return micro;
    }

    public void setMicro(String micro) {
        this.micro = micro;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }
}
