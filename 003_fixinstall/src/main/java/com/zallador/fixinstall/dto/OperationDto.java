/*
 * Holds the inputs of one fix operation: the source and destination repository type and URL, login
 * credentials, a session id, product ids, fix ids, provisioning options and a latest flag. It is a
 * plain mutable bean with no validation. Only the product id collection is copied, on both set and
 * get, so callers cannot change the stored set and never share one instance with each other.
 */
package com.zallador.fixinstall.dto;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.ProvisionOptions;

import java.util.Collection;
import java.util.HashSet;

public class OperationDto {

	/**
	 * Set through setIsLatest and read through isLatest.
	 */
	private boolean isLatest;
	private FixRepo.RepoType sourceRepoType;
	private String username;
	private String password;
	private String sessionId;
	private String sourceRepoUrl;
	private Collection<String> productIds;
	private Collection<String> fixes;
	private ProvisionOptions provisionOptions;
	private FixRepo.RepoType destinationRepoType;
	private String destinationRepoUrl;

	public boolean isLatest() {
		return isLatest;
	}

	public void setIsLatest(boolean isLatest) {
		this.isLatest = isLatest;
	}

	public FixRepo.RepoType getSourceRepoType() {
		return sourceRepoType;
	}

	public void setSourceRepoType(FixRepo.RepoType repoType) {
		this.sourceRepoType = repoType;
	}

	/**
	 * Builds a fresh HashSet on each call, and an empty one when no ids were ever set, so a caller
	 * may change the result without touching the stored ids.
	 */
	public Collection<String> getProductIds() {
		return new HashSet<String>(productIds != null ? productIds : new HashSet<String>());
	}

	/**
	 * The argument must not be null, since HashSet's copy constructor throws NullPointerException
	 * on null; duplicate ids collapse into one entry.
	 */
	public void setProductIds(Collection<String> productIds) {
		this.productIds = new HashSet<String>(productIds);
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
	 * Unlike product ids, the fixes collection is stored and returned as the same reference, so
	 * later changes by a caller are visible here.
	 */
	public Collection<String> getFixes() {
		return fixes;
	}

	public void setFixes(Collection<String> fixes) {
		this.fixes = fixes;
	}

	public FixRepo.RepoType getDestinationRepoType() {
		return destinationRepoType;
	}

	public void setDestinationRepoType(FixRepo.RepoType destinationRepoType) {
		this.destinationRepoType = destinationRepoType;
	}

	public String getDestinationRepoUrl() {
		return destinationRepoUrl;
	}

	public void setDestinationRepoUrl(String destinationRepoUrl) {
		this.destinationRepoUrl = destinationRepoUrl;
	}


}
