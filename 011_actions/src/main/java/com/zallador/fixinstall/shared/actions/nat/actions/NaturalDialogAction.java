/*
 * Shows a confirmation dialog whose text comes from the message argument and turns the user's
 * answer into an action status, optionally registering the same dialog as an uninstall
 * instruction. The type argument selects the dialog buttons and expected names the answer that
 * counts as success; both have defaults, while message must be present.
 */
package com.zallador.fixinstall.shared.actions.nat.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.Map;

import org.eclipse.core.runtime.Status;

public class NaturalDialogAction implements IFixAction
{
    public static final String ACTION_NAME = "nat.dialog";
    public static final String MESSAGE = "message";
    public static final String TYPE = "type";
    public static final String EXPECTED = "expected";
    public static final String ADDUNINSTALLACTION = "addUninstall";
    /**
     * Static and reassigned on each execute, so it holds the logger of the most recent call.
     */
    private static IFixLogger m_logger;

    @Override
    public String getName()
    {
        return ACTION_NAME;
    }

    public boolean isSingleton()
    {
        return false;
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        return null;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
    {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        m_logger = context.getLogger();

        // Literal <NL> markers become line breaks; args must contain message, since replace is
        // called on its value directly.
        String message = args.get(MESSAGE).replace("<NL>", "\n");

        AbstractFixDialog confirmDialog = new AbstractFixDialog()
        {
            @Override
            public String getMessage()
            {
                return message;
            }
        };
        String type = args.get(TYPE);
        if (type == null) {
            type = "OK_CANCEL";
        }
        String expected = args.get(EXPECTED);
        if (expected == null) {
            expected = "OK";
        }
        // In silent mode the dialog answers OK, so with expected set to CANCEL or NO a silent run
        // ends with CANCEL_STATUS.
        confirmDialog.setSilentModeResponse(IFixDialog.Response.OK);
        // type must match an IFixDialog.Type constant name exactly, because valueOf throws
        // IllegalArgumentException for any other name.
        confirmDialog.setType(IFixDialog.Type.valueOf(type));
        IFixDialog.Response confirmresponse = confirmDialog.open();

        // OK and YES are interchangeable both as expected values and as answers, and expected NO
        // is satisfied by a CANCEL answer. Any other combination, including an unknown expected
        // value, gives CANCEL_STATUS.
        if ((expected.equalsIgnoreCase("OK") || expected.equalsIgnoreCase("YES"))
            && (confirmresponse == IFixDialog.Response.OK || confirmresponse == IFixDialog.Response.YES)) {
            response.setStatus(Status.OK_STATUS);
        } else if (expected.equalsIgnoreCase("CANCEL")
                   && confirmresponse == IFixDialog.Response.CANCEL) {
            response.setStatus(Status.OK_STATUS);
        } else if (expected.equalsIgnoreCase("NO")
                   && confirmresponse == IFixDialog.Response.CANCEL) {
            response.setStatus(Status.OK_STATUS);
        } else {
            response.setStatus(Status.CANCEL_STATUS);
            m_logger.info("nat.dialog cancelled by the user.");
        }

        // Add uninstall action, if requested
        String uninstall = args.get(ADDUNINSTALLACTION);
        boolean addUninstallAction = uninstall != null && (uninstall.equalsIgnoreCase("true") || uninstall.equalsIgnoreCase("yes"));
        if (addUninstallAction) {
            // The uninstall copy stores the defaulted type and expected values and the raw message
            // with its <NL> markers, so the same dialog appears on uninstall; addUninstall itself
            // is not copied, so that instruction registers no further one.
            IInstruction instruction = FixFrameworkUtil.createInstruction(getName());
            instruction.addArg(TYPE, type);
            instruction.addArg(EXPECTED, expected);
            instruction.addArg(MESSAGE, args.get(MESSAGE));
            response.addUnInstallInstruction(instruction);
        }
        return response;
    }
}
