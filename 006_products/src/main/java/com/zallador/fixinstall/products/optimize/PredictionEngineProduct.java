/*
 * Identifies the optimizePrediction product and builds its shutdown descriptor for
 * optimize/prediction/bin. It selects shutdown.sh with windows:false when DistManUtils.isUNIX() is
 * true, and shutdown.bat with windows:true otherwise, each with timeout:90.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.SimpleProduct;

public class PredictionEngineProduct extends SimpleProduct {

	@Override
	public String getId() {
		return "optimizePrediction";
	}

	public String getShutdownAction()
	{
		String action =null;
		if (DistManUtils.isUNIX()) {
			action="startScript(script:optimize/prediction/bin/shutdown.sh,timeout:90,actionTitle:shutdownPrediction,windows:false,singleton:true)";
		}
		else {
			action="startScript(script:optimize/prediction/bin/shutdown.bat,timeout:90,actionTitle:shutdownPrediction,windows:true,singleton:true)";
		}
		return action;
	}
	
	@Override
	public String getRuntimeServerName() {
		return "Optimize Prediction Engine";
	}
	
}
