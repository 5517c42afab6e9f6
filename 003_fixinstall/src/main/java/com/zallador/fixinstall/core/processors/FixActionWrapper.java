/*
 * Pairs one fix action with its string arguments and the provisioning context, and runs it with
 * logging and progress reporting. The constructor normalises the argument map. It reads
 * actionTitle and skipBackup, and it adds enableOnRepatch or deferred defaults for certain action
 * names. substituteTokens should run before execute, because it rewrites each argument value in
 * place through the context's action parser and execute passes that same map to the action. equals
 * and hashCode let hash-based collections treat wrappers around one singleton action, or identical
 * singleton-marked argument sets, as duplicates.
 */
package com.zallador.fixinstall.core.processors;

import com.zallador.fixinstall.core.FixActionParser;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Wraps an concrete implementaiton of IFixActioin
 */
public class FixActionWrapper {
    /**
     * Prefix on each error line that execute logs, in the same pattern as the SUM_INFO> prefix in
     * Messages.
     */
    private static final String SUM_ERROR = "SUM_ERROR>";
    IFixAction action = null;
    /**
     * Held by reference: the constructor and substituteTokens write into the caller's map, and
     * getArgs returns it directly.
     */
    Map<String, String> args = null;
    /**
     * Set only through the setters; nothing in this class reads this field or affectedProduct
     * apart from their getters.
     */
    boolean affectedProductAction;
    IFixProduct affectedProduct;
    /**
     * True when skipBackup is exactly "true" (case-sensitive), or when set through the setter;
     * "TRUE" leaves it false.
     */
    boolean skipUninstallInstruction;
    SAGProvContext provContext;
    String actionTitle;

    public FixActionWrapper(IFixAction action, Map<String, String> args,
            SAGProvContext provContext) {
        this.action = action;
        this.args = args;
        this.provContext = provContext;
        if (args.get("actionTitle") != null) { //$NON-NLS-1$
            actionTitle = args.get("actionTitle"); //$NON-NLS-1$
        }
        if (args.get("skipBackup") != null && args.get("skipBackup").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            skipUninstallInstruction = true;
        }

        // Enable such OSGi actions for re-patching
        if (this.args.get("enableOnRepatch") == null) { //$NON-NLS-1$
            String actionName = this.action.getName();
            if (      actionName.equals("osgiInstall") //$NON-NLS-1$
                    || actionName.equals("osgiShutdown") //$NON-NLS-1$
                    || actionName.equals("osgiUpdate") //$NON-NLS-1$
                    || actionName.equals("osgiPublish") //$NON-NLS-1$
                    || actionName.equals("mwsUpdateOsgiProfile") //$NON-NLS-1$
                    || actionName.equals("modifyWrapperConf") //$NON-NLS-1$
                    || actionName.equals("modifySetenvScript") //$NON-NLS-1$
                    ) {
                this.args.put("enableOnRepatch", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // restartMWS likewise defaults to deferred=true unless the caller supplied deferred.
        if(this.args.get("deferred") == null && this.action.getName().equals("restartMWS")) { //$NON-NLS-1$ //$NON-NLS-2$
            this.args.put("deferred", String.valueOf(true)); //$NON-NLS-1$
        }

    }

    /**
     * This method substitutes tokens present in action arguments with run time values.
     *
     * @param context
     * @param sagProvContext
     */
    public void substituteTokens(IFixActionContext context,
            SAGProvContext sagProvContext) {
        // The context given at construction wins; the argument is used only when none was
        // supplied, and it is then kept for execute.
        if (provContext == null) {
            provContext = sagProvContext;
        }
        FixActionParser parser = provContext.getActionParser();
        // Without a parser the arguments stay unsubstituted and no error is raised.
        if (parser == null) {
            return;
        }
        for (Map.Entry<String, String> entry : args.entrySet()) {
            // setValue replaces values without adding or removing keys, which is allowed while
            // iterating the entry set.
            entry.setValue(parser.substituteToken(entry.getValue(), context));
        }
    }

    /**
     * @param context
     * @param monitor
     * @throws Exception
     */
    public IFixActionResponse execute(IFixActionContext context,
            IProgressMonitor monitor) throws Exception {
        String actionName = action.getName();
        String fixName = context.getFixId();
        String fixVersion = context.getFixVersion();
        String fixNameVersion = fixName + "_" + fixVersion; //$NON-NLS-1$
        String displayActionName = actionTitle;
        String strPhaseId = context.getPhaseId();
        if (displayActionName == null) {
            displayActionName = actionName;
        }

        StringBuilder sb = new StringBuilder();
        // Progress is read before updateActionProgress, so the message shows the share completed
        // before this action; at 100 the line equals Messages.COMPLETED_MSG.
        int progress = provContext.getActionsProgress();
        // The boundary values 100 and 0 update the context's complete-message state before the
        // counter advances.
        if (progress == 100) {
            provContext.completeMessageIsPrinted();
        } else if(progress == 0) {			
            provContext.setPrintCompleteMessage(false);
        }
        provContext.updateActionProgress();
        String displayMessage = "Executing '" + displayActionName + "' action for fix " + fixNameVersion; //$NON-NLS-1$ //$NON-NLS-2$
        // The subtask text is HTML for the progress display, while the log and console get the
        // plain message.
        sb.append("<html><body><p3>"); //$NON-NLS-1$
        sb.append(displayMessage);
        sb.append("<br>"); //$NON-NLS-1$
        sb.append("<br>"); //$NON-NLS-1$
        String progressMsg = "Completed : " + progress + "% of 100%"; //$NON-NLS-1$
        sb.append(progressMsg);
        sb.append("</p3></body></html>"); //$NON-NLS-1$
        monitor.subTask(sb.toString());
        IFixLogger logger = context.getLogger();
        logger.info(displayMessage + " args:"
                + args + " strPhaseId: " + strPhaseId);
        logger.info(progressMsg);
        logger.console(displayMessage);
        logger.console(progressMsg);
        // Exceptions thrown by the action propagate to the caller unlogged.
        IFixActionResponse resp = action.execute(context, args);
        // A null response is logged and returned as is, so callers must handle null themselves.
        if (resp == null) {
            logger.err(this.getClass(), SUM_ERROR + " Response object is Null - returned from action '" //$NON-NLS-1$
                    + displayActionName
                    + "' for fix " + fixNameVersion + " action args:" + args); //$NON-NLS-1$ //$NON-NLS-2$
            return resp;
        }
        IStatus status = resp.getStatus();
        if(status == null)
        {
            logger.err(this.getClass(), SUM_ERROR + " Null status object returned from action '" //$NON-NLS-1$
                    + displayActionName
                    + "' for fix " + fixNameVersion + " action args:" + args); //$NON-NLS-1$ //$NON-NLS-2$
            return resp;
        }
        // A non-OK status is logged with its code and message but still returned; execute does not
        // throw for it.
        if (!status.isOK())
        {
            logger.err(this.getClass(), SUM_ERROR + " Not OK status:'" //$NON-NLS-1$
                    + status.getCode()
                    + ' ' + status.getMessage()
                    + "' returned from action '" + displayActionName //$NON-NLS-1$
                    + "' for fix " + fixNameVersion + " action args:" + args, status); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return resp;
    }

    public IFixAction getAction() {
        return action;
    }

    public String getName() {
        return action.getName();
    }

    public Map<String, String> getArgs() {
        return args;
    }

    public boolean isAffectedProductAction() {
        return affectedProductAction;
    }

    public void setAffectedProductAction(boolean affectedProductAction) {
        this.affectedProductAction = affectedProductAction;
    }

    public IFixProduct getAffectedProduct() {
        return affectedProduct;
    }

    public void setAffectedProduct(IFixProduct affectedProduct) {
        this.affectedProduct = affectedProduct;
    }

    public boolean isSkipUninstallInstruction() {
        return skipUninstallInstruction;
    }

    public void setSkipUninstallInstruction(boolean skipUninstallInstruction) {
        this.skipUninstallInstruction = skipUninstallInstruction;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof FixActionWrapper)){
            return false;
        }
        FixActionWrapper other = (FixActionWrapper) o;
        if(this == other){
            return true;
        }
        if(this.action.isSingleton() && this.action == other.action){
            return true;
        }
        else {
            return this.action == other.action && "true".equalsIgnoreCase(args.get("singleton")) && "true".equalsIgnoreCase(other.args.get("singleton")) && this.args.equals(other.args);
        }
    }

    @Override
    public int hashCode(){ // always return 1, to ensure equals is called after instanceof check.
        return 1;
    }
}
