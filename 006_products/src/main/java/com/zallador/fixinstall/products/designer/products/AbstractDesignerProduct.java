package com.zallador.fixinstall.products.designer.products;

import com.zallador.fixinstall.framework.IFixProduct;

/**
 * This is the base class for all Designer based products e.g. Designer CAF,
 * Eclipse 3.6.
 */
public abstract class AbstractDesignerProduct implements IFixProduct {

	/**
	 * See {@link IFixProduct#getVersion()}.
	 */
	public String getVersion() {
		// Designer products report no version, panel, actions or server name; every method here
		// returns null, so callers must handle null and subclasses override only getId.
		return null;
	}

	/**
	 * See {@link IFixProduct#getInputPanel()}
	 */
	public String getInputPanel() {
		// A null panel means there is no input panel to show.
		return null;
	}

	/**
	 * See {@link IFixProduct#getShutdownAction()}.
	 */
	public String getShutdownAction() {
		// A null shutdown action means no runtime is stopped before fixes are applied.
		return null;
	}

	/**
	 * See {@link IFixProduct#getStartupAction()}.
	 */
	public String getStartupAction() {
		// A null startup action means nothing is restarted after fixes are applied.
		return null;
	}

	/**
	 * See {@link IFixProduct#getRuntimeServerName()}.
	 */
	public String getRuntimeServerName() {
		// This is null because there is no runtime server to name.
		return null;
	}
}
