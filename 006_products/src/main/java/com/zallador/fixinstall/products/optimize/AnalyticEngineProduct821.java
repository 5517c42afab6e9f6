/*
 * Describes the optimizeAnalysis product at version 8.2.1. It uses the same id and the same
 * timeout:-1 shutdown descriptors as the unversioned class, so the version string is what tells
 * the two apart.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class AnalyticEngineProduct821 extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizeAnalysis";
	}

	@Override
	public String getVersion(){
		return "8.2.1";
	}

	@Override
	public String getShutdownAction() {
		String action =null;
		// Any platform that DistManUtils.isUNIX() does not report as Unix falls through to the
		// .bat script.
		if (DistManUtils.isUNIX()) {
			action="startScript(script:optimize/analysis/bin/shutdown.sh,timeout:-1,actionTitle:shutdownAE,windows:false,singleton:true)";
		}
		else {
			action="startScript(script:optimize/analysis/bin/shutdown.bat,timeout:-1,actionTitle:shutdownAE,windows:true,singleton:true)";
		}
		return action;
	}

	
	@Override
	public String getRuntimeServerName() {
		return "Optimize Analytic Engine";
	}
	
}
