/*
 * Shows a message taken from the action arguments in an OK dialog and reports OK status whatever
 * the dialog returns.
 */
package com.zallador.fixinstall.shared.actions.ada.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;

import java.util.Map;

import org.eclipse.core.runtime.Status;

public class AdabasDialogAction implements IFixAction {
	
	public static final String ACTION_NAME = "ada.dialog";
	
	public static final String ACTION_MESSAGE = "Executing ada.dialog Action:";
	
	@Override
	public String getName() {
		
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		
		return false;
	}
	
	@Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		
		// Each %n in the message becomes a line break. A missing message argument makes this line
		// throw NullPointerException.
		String message = args.get("message").replaceAll("%n", "\n");
		
        // The dialog's answer is discarded; the status below is OK in every case.
        showDialog(message, IFixDialog.Type.OK, IFixDialog.Response.OK);

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		
		response.setStatus(Status.OK_STATUS);
		
		return response;
	}
	
	@Override	
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {

	    // Uses the raw message, so any %n sequences appear unconverted in the progress text.
	    String msg = args.get("message");
		
		return ACTION_MESSAGE + " \"" + msg + "\"";
	}

    /**
     * Builds an anonymous dialog around the message, sets its type and silent-mode answer, and
     * returns whatever open() yields.
     */
    public static IFixDialog.Response showDialog(final String message, IFixDialog.Type dialogType,
            IFixDialog.Response expectedResponse) {
        AbstractFixDialog dialog = new AbstractFixDialog() {

            @Override
            public String getMessage() {
                return message;
            }
            
        };
        dialog.setType(dialogType);
        dialog.setSilentModeResponse(expectedResponse);
        return dialog.open();
    }

}
