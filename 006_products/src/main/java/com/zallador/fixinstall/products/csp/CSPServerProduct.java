package com.zallador.fixinstall.products.csp;

import com.zallador.fixinstall.products.SimpleProduct;
import com.zallador.fixinstall.products.resources.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Csp server product.
 */
public class CSPServerProduct extends SimpleProduct {

	/**
	 * Returns "cspserver" - which is the basis used internally to identify CSP
	 * Server products.
	 * 
	 * @see com.zallador.fixinstall.products.SimpleProduct#getId()
	 */
	@Override
	public String getId() {
		// This is the same literal that CSPProduct uses by default, so both classes answer to the
		// same id.
		return "cspserver";
	}

	/**
	 * Retrieves validation status for the panel. No validation is performed
	 * and an OK status is always returned.
	 * 
	 * @return status
	 */
	public IStatus validateInputPanel() {
		// This always returns OK, so the input panel never blocks the fix installation for the
		// server.
		return new Status(IStatus.OK, "com.zallador.fixinstall.products", Messages.NothingToValidate);
	}

	@Override
	public String getShutdownAction() {
		// It uses the same action name as CSPProduct, so both classes trigger one shutdown
		// routine.
		return "shutdownCSP";
	}

	@Override
	public String getRuntimeServerName() {
		// This label is reused from the shutdown action messages, so changing that message also
		// changes the server name shown to the user.
		return Messages.CSP_CSPShutdownAction_ShutdownCSPLabel;
	}
}
