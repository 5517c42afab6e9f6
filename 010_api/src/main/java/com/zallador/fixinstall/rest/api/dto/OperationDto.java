/*
 * Carries the parameters of an operation: source and destination repository type and URL,
 * credentials, a session id, product ids, a collection of fix strings, provisioning options and a
 * latest flag. It is a mutable bean. Only the isLatest getter carries a Jackson annotation, and
 * productIds is the only collection copied on the way in and out.
 */
package com.zallador.fixinstall.rest.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.fixinstall.spm.api.ProvisionOptions;

import java.util.Collection;
import java.util.HashSet;

public class OperationDto {
    private boolean isLatest;
    private RepoType sourceRepoType;
    private RepoType destinationRepoType;
    private String username;
    private String password;
    private String sessionId;
    private String sourceRepoUrl;
    private String destinationRepoUrl;
    private Collection<String> productIds;
    private Collection<String> fixes;
    private ProvisionOptions provisionOptions;

    /**
     * Jackson would otherwise derive the name latest from this getter. Pinning isLatest gives it
     * the same name Jackson derives from setIsLatest.
     */
    @JsonProperty("isLatest")
    public boolean isLatest() {
        return isLatest;
    }

    public void setIsLatest(boolean isLatest) {
        this.isLatest = isLatest;
    }

    public RepoType getSourceRepoType() {
        return sourceRepoType;
    }

    public void setSourceRepoType(RepoType repoType) {
        this.sourceRepoType = repoType;
    }

    /**
     * Always returns a new HashSet, empty when productIds was never set, so callers can change the
     * result without affecting this object.
     */
    public Collection<String> getProductIds() {
        return new HashSet<>(productIds != null ? productIds : new HashSet<>());
    }

    /**
     * Copies into a HashSet, so duplicate ids collapse and order is lost; a null argument throws
     * NullPointerException.
     */
    public void setProductIds(Collection<String> productIds) {
        this.productIds = new HashSet<>(productIds);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSourceRepoUrl() {
        return sourceRepoUrl;
    }

    public void setSourceRepoUrl(String repoUrl) {
        this.sourceRepoUrl = repoUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ProvisionOptions getProvisionOptions() {
        return provisionOptions;
    }

    public void setProvisionOptions(ProvisionOptions provisionOptions) {
        this.provisionOptions = provisionOptions;
    }

    /**
     * Unlike productIds, fixes is stored and returned as the same reference, so changes made
     * through either side are shared and a null stays null.
     */
    public Collection<String> getFixes() {
        return fixes;
    }

    public void setFixes(Collection<String> fixes) {
        this.fixes = fixes;
    }

    public RepoType getDestinationRepoType() {
        return destinationRepoType;
    }

    public void setDestinationRepoType(RepoType destinationRepoType) {
        this.destinationRepoType = destinationRepoType;
    }

    public String getDestinationRepoUrl() {
        return destinationRepoUrl;
    }

    public void setDestinationRepoUrl(String destinationRepoUrl) {
        this.destinationRepoUrl = destinationRepoUrl;
    }

}
