/*
 * Names the Integration Server panel and decides when to hide it, based on marker files under the
 * installation base directory and on existing IS_ profile instances.
 */
package com.zallador.fixinstall.products.common.panels;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.ISharedContext;

import java.io.File;
import java.util.Collection;

/**
 * Represents an IS panel.
 * 
 */
 public class ISPanel extends ISBasePanel {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPanelName() {
		return "is.panel"; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPanelTitle() {
		return "Integration Server"; //$NON-NLS-1$
	}

	@Override
	public boolean noUI() {
		return false;
	}
	
	@Override
	public boolean hide(ISharedContext sharedContext, AppContext appContext) {
		boolean hide =false;
		// Hidden when neither IntegrationServer/LOCKFILE nor the wrapper.anchor file exists.
		// Otherwise it is hidden only if ISMultiInstanceUtil finds at least one IS_ profile, so
		// the panel shows for a layout that has a marker file but no instances.
		if(!isLockfilePresent(sharedContext.getTargetInstallation()) && 
		   !isAnchorFilePresent(sharedContext.getTargetInstallation()))
			hide = true;
		else {
			Collection<String> allInstances = ISMultiInstanceUtil.getAllInstances(sharedContext);//IS multi-instance logic
			if(!allInstances.isEmpty())
				hide=true;
			else
				hide=false;
		}
		return hide;
	}
	
	/*
	 * Check if lock file exists
	 */
	public static boolean isLockfilePresent(IInstallation install) {
		File ISDir = new File(install.getBaseDirectory(),"IntegrationServer");
		File lockFile = new File(ISDir, "LOCKFILE");
		if(lockFile.exists())
				return true;
		return false;
	}
	
	/*
	 * Check if anchor file exists
	 */
	public static boolean isAnchorFilePresent(IInstallation install) {
		File profilesBinDir = new File(install.getBaseDirectory(), "profiles" + File.separator + "IS" + File.separator + "bin");
		// Looks in profiles/IS/bin first and falls back to profiles/IS_default/bin only when the
		// first directory is missing; the anchor file is then checked in just one of the two.
		if (!profilesBinDir.exists())
			profilesBinDir = new File(install.getBaseDirectory(), "profiles" + File.separator + "IS_default" + File.separator + "bin");
		File anchorFile = new File(profilesBinDir, "wrapper.anchor");
		if(anchorFile.exists())
				return true;
		return false;
	}
	
}
