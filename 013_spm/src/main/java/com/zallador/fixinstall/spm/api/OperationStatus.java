package com.zallador.fixinstall.spm.api;

import com.zallador.plm.sd.common.StringUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * IStatus wrapper class that helps in storing additional information like operation type, duration etc..
 * @param <T> operation data
 */
public class OperationStatus<T> extends MultiStatus {

    /** operation data */
    private T data;
    
    /**
     * Operation type
     *
     */
    public enum Type {
        /** operation type INSTALL */
        INSTALL,
        /** operation type UNINSTALL */
        UNINSTALL,
        /** operation type IMAGE */
        IMAGE,
        /** operation type REPOSITORY */
        REPOSITORY
    }

    /** operation type e.g. INSTALL */
    private Type type = Type.INSTALL;

    /**
     * Starts as an empty string and has no setter in this class.
     */
    private String sumVersion = "";

    /** file sizes to be downloaded */
    private long downloadSize;
    
    /** operation duration */
    private long operationDuration;

    /**
     * Constructor
     * @param status IStatus to be wrapped
     * @param data operation data e.g. IProvisionResult
     */
    public OperationStatus(IStatus status, T data) {
        // Copies the plugin, code, message and exception of the wrapped status into this
        // MultiStatus. The severity is then derived from the added children.
        super(status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
        // A MultiStatus has its children flattened in, while a plain status becomes a single
        // child.
        if (status instanceof MultiStatus) {
            addAll(status);
        } else {
            add(status);
        }
        this.data = data;
    }

    /**
     * returns operation data
     * @return data
     */
    public T getData() {
        return data;
    }

    /**
     * returns operation type
     * @return type operation type
     */
    public Type getType() {
        return type;
    };
    
    public String getSumVersion() {
		return sumVersion;
	}

    /**
     * sets operation type
     * @param operationType operation type
     */
    public void setType(Type operationType) {
        type = operationType;
    }
    
    /**
     * sets download size
     * @param size file sizes to be downloaded
     */
    public void setDownloadSize(long size) {
        downloadSize = size;
    }
    
    /**
     * gets download size
     * @return downloadSize file sizes to be downloaded
     */
    public long getDownloadSize() {
        return downloadSize;
    }
    
    /**
     * sets operation duration
     * @param timeTaken operation duration
     */
    public void setOperationDuration(long timeTaken) {
        operationDuration = timeTaken;
    }
    
    /**
     * returns operation duration
     * @return operationDuration operation duration
     */
    public long getOperationDuration() {
        return operationDuration;
    }

    // Prefers the data's detailed message, then the children's messages, then this status's message.
    public String getDetailedMessage() {

        StringBuilder sb = new StringBuilder();

        if (data instanceof Doable) {
            String detailedMessage = ((Doable) data).getDetailedMessage();
            if (StringUtils.isNotNullAndEmpty(detailedMessage)) {
                sb.append(detailedMessage);
            }
        }

        // Child messages are used only when the data gave no text, and each child message is
        // followed by a newline.
        if (isMultiStatus() && sb.length() == 0) {
            IStatus[] children = getChildren();
            for (IStatus iStatus : children) {
                sb.append(iStatus.getMessage()).append("\n");
            }
        }

        // Last fallback, so the result is never empty unless this status's own message is empty.
        if (sb.length() == 0) {
            sb.append(getMessage());
        }

        return sb.toString();

    }

}
