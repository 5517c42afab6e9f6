/*
 * Holds the settings for one provisioning run as a mutable bean. It covers target and launcher
 * platforms, a target version, proxy and SSL flags, error codes to suppress, and the application
 * action. Set-valued properties are copied on the way in and on the way out, so callers never
 * share the internal sets. The SSL answer merges a global setting with this object's own flag, and
 * two setters carry Jackson aliases so JSON input can also use alternate property names.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.osgi.framework.Version;

public class ProvisionOptions {
	private static final IFixLogger logger = LoggerFactory.getLogger(ProvisionOptions.class);
	
	private Set<String> platforms = new HashSet<>();
	boolean sslLoaded;
	protected boolean showAll;
	protected boolean overinstall;
	private boolean installationSpecific;
	private boolean resolveDependencies;
	private boolean diagnoser;
	private Version version;
	private boolean proxyEnabled;
	private boolean systemProxyEnabled;
	private FixProxyData proxyData;
	protected boolean isSslEnabled;
	
	private Set<String> launcherPlatforms = new HashSet<>();
	
	private boolean uninstallPatchesAuto;
	
	private Set<Integer> suppressedErrorCodes = new HashSet<>();
	
	protected AppAction appAction;
	protected boolean showEOM;

	/**
	 * Only resolveDependencies starts as true. All other boolean flags start false, and the object
	 * references start null, except the sets, which start empty.
	 */
	public ProvisionOptions()
	{
		showAll = false;
		overinstall = false;
		installationSpecific = false;
		resolveDependencies = true;
	}
	
	public Set<String> getPlatforms() 
	{ 
		// Returns a copy, so adding to or removing from the result leaves these options unchanged.
		return new HashSet<>(this.platforms); 
	} 
	
	public void setPlatforms(Set<String> platforms) 
	{ 
		// The argument is copied, so later changes to the caller's set are not seen here. A null
		// argument makes the HashSet constructor throw NullPointerException.
		this.platforms = new HashSet<>(platforms); 
	}
	
	public boolean isShowAll()
	{
		return showAll;
	}
	
	public void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
	}
	
	@Deprecated 
	public boolean isOverinstall()
	{
		return overinstall;
	}
	@Deprecated
	@JsonAlias("overInstall")
	public void setOverinstall(boolean overinstall)
	{
		this.overinstall = overinstall;
	}
	
	public boolean isInstallationSpecific()
	{
		return installationSpecific;
	}
	
	public void setInstallationSpecific(boolean installationSpecific)
	{
		this.installationSpecific = installationSpecific;
	}
	
	public boolean isResolveDependencies()
	{
		return resolveDependencies;
	}
	
	public void setResolveDependencies(boolean resolveDependencies)
	{
		this.resolveDependencies = resolveDependencies;
	}
	
	public boolean isDiagnoser()
	{
		return diagnoser;
	}
	
	public void setDiagnoser(boolean diagnoser)
	{
		this.diagnoser = diagnoser;
	}
	
	public Version getVersion()
	{
		return version;
	}
	
	public void setVersion(Version version)
	{
		this.version = version;
	}
	
	public boolean isProxyEnabled()
	{
		return proxyEnabled;
	}
	
	public void setProxyEnabled(boolean proxyEnabled)
	{
		this.proxyEnabled = proxyEnabled;
	}
	
	public boolean isSystemProxyEnabled()
	{
		return systemProxyEnabled;
	}
	
	public void setSystemProxyEnabled(boolean systemProxyEnabled)
	{
		this.systemProxyEnabled = systemProxyEnabled;
	}
	
	public FixProxyData getProxyData()
	{
		return proxyData;
	}
	
	public void setProxyData(FixProxyData proxyData)
	{
		this.proxyData = proxyData;
	}
	
	public boolean isSslEnabled()
	{
		// SSL counts as enabled if either the global Settings flag or this instance's flag is
		// true. Setting this flag to false therefore cannot turn SSL off once it is enabled
		// globally.
		return (Settings.isSslEnabled() || this.isSslEnabled);
	}
	
	@JsonAlias("ssl")
	public void setSslEnabled(boolean isSsl)
	{
		this.isSslEnabled = isSsl;
	}
	
	public void setUninstallPatchesAuto(boolean uninstallPatches)
	{
		this.uninstallPatchesAuto = uninstallPatches;
	}
	
	public boolean isUninstallPatchesAuto()
	{
		return uninstallPatchesAuto;
	}
	
	public Set<String> getLauncherPlatforms() {
		return new HashSet<>(this.launcherPlatforms);
	}
	
	public void setLauncherPlatforms(Set<String> launcherPlatforms) {
		// Null is rejected explicitly with NullPointerException before the copy is made.
		this.launcherPlatforms = new HashSet<>(Objects.requireNonNull(launcherPlatforms));
	}
	
	public void addSuppressedErrorCode(int code) {
		// Because the codes are kept in a set, adding the same code twice stores it only once.
		// Removing a code that was never added does nothing.
		suppressedErrorCodes.add(code);
	}
	
	public void removeSuppressedErrorCode(int code) {
		suppressedErrorCodes.remove(code);
	}
	
	public Set<Integer> getSuppressedErrorCodes() {
		// Returns a copy, so callers must use the add and remove methods to change the suppressed
		// codes.
		return new HashSet<>(suppressedErrorCodes);
	}

	public AppAction getAppAction() {
		return appAction;
	}

	public void setAppAction(AppAction appAction) {
		this.appAction = appAction;
	}

	public boolean isSslLoaded() {
		return sslLoaded;
	}

	public void setSslLoaded(boolean sslLoaded) {
		this.sslLoaded = sslLoaded;
	}
	
	public IFixLogger getLogger() {
		// The logger is static, so every instance returns the same class-wide logger.
		return logger;
	}

	public boolean isShowEOM() {
		return showEOM;
	}

	public void setShowEOM(boolean showEOM) {
		this.showEOM = showEOM;
	}
}
