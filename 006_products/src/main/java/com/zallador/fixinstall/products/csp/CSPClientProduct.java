package com.zallador.fixinstall.products.csp;

import com.zallador.fixinstall.products.SimpleProduct;
import com.zallador.fixinstall.products.resources.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * CSP client product.
 */
public class CSPClientProduct extends SimpleProduct {

	/**
	 * Returns "cspclient" - which is the basis used internally to identify Csp
	 * Client products.
	 * 
	 * @see com.zallador.fixinstall.products.SimpleProduct#getId()
	 */
	@Override
	public String getId() {
		// This id is exact and case-sensitive, so it must match the id used elsewhere to find CSP
		// client fixes, or they will not be matched.
		return "cspclient";
	}

	/**
	 * Retrieves validation status for the panel. No validation is performed
	 * and an OK status is always returned.
	 * 
	 * @return status
	 */
	public IStatus validateInputPanel() {
		// No shutdown action or runtime server name is overridden here, so whatever SimpleProduct
		// returns for those applies to the client.
		return new Status(IStatus.OK, "com.zallador.fixinstall.products", Messages.NothingToValidate);
	}
}
