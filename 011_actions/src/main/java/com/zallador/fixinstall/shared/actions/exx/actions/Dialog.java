/*
 * Shows a message dialog built from the action arguments and turns the user's answer into the
 * action status: OK_STATUS when the answer matches the expected one, CANCEL_STATUS otherwise. It
 * can also record an uninstall instruction that replays the same dialog with the same message,
 * type and expected answer.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.Map;

import org.eclipse.core.runtime.Status;

public class Dialog implements IFixAction
{
    /**
     * Action name under which the framework finds this action; the replay uninstall instruction
     * also uses it.
     */
    public static final String ACTION_NAME      = "exx.dialog";

    public static final String MESSAGE          = "message";
    public static final String TYPE             = "type";
    public static final String EXPECTED         = "expected";
    public static final String ADDUNINSTALLACTION     = "addUninstall";

    @Override
    public String getName()
    {
        return Dialog.ACTION_NAME;
    }
    
    public boolean isSingleton()
    {
        return false;
    }

    /**
     * Text shown for this action; a missing message argument is shown as "...".
     */
    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        String message = args.get(MESSAGE);
        
        if (message == null)
        {
            message = "...";
        }
        
        return "Dialog: " + message;
    }

    /**
     * The message argument must be present, because replace is called on it directly. Each "<NL>"
     * in it becomes a line break, so "a<NL>b" shows two lines.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
    {
        // Prepare fix action response
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // Confirmdialog
        final String message = args.get(MESSAGE).replace("<NL>", "\n");
        AbstractFixDialog confirmDialog = new AbstractFixDialog()
        {

            public String getMessage()
            {
                return message;
            }

        };
        
        // Type defaults to "OK" and is used only to fill the uninstall instruction; the dialog
        // itself does not read it.
        String type = args.get(TYPE);

        if (type == null)
        {
            type = "OK";
        }
        
        String expected = args.get(EXPECTED);
        
        if (expected == null)
        {
            expected = "OK";
        }
        
        
        // In silent mode the dialog answers OK. That satisfies an expected value of "OK" or "YES"
        // (the default) and fails for "CANCEL" or "NO".
        confirmDialog.setSilentModeResponse(IFixDialog.Response.OK);
        
        IFixDialog.Response confirmresponse = confirmDialog.open();
        
        // Comparisons ignore case, and OK and YES are interchangeable on both sides. An expected
        // "NO" is matched by a CANCEL answer, just like "CANCEL". Any other expected value, such
        // as "maybe", always ends in CANCEL_STATUS.
        if ((expected.equalsIgnoreCase("OK") || expected.equalsIgnoreCase("YES")) && (confirmresponse == IFixDialog.Response.OK || confirmresponse == IFixDialog.Response.YES))
        {
            response.setStatus(Status.OK_STATUS);
        }
        else if (expected.equalsIgnoreCase("CANCEL") && confirmresponse == IFixDialog.Response.CANCEL)
        {
            response.setStatus(Status.OK_STATUS);
        }
        else if (expected.equalsIgnoreCase("NO") && confirmresponse == IFixDialog.Response.CANCEL)
        {
            response.setStatus(Status.OK_STATUS);
        }
        else
        {
            response.setStatus(Status.CANCEL_STATUS);
        }
        
        String uninstall = args.get(ADDUNINSTALLACTION);
        
        // Only "true" or "yes", in any case, enable the replay; null or any other value leaves it
        // off.
        boolean addUninstallAction = (uninstall != null && (uninstall.equalsIgnoreCase("true") || uninstall.equalsIgnoreCase("yes"))); 
        
        if (addUninstallAction)
        {
            IInstruction instruction = FixFrameworkUtil.createInstruction(Dialog.ACTION_NAME);
            instruction.addArg(TYPE, type);
            instruction.addArg(EXPECTED, expected);
            // The raw message, with its "<NL>" markers still in place, is stored so that the
            // replay converts it again.
            instruction.addArg(MESSAGE, args.get(MESSAGE));
            response.addUnInstallInstruction(instruction);
        }
        
        return response;
    }

}
