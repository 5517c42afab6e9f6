/*
 * Base for dialog descriptions that carry a type, which defaults to OK, and silent-mode settings.
 * open hands the dialog to a listener registered as a service on the provisioning agent and
 * returns that listener's response. Equality compares type and message, and every instance shares
 * one hash code, which keeps hashCode consistent with equals.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.core.Activator;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

abstract public class AbstractFixDialog implements IFixDialog {

	IFixDialog.Type type = IFixDialog.Type.OK;
	boolean hideInSilentMode;
	IFixDialog.Response silentModeResponse;

	public String getHtmlMessage() {
		return null;
	}

	public void setType(IFixDialog.Type type) {
		this.type = type;
	}

	public IFixDialog.Type getType() {
		return type;
	}

	public boolean isHideInSilentMode() {
		return hideInSilentMode;
	}

	public void setHideInSilentMode(boolean flag) {
		this.hideInSilentMode = flag;
	}

	public IFixDialog.Response getSilentModeResponse() {
		return silentModeResponse;
	}

	public void setSilentModeResponse(IFixDialog.Response response) {
		silentModeResponse = response;
	}

	/**
	 * Looks up the provisioning agent through the bundle context on each call, then asks it for
	 * the listener by service name; when no listener is registered the result is null rather than
	 * a response.
	 */
	public IFixDialog.Response open() {
		BundleContext context = Activator.getContext();
		ServiceReference<?> serviceReference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(serviceReference);
		IFixDialogListener dialogListener = (IFixDialogListener) agent.getService("com.zallador.fixinstall.app.IFixDialogListener");
		if (dialogListener != null)
			return dialogListener.onDialog(this);
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractFixDialog)) {
			return false;
		} else {
			AbstractFixDialog other = (AbstractFixDialog) obj;
			return this.type == other.type && this.getMessage().equals(other.getMessage());
		}
	}

	@Override
	public int hashCode() {
		return 1;
	}
}
