/*
 * Base for products whose runtime server is named Universal Messaging Server. It redeclares the
 * other IFixProduct getters as abstract, so every concrete subclass must supply them.
 */
package com.zallador.fixinstall.products.num;

import com.zallador.fixinstall.framework.IFixProduct;

public abstract class NUMBaseProduct implements IFixProduct {

	public abstract String getId();

	public abstract String getVersion();

	public abstract String getInputPanel();
	
	public abstract String getShutdownAction();

	public abstract String getStartupAction();

	@Override
	public String getRuntimeServerName() {
		return "Universal Messaging Server";
	}

}
