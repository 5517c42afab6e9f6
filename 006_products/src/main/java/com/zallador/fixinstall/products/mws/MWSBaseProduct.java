package com.zallador.fixinstall.products.mws;

import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.products.resources.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The base implementation that is used for standard MWS installables.
 */
public abstract class MWSBaseProduct implements IFixProduct {


	/**
	 * Returns the name of the input panel that is used for this component.
	 * 
	 */
	public String getInputPanel() {
		return "mws.panel";
	}

	public IStatus validateInputPanel() {
		// There are no panel fields to check here, so the result is always an OK status.
		Status ok = new Status(IStatus.OK,"com.zallador.fixinstall.products",
				Messages.MWSBaseProduct_NOTHING_TO_VALIDATE);
		return ok;
	}

	@Override
	public String getShutdownAction() {
		// The MWS server is shut down through the "shutdownMWS" action before a fix is applied.
		return "shutdownMWS";
	}

	@Override
	public String getStartupAction() {
		// Null means no startup action is named for MWS products.
		return null;
	}

	@Override
	public String getRuntimeServerName() {
		return "My webMethods Server";
	}

	/**
	 * Null means no fixed version; subclasses such as ManagerUI override this to return one.
	 */
	public String getVersion() {
		return null;
	}
}
