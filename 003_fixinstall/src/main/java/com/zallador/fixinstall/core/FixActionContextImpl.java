/*
 * Holds the state one fix action works with. The constructor takes the shared and provisioning
 * contexts, records any OSGi profiles that the installable unit already targeted or patched, and
 * reads that unit's instructions. A caller then fills in the fix identity, phase, targets and
 * store directories through the setters before actions read them. Many getters forward to the
 * shared context, so those values and flags are common to every context built on it. Token
 * substitution goes through the provisioning context's action parser, which is handed this object.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISharedContext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class FixActionContextImpl implements IFixActionContext {
	File fixPackage;
	String fixId;
	String fixVersion;
	String products[];
	String phaseId;
	IFixProduct targetProduct;
	Collection<IFixProduct> targetProducts;

	File backupStore;
	File tempStore;
	File fixTempStore;
	/**
	 * The two flags are independent and both false until set; nothing here ties one to the other.
	 */
	boolean install, unInstall;

	Collection<IProductPanel> inputPanels;
	ISharedContext sharedContext;
	SAGProvContext provContext;
	Map<String, Collection<String>> osgiProfilesTargeted;
	Map<String, Collection<String>> osgiProfilesPatched;
	/**
	 * True only when the provisioning context returned a non-null targeted-profiles map at
	 * construction; the patched map plays no part in it.
	 */
	boolean reinstall;
	Map<String, Collection<IInstruction>> instructions;
	
	public FixActionContextImpl(ISharedContext sharedContext, SAGProvContext provContext, IInstallableUnit iu) {
		this.sharedContext = sharedContext;
		this.provContext = provContext;
		
		// The map is wrapped read-only, so callers of getOSGIProfilesTargeted cannot change it,
		// though the wrapper still reflects later changes to the underlying map; when the lookup
		// is null the field stays null and the getter returns null.
		if (provContext.getOSGIFixesTargetProfilesAlready(iu) != null) {
			osgiProfilesTargeted = Collections.unmodifiableMap(provContext.getOSGIFixesTargetProfilesAlready(iu));
			reinstall = true;
		}
		if (provContext.getOSGIFixesPatchedProfilesAlready(iu) != null) {
			osgiProfilesPatched = Collections.unmodifiableMap(provContext.getOSGIFixesPatchedProfilesAlready(iu));
		}
		
		// Instructions are read once from the installable unit here, and getAllInstructions
		// returns this same map.
		instructions = InstructionReader.readInstructions(iu);
	}

	@Override
	public File getFixPackage() {
		return fixPackage;
	}
	@Override
	public String getFixId() {
		return fixId;
	}
	@Override
	public String getFixVersion() {
		return fixVersion;
	}

	@Override
	public String getPhaseId() {
		return phaseId;
	}
	
	@Override
	public IFixProduct getTargetProduct() {
		return targetProduct;
	}
	@Override
	public File getBackupStore() {
		return backupStore;
	}
	@Override
	public boolean isInstall() {
		return install;
	}
	@Override
	public boolean isUnInstall() {
		return unInstall;
	}

	public void setFixPackage(File fixPackage) {
		this.fixPackage = fixPackage;
	}

	public void setFixId(String fixId) {
		this.fixId = fixId;
	}

	public void setFixVersion(String fixVersion) {
		this.fixVersion = fixVersion;
	}

	
	public void setPhaseId(String phaseId) {
		this.phaseId = phaseId;
	}

	public void setTargetProduct(IFixProduct targetProduct) {
		this.targetProduct = targetProduct;
	}

	public void setBackupStore(File backupStore) {
		this.backupStore = backupStore;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public void setUnInstall(boolean unInstall) {
		this.unInstall = unInstall;
	}

	@Override
	public File getTempStore() {
		return tempStore;
	}

	public void setTempStore(File tempStore) {
		this.tempStore = tempStore;
	}

	public void setTargetProducts(Collection<IFixProduct> targetProducts) {
		this.targetProducts = targetProducts;
	}

	@Override
	public Collection<IFixProduct> getTargetProducts() {
		return targetProducts;
	}

	@Override
	public File getFixTempStore() {
		return fixTempStore;
	}

	public void setFixTempStore(File fixTempStore) {
		this.fixTempStore = fixTempStore;
	}

	@Override
	public IInstallation getTargetInstallation() {
		return sharedContext.getTargetInstallation();
	}

	@Override
	public IFixLogger getLogger() {
		return sharedContext.getLogger();
	}

	@Override
	public Collection<IProductPanel> getInputPanels() {
		return inputPanels;
	}

	public void setInputPanels(Collection<IProductPanel> inputPanels) {
		this.inputPanels = inputPanels;
	}

	/**
	 * Linear scan where the first panel whose name equals the argument wins and null means no
	 * match; setInputPanels must run first, since a null collection throws NullPointerException
	 * here.
	 */
	@Override
	public IProductPanel getInputPanel(String panelName) {
		for (IProductPanel panel : inputPanels) {
			if (panel.getPanelName().equals(panelName)) {
				return panel;
			}
		}
		return null;
	}

	@Override
	public String getTokenSubstitute(String tokenName) {
		return provContext.getActionParser().substituteToken(tokenName, this);
	}

	@Override
	public File getTargetInstallDir() {
		return sharedContext.getTargetInstallDir();
	}

	@Override
	public File getTargetWorkArea() {
		return sharedContext.getTargetWorkArea();
	}

	/**
	 * Resolves a named directory under the shared work area, so " logs " trims to "logs" and
	 * becomes workArea/logs, created through CommonFileUtil if missing. A null or blank name gives
	 * null, and any exception is logged and also gives null, so callers must check for null.
	 */
	@Override
	public File getPersistentStore(String name) {
		if (name == null) {
			return null;
		}
		name = name.trim();
		if (name.equals("")) {
			return null;
		}
		try {
			File store = new File(sharedContext.getTargetWorkArea(), name);
			if (store.exists() == false) {
				CommonFileUtil.create(store);
			}
			return store;
		} catch (Exception ex) {
			getLogger().error("Error in getPersistentStore", ex); 
		}
		return null;
	}
	
	@Override
	public void addPostInstallDialog(ActionDialog dialog){
		sharedContext.addPostInstallDialog(dialog);
	}
	
	@Override
	public void addPostUnInstallDialog(ActionDialog dialog){
		sharedContext.addPostUnInstallDialog(dialog);
	}
	
	@Override
	public File getSUMInstallDir(){
		return sharedContext.getSUMInstallDir();
	}

	@Override
	public Map<String, Collection<String>> getOSGIProfilesTargeted() {
		return osgiProfilesTargeted;
	}

	@Override
	public Map<String, Collection<String>> getOSGIProfilesPatched() {
		return osgiProfilesPatched;
	}

	@Override
	public boolean isOSGIFixReinstall() {
		return reinstall;
	}

	@Override
	public boolean isSkipMwsInit() {
		return sharedContext.isSkipMwsInit();
	}

	@Override
	public Map<String, Collection<IInstruction>> getAllInstructions() {
		return instructions;
	}
	
	@Override
	public boolean getOsgiP2PatchVerify() {
		return sharedContext.getOsgiP2PatchVerify();
	}

	/**
	 * Boolean.valueOf gives false when the variable is unset, and also for any text other than
	 * "true" in any letter case.
	 */
	@Override
	public boolean isRunFromSPM() {
		// True when the spmMode environment variable is set to true
		return Boolean.valueOf(System.getenv("spmMode"));
	}

	/**
	 * Names come from the app context's installed products list, not from the collection passed to
	 * setTargetProducts.
	 */
	@Override
	public Collection<String> getTargetProductsNames() {
		return provContext.getAppContext().getInstalledProductsList();
	}

	/**
	 * The array reference is kept as given, so later changes to it by the caller show through
	 * getTargetProductsFromAction.
	 */
	public void setTargetProductsFromAction(String[] products) {
		this.products = products;
	}

	@Override
	public String[] getTargetProductsFromAction() {
		return products;
	}

	@Override
	public boolean isSudoCacheClearable() {
		return sharedContext.isSudoCacheClearable();
	}

	/**
	 * Writes through to the shared context, so every action context sharing it sees the new value.
	 */
	@Override
	public void setSudoCacheClearable(boolean sudoCacheClearable) {
		sharedContext.setSudoCacheClearable(sudoCacheClearable);
	}
	
}
