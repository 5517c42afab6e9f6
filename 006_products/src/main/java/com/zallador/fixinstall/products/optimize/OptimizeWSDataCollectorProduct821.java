/*
 * Describes optimizeWSDataCollector at version 8.2.1, sharing the id and runtime server name of
 * the unversioned class. Its shutdown descriptors differ from that class only in passing
 * timeout:-1.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class OptimizeWSDataCollectorProduct821 extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizeWSDataCollector";
	}

	@Override
	public String getVersion(){
		return "8.2.1";
	}
	
	@Override
	public String getShutdownAction() {
		String action =null;
		// The platform test runs on every call, so the returned descriptor follows whatever
		// DistManUtils.isUNIX() reports at that moment.
		if (DistManUtils.isUNIX()) {
			action="startScript(script:optimize/dataCollector/bin/shutdown.sh,timeout:-1,actionTitle:shutdownWSDC,windows:false,singleton:true)";
		}
		else {
			action="startScript(script:optimize/dataCollector/bin/shutdown.bat,timeout:-1,actionTitle:shutdownWSDC,windows:true,singleton:true)";
		}
		return action;
	}
		
	@Override
	public String getRuntimeServerName() {
		return "Optimize WebService DataCollector";
	}
	
}
