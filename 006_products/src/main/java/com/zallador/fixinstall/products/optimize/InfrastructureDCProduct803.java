package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.products.is.ISBaseProduct;

/**
 * Describes InfrastructureDC at version 8.0.3, matching the 7.1.2 class except for the version
 * string, with the same InfraDCPanel input panel.
 */
public class InfrastructureDCProduct803 extends  ISBaseProduct {

	public String getId() {
		return "InfrastructureDC";
	}

	@Override
	public String getVersion(){
		return "8.0.3";
	}
	
	@Override
	public String getRuntimeServerName() {
		return "Infrastructure Data Collector";
	}
	
	@Override
	public String getInputPanel(){
		return "InfraDCPanel";
	}
}
