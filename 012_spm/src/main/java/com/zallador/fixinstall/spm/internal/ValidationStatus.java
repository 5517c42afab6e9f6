package com.zallador.fixinstall.spm.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class represents a formatted view of validation status
 */
public class ValidationStatus extends Status {
    /**
     * The wrapped status is null when the severity/plugin/message constructor is used; plain
     * Status behaviour then applies.
     */
    private IStatus status;

    /**
     * @param severity status severity
     * @param pluginId the plugin id
     * @param message the status message
     */
    public ValidationStatus(int severity, String pluginId, String message) {
        super(severity, pluginId, message);
    }

    /**
     * @param status the status to be formatted
     */
    public ValidationStatus(IStatus status) {
        // Severity, plugin and message are copied into the superclass, so those getters reflect
        // the wrapped status as it was at construction.
        this(status.getSeverity(), status.getPlugin(), status.getMessage());
        this.status = status;
    }

    /**
     * For a multi-status, failed children are listed one per line, with the exception text
     * preferred over the message. If nothing was listed (an OK multi-status, or no failed
     * children), every child's message is listed instead. The result is empty when there are no
     * children.
     */
    @Override
    public String getMessage() {
        if (status == null)
            return super.getMessage();
        // Note: very specific logic defined here.
        if (!status.isMultiStatus())
            return status.getMessage();

        StringBuilder sb = new StringBuilder();
        if (!status.isOK()) {
            sb.append("Validation failed due to following reason(s): "
                    + System.lineSeparator());
            // Loop through the failed children
            for (IStatus iStatus : status.getChildren()) {
                if (!iStatus.isOK()) {
                    if (iStatus.getException() != null) {
                        // the exception is preferred over the message
                        sb.append(String.format("%s%n",
                                iStatus.getException().toString()));
                    } else {
                        // default in case of no exception
                        sb.append(String.format("%s%n", iStatus.getMessage()));
                    }
                }
            }
        }
        /* Default */
        if (sb.length() == 0) {
            for (IStatus iStatus : status.getChildren())
                sb.append(String.format("%s%n", iStatus.getMessage()));
        }
        return sb.toString();
    }

    @Override
    public IStatus[] getChildren() {
        // Children come from the wrapped status, so they stay consistent with getMessage.
        if (status == null)
            return super.getChildren();
        return status.getChildren();
    }

}
