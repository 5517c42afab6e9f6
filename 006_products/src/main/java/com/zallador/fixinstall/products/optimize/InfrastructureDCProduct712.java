/*
 * Describes InfrastructureDC at version 7.1.2, built on ISBaseProduct instead of SimpleProduct. It
 * names InfraDCPanel as the input panel and Infrastructure Data Collector as the runtime server.
 */
package com.zallador.fixinstall.products.optimize;

import com.zallador.fixinstall.products.is.ISBaseProduct;

public class InfrastructureDCProduct712 extends  ISBaseProduct {

	public String getId() {
		return "InfrastructureDC";
	}

	@Override
	public String getVersion(){
		return "7.1.2";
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
