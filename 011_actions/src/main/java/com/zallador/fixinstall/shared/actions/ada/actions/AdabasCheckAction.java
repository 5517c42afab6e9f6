/*
 * Runs a named check method from a configuration jar in an install subdirectory and turns its
 * result into an OK or CANCEL action status. The user is asked what to do when the check reports a
 * problem or fails. Each loop pass builds a fresh AdabasConfigWrapper and calls the check. Return
 * code 0 ends with OK, code 1 shows a retry dialog, and any exception, including an unexpected
 * code, shows a continue-or-cancel dialog. Setting the IGNORE_ACTIVE_BINARIE_CHECK environment
 * variable turns both problem paths into OK without any dialog.
 */
package com.zallador.fixinstall.shared.actions.ada.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * execute check (jar methods) for SUM Adabas installations and does queries for user
 * 
 */
public class AdabasCheckAction implements IFixAction {

    public static final String ACTION_NAME = "ada.check";

    public static final String ACTION_MESSAGE = "Executing ada.check Action:";

    /**
     * Only whether the variable is set is checked, never its value.
     */
    public static final String IGNORE_ACTIVE_BINARIE_CHECK_ENVVAR = "IGNORE_ACTIVE_BINARIE_CHECK";

    public static final String EXECUTION_ERROR_DIALOG_MESSAGE = 
            "It was not possible to check if there are processes using the actual installation. Do you want to continue anyway?\n" 
            + "Select 'Yes' to continue and ensure that the actual installation is not used or 'No' to cancel.";

    public static final String ACTIVE_BINARIES_FOUND_DIALOG_MESSAGE_PRE =
            "There are still active processes using the actual installation. Please shutdown these processes:\n\n";

    public static final String ACTIVE_BINARIES_FOUND_DIALOG_MESSAGE_POST = 
            "\nSelect 'Ok' to retry or 'Cancel' to cancel.";

    public static final String CHECK_ACTIVE_BINARIES_SKIPPED_MESSAGE = 
            "Found environment variable '" +IGNORE_ACTIVE_BINARIE_CHECK_ENVVAR + "' "
	            + "result of check for active binaries will be ignored";

    private static final String CHECK_ACTIVE_BINARIES_EXCEPTION_SKIPPED_MESSAGE = 
            "Found environment variable '" +IGNORE_ACTIVE_BINARIE_CHECK_ENVVAR + "' "
                    	+ "exception in check for active binaries will be ignored";

    /**
     * Assigned from the context at the start of every execute call, so it holds the logger of the
     * most recent call.
     */
    private IFixLogger logger;

    /**
     * Captures the full stack trace as text so it can go to the framework logger.
     */
    private String stacktraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * CHECK keeps the loop running; OK and CANCEL end it and decide the response status.
     */
    private enum CHECK_STATE {
        CHECK, OK, CANCEL
    }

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

        String directory = args.get("directory");
        String check = args.get("check");
        
        logger = context.getLogger();

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        
        // A missing directory argument is null and also takes this early OK path.
        if (!("Adabas".equals(directory) || "AdabasClient".equals(directory))) {

            logger.info("action not supported for product : " + directory);
            
            response.setStatus(Status.OK_STATUS); // only for Adabas and AdabasClient we like to execute this action
            
            return response;
        }

        CHECK_STATE checkState = CHECK_STATE.CHECK;

        // Starts as OK only so that the logging in the environment-variable branches has a value
        // to print; it never steers the loop.
        IFixDialog.Response dialogResponse = IFixDialog.Response.OK;

        // Answering Ok in the retry dialog leaves the state at CHECK, so the next pass loads the
        // jar again and reruns the check.
        while (checkState == CHECK_STATE.CHECK) {
            
            try {
                
               
                // The constructor throws if the config jar or class is missing; that goes to the
                // catch and its continue-or-cancel dialog.
                AdabasConfigWrapper adabasConfigWrapper = new AdabasConfigWrapper(new File(context.getTargetInstallDir(), directory));
                adabasConfigWrapper.callCheckMethod(check);
                
                Integer returnCode = adabasConfigWrapper.getReturnCode();
                // The Integer is unboxed for the switch, and the case labels are the wrapper's int
                // constants 0 and 1.
                switch (returnCode) {
                case AdabasConfigWrapper.RC_OK:
                	logger.info(check + ": rc = "+returnCode+" OK");
                    checkState = CHECK_STATE.OK;
                    break;

                case AdabasConfigWrapper.RC_NOT_OK:
                	logger.error(check + ": rc = "+returnCode);
                	logger.error(check + ": msg = "+adabasConfigWrapper.getLogMessage());                	
                    // With the variable set, a failed check is logged but treated as passed, and
                    // no dialog is shown.
                    if (System.getenv().get(IGNORE_ACTIVE_BINARIE_CHECK_ENVVAR) != null) {
                        logger.info(CHECK_ACTIVE_BINARIES_SKIPPED_MESSAGE);
                        logger.error(check + ": dialogResponse = "+dialogResponse.toString());
                        checkState = CHECK_STATE.OK;
                    } else {
                        // The text is the fixed prefix, then the check's own dialog message, then
                        // the retry suffix. The silent-mode response is CANCEL, so in silent mode
                        // the loop ends instead of retrying.
                        dialogResponse = AdabasCheckAction.showDialog(ACTIVE_BINARIES_FOUND_DIALOG_MESSAGE_PRE
                                + adabasConfigWrapper.getDialogMessage() + ACTIVE_BINARIES_FOUND_DIALOG_MESSAGE_POST,
                                IFixDialog.Type.OK_CANCEL, IFixDialog.Response.CANCEL);
                    	logger.error(check + ": dialogResponse = "+dialogResponse.toString());                    	
                        if (dialogResponse == IFixDialog.Response.CANCEL) {
                            checkState = CHECK_STATE.CANCEL;
                        }
                    }
                    break;

                // Any other return code is handled by the catch below as a failed check.
                default:
                    throw new IllegalStateException(check + ": unexpected rc = " + returnCode);
                }

            } catch (Exception e) {
            	logger.error(check + ": failed");
            	logger.error(stacktraceToString(e));
                if (System.getenv().get(IGNORE_ACTIVE_BINARIE_CHECK_ENVVAR) != null) {
                    logger.info(CHECK_ACTIVE_BINARIES_EXCEPTION_SKIPPED_MESSAGE);
                    logger.error(check + ": dialogResponse = "+dialogResponse.toString());
                    checkState = CHECK_STATE.OK;

                } else {

                    // Only YES continues with OK status; any other answer, including the
                    // silent-mode answer NO, cancels.
                    dialogResponse = AdabasCheckAction.showDialog(EXECUTION_ERROR_DIALOG_MESSAGE,
                            IFixDialog.Type.YES_NO, IFixDialog.Response.NO);
                    logger.error(check + ": dialogResponce = "+dialogResponse.toString());
                    if (dialogResponse == IFixDialog.Response.YES) {
                        checkState = CHECK_STATE.OK;
                    } else {
                        checkState = CHECK_STATE.CANCEL;
                    }
                }
            }
            
            
        }
        
        // The loop exits only in OK or CANCEL, so this maps one-to-one onto the two statuses.
        if (checkState == CHECK_STATE.CANCEL) {
        
            response.setStatus(Status.CANCEL_STATUS);
            
        } else {
            
            response.setStatus(Status.OK_STATUS);
        }
        
        return response;
    }

	@Override	
	public String getActionMessage(IFixActionContext context, java.util.Map<String, String> args) {
	    // Builds the progress text from the raw arguments; a missing argument appears as null.
	    String directory = args.get("directory");
	    String check = args.get("check");
		
		return ACTION_MESSAGE + " " + check + " in directory: "+directory;
	}
	
    /**
     * Wraps the message in an anonymous dialog, sets its button type and the answer used in silent
     * mode, and returns whatever open() yields.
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
