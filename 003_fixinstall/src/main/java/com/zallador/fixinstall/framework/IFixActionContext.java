/*
 * Read-only view, extending the shared context, of what one action needs: the fix package with its
 * id, version and phase, the target products, the backup and temp stores, install or uninstall
 * mode, input panels, token substitution and OSGi profile bookkeeping.
 */
package com.zallador.fixinstall.framework;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface IFixActionContext extends ISharedContext {
	public File getFixPackage();

	public String getFixId();

	public String getFixVersion();

	public String getPhaseId();

	public IFixProduct getTargetProduct();

	public Collection<IFixProduct> getTargetProducts();

	public File getBackupStore();

	public File getTempStore();

	public File getFixTempStore();

	/**
	 * Keyed by fix id, unlike the other store getters, which take no argument.
	 */
	public File getPersistentStore(String fixId);

	public boolean isInstall();

	public boolean isUnInstall();

	public Collection<IProductPanel> getInputPanels();

	public IProductPanel getInputPanel(String token);

	public String getTokenSubstitute(String token);

	Map<String, Collection<String>> getOSGIProfilesTargeted();

	Map<String, Collection<String>> getOSGIProfilesPatched();

	boolean isOSGIFixReinstall();

	Map<String, Collection<IInstruction>> getAllInstructions();

	boolean isRunFromSPM();

	Collection<String> getTargetProductsNames();

	String[] getTargetProductsFromAction();
}
