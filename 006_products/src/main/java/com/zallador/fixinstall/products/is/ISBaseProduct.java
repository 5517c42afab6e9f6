/*
 * Abstract base for Integration Server products: it fixes the input panel "is.panel", the shutdown
 * action "shutdownIS" and the runtime server name, while getId is left to subclasses.
 */
package com.zallador.fixinstall.products.is;

import com.zallador.fixinstall.framework.IFixProduct;

import org.eclipse.core.runtime.IStatus;

public abstract class ISBaseProduct implements IFixProduct {

	@Override
	public String getInputPanel() {
		return "is.panel";
	}

	/**
	 * Always returns null, so no validation status is produced.
	 */
	public IStatus validateInputPanel() { return null; }

	@Override
	public String getShutdownAction() {
		return "shutdownIS";
	}

	/**
	 * Both startup action and version are null for every subclass that does not override them.
	 */
	@Override
	public String getStartupAction() {
		return null;
	}

	@Override
	public String getRuntimeServerName() {
		return "Integration Server";
	}

	@Override
	public String getVersion() {
		return null;
	}
}
