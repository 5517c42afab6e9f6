/*
 * Identifies the optimizeAnalysis product and builds its shutdown descriptor. When
 * DistManUtils.isUNIX() is true it selects shutdown.sh with windows:false; otherwise it selects
 * shutdown.bat with windows:true.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class AnalyticEngineProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizeAnalysis";
	}

	public String getShutdownAction() {
		String action =null;
		if (DistManUtils.isUNIX()) {
			// The descriptor passes timeout:-1, unlike the 90 used by the unversioned data
			// collector and prediction products.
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
