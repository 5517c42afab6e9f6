/*
 * Describes a server product to the fix installer: it reports an id held in a field, an
 * input-panel validation that always returns OK, a shutdown action name and a localized server
 * label.
 */
package com.zallador.fixinstall.products.csp;

import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.products.SimpleProduct;
import com.zallador.fixinstall.products.resources.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSPProduct extends SimpleProduct {

	/**
	 * Package-visible and not final, so code in this package can change the id that getId returns.
	 */
	String id = "cspserver";
	IProductPanel panel;

	@Override
	public String getId() {

		return id;
	}

	public IStatus validateInputPanel() {
		IStatus stat = new Status(IStatus.OK, "com.zallador.fixinstall.products", Messages.CSP_CSPProduct_NothingToValidate);
		return stat;
	}

	@Override
	public String getShutdownAction() {
		return "shutdownCSP";
	}

	@Override
	public String getRuntimeServerName() {
		return Messages.CSP_CSPShutdownAction_ShutdownCSPLabel;
	}
}
