/*
 * Holds the mutable options for one provisioning run: behaviour flags, a target version, proxy
 * settings, platform sets and error codes to suppress. The set-valued fields are copied both when
 * set and when read, so callers cannot change the stored sets through a reference. Proxy data is
 * handed out either as stored or, for non-production EMPOWER repositories, as a reduced copy. The
 * SSL answer also depends on the global Settings flag, not only on this instance.
 */
package com.zallador.fixinstall.spm.api;

import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.Version;

public class ProvisionOptions {
	
	private boolean showAll = false;
	private boolean overInstall = false;
	private boolean installationSpecific = false;
	/**
	 * Dependency resolution is the only flag here that defaults to true; the other boolean fields
	 * start false.
	 */
	private boolean resolveDependencies = true;
	private boolean diagnoser;
	private Version version;
	private boolean proxyEnabled;
	private boolean systemProxyEnabled;
	private FixProxyData proxyData;
	private boolean isSsl;
	/**
	 * Both platform sets start empty rather than null, so the getters never return null.
	 */
	private Set<String> platforms = new HashSet<String>();
	private Set<String> launcherPlatforms = new HashSet<String>();
	private boolean uninstallPatchesAuto;
	private Set<Integer> suppressedErrorCodes = new HashSet<>();

	public Set<String> getPlatforms() {
		// return copy to avoid external changes
		return new HashSet<String>(platforms);
	}

	public void setPlatforms(Set<String> platforms) {
		// The argument is copied, so later edits to the caller's set have no effect; a null
		// argument throws NullPointerException from the HashSet constructor.
		this.platforms = new HashSet<String>(platforms);
	}

	public boolean isShowAll() {
		return showAll;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	@Deprecated
	public boolean isOverInstall() {
		return overInstall;
	}

	@Deprecated
	public void setOverInstall(boolean overInstall) {
		this.overInstall = overInstall;
	}
	
	public boolean isInstallationSpecific(){
		return installationSpecific;
	}
	
	public void setInstallationSpecific(boolean installationSpecific){
		this.installationSpecific = installationSpecific;
	}

	public boolean isResolveDependencies() {
		return resolveDependencies;
	}

	public void setResolveDependencies(boolean resolveDependencies) {
		this.resolveDependencies = resolveDependencies;
	}

	public boolean isDiagnoser() {
		return diagnoser;
	}

	public void setDiagnoser(boolean diagnoser) {
		this.diagnoser = diagnoser;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}
	
	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}
	
	public boolean isSystemProxyEnabled() {
		return systemProxyEnabled;
	}

	public void setSystemProxyEnabled(boolean systemProxyEnabled) {
		this.systemProxyEnabled = systemProxyEnabled;
	}

	public FixProxyData getProxyData() {
		return  proxyData;
	}

	/**
	 * desc is dereferenced only when proxy data is set, so a null desc is tolerated only while
	 * proxyData is null. The non-matching branch returns the stored instance itself, and changes
	 * made to it affect these options.
	 */
	public FixProxyData getProxyData(FixRepoDesc desc){
		
		if(proxyData!=null && desc.getRepoType() == FixRepoDesc.FixRepoType.EMPOWER && !desc.isProductionServer()){
			//create a new object and set only those objects which are needed
			FixProxyData proxyDataNew = new FixProxyData();
			proxyDataNew.setHost(proxyData.getHost());
			proxyDataNew.setPort(proxyData.getPort());
			// The match is case-sensitive: "HTTPS" becomes "HTTP", but "https" and "SOCKS" are
			// copied unchanged.
			proxyDataNew.setProtocol("HTTPS".equals(proxyData.getProtocol()) ? "HTTP" : proxyData.getProtocol());
			proxyDataNew.setUserId(proxyData.getUserId());
			proxyDataNew.setPassword(proxyData.getPassword());
			proxyDataNew.setNonProxyHosts(proxyData.getNonProxyHosts());
			return proxyDataNew;
		}else{
			return proxyData;
		}
	}

	public void setProxyData(FixProxyData proxyData) {
		this.proxyData = proxyData;
	}
	
	public boolean isSsl() {
		// When Settings.isSslEnabled() is true, this returns true even after setSsl(false); the
		// instance flag only matters when the global flag is off.
		return Settings.isSslEnabled() ? true : isSsl;
	}

	public void setSsl(boolean isSsl) {
		this.isSsl = isSsl;
	}
	
	public void setUninstallPatchesAuto(boolean uninstallPatches) {
		this.uninstallPatchesAuto = uninstallPatches;
	}
	
	public boolean isUninstallPatchesAuto() {
		return uninstallPatchesAuto;
	}

	public Set<String> getLauncherPlatforms() {
		// return copy to avoid external changes
		return new HashSet<String>(launcherPlatforms);
	}

	public void setLauncherPlatforms(final Set<String> launcherPlatforms) {
		this.launcherPlatforms = new HashSet<String>(Objects.requireNonNull(launcherPlatforms));
	}

	/**
	 * Codes form a set, so adding a duplicate is ignored and removing an absent code does nothing.
	 */
	public void addSuppressedErrorCode(final int code) {
		suppressedErrorCodes.add(code);
	}

	public void removeSuppressedErrorCode(final int code) {
		suppressedErrorCodes.remove(code);
	}

	public Set<Integer> getSuppressedErrorCodes() {
		return new HashSet<>(suppressedErrorCodes);
	}
}
