/*
 * Declares the My webMethods Server product panel, which shows no UI of its own and uses
 * validation only to queue a post-install notice. When any target product is an MWSProduct that
 * reports a common library and the shared context is an install, validatePanel adds an OK-only
 * dialog to the shared context. Validation returns an OK status in every case.
 */
package com.zallador.fixinstall.products.common.panels;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.products.mws.MWSProduct;
import com.zallador.fixinstall.products.resources.Messages;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MWSPanel implements IProductPanel {

	/**
	 * Keyed by input name; LinkedHashMap keeps getProductInputs in insertion order. No entries are
	 * added within this class.
	 */
	Map<String, IProductInput> inputs = new LinkedHashMap<String, IProductInput>();

	@Override
	public String getPanelName() {
		return "mws.panel";
	}

	@Override
	public Collection<IProductInput> getProductInputs() {
		return inputs.values();
	}

	@Override
	public IProductInput getProductInput(String key) {
		return inputs.get(key);
	}

	@Override
	public String getPanelTitle() {
		return "My webMethods Server";
	}

	@Override
	public IStatus validatePanel(Collection<IFixProduct> targetProducts,
			Collection<IFixProduct> affectedProducts,
			ISharedContext sharedContext, IProgressMonitor monitor,
			AppContext appContext) {
		boolean postInstallAlertRequired = false;
		// The loop stops at the first matching product, so one call adds at most one dialog.
		for (IFixProduct product: targetProducts){
			if(product instanceof MWSProduct){
				if(((MWSProduct)product).hasCommonLib()){
					postInstallAlertRequired = true;
					break;
				}
			}
		}
		if(postInstallAlertRequired){
	        // The notice is queued only for installs, so the same target products add nothing in
	        // other modes.
	        if(sharedContext.isInstall()){
	        	ActionDialog dialog = new ActionDialog(){
	                public String getMessage(){
	                	return Messages.MWS_POSTINSTALL_MESSAGE;
	                }
	            };
	            dialog.setType(IFixDialog.Type.OK);
	            // In silent mode the dialog is answered with OK automatically, matching the only
	            // button it offers.
	            dialog.setSilentModeResponse(IFixDialog.Response.OK);
	            sharedContext.addPostInstallDialog(dialog);
	        }
		}
		// The dialog only informs, so a matching product never turns validation into a failure.
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);
		return response.getStatus();
	}

	@Override
	public boolean hide(ISharedContext sharedContext, AppContext appContext) {
		return false;
	}
	
	/* (non-Javadoc)
     * @see com.zallador.fixinstall.framework.IProductPanel#noUI()
     */
    @Override
    public boolean noUI() {
        return true;
    }

}
