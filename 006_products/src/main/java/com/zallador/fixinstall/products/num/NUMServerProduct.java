/*
 * Identifies the NUMRealmServer product, which names a fixed shutdown action and returns null for
 * version, input panel and startup action.
 */
package com.zallador.fixinstall.products.num;

public class NUMServerProduct extends NUMBaseProduct {

	@Override
	public String getId() {
		return "NUMRealmServer";
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getInputPanel() {
		return null;
	}

	@Override
	public String getShutdownAction() {
		return "NUMServerShutdownAction";
	}

	@Override
	public String getStartupAction() {
		return null;
	}
}
