/*
 * Identifies the optimizeWSDataCollector product and builds its shutdown descriptor for
 * optimize/dataCollector/bin. It selects shutdown.sh with windows:false when DistManUtils.isUNIX()
 * is true, and shutdown.bat with windows:true otherwise.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class OptimizeWSDataCollectorProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizeWSDataCollector";
	}

	@Override
	public String getShutdownAction() {
		String action =null;
		if (DistManUtils.isUNIX()) {
			// This unversioned class passes timeout:90, while the 8.2.1 class passes timeout:-1
			// for the same script.
			action="startScript(script:optimize/dataCollector/bin/shutdown.sh,timeout:90,actionTitle:shutdownWSDC,windows:false,singleton:true)";
		}
		else {
			action="startScript(script:optimize/dataCollector/bin/shutdown.bat,timeout:90,actionTitle:shutdownWSDC,windows:true,singleton:true)";
		}
		return action;
	}
		
	@Override
	public String getRuntimeServerName() {
		return "Optimize WebService DataCollector";
	}
	
}
