/*
 * Describes optimizePrediction at version 8.2.1, with the same id and runtime server name as the
 * unversioned class. Its shutdown descriptors pass timeout:-1 instead of 90.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class PredictionEngineProduct821 extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizePrediction";
	}

	@Override
	public String getVersion(){
		return "8.2.1";
	}

	public String getShutdownAction()
	{
		String action =null;
		// Both branches differ only in the script extension and the windows flag, so they must be
		// kept in step when either is changed.
		if (DistManUtils.isUNIX()) {
			action="startScript(script:optimize/prediction/bin/shutdown.sh,timeout:-1,actionTitle:shutdownPrediction,windows:false,singleton:true)";
		}
		else {
			action="startScript(script:optimize/prediction/bin/shutdown.bat,timeout:-1,actionTitle:shutdownPrediction,windows:true,singleton:true)";
		}
		return action;
	}

	
	@Override
	public String getRuntimeServerName() {
		return "Optimize Prediction Engine";
	}
	
}
