/*
 * Stand-in for the platform manager's disk space check (outside code no registry serves): adds up
 * the bytes the named operations of a job need and compares them with the usable space.
 */
package com.zallador.plm.sd.common.management;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class OperationsDiskSpaceManager {

    private static final String PLUGIN_ID = "com.zallador.plm.sd.common";

    private final long usableSpace;
    private final Map<String, Long> operations = new LinkedHashMap<>();

    /** @param usableSpace the bytes usable on the target volume */
    public OperationsDiskSpaceManager(long usableSpace) {
        this.usableSpace = usableSpace;
    }

    /** Records (or replaces) the bytes the named operation needs. */
    public void addOperation(String name, long size) {
        operations.put(name, size);
    }

    /** @return the bytes all operations need together */
    public long calculateTotalSize() {
        return operations.values().stream().mapToLong(Long::longValue).sum();
    }

    /** @return OK when the operations fit into the usable space, an error naming both sizes when not */
    public IStatus getOperationsDiskSpaceStatus() {
        long total = calculateTotalSize();
        if (total <= usableSpace) {
            return Status.OK_STATUS;
        }
        return new Status(IStatus.ERROR, PLUGIN_ID, String.format(
                "Not enough disk space: the operations %s need %d bytes, but only %d bytes are usable.",
                operations.keySet(), total, usableSpace));
    }

    Map<String, Long> getOperations() {
        return operations;
    }
}
