/*
 * Stand-in for the platform manager's progress split (outside code no registry serves): divides
 * a job's progress monitor among its operations in proportion to the bytes each one needs.
 */
package com.zallador.plm.sd.common.management;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ProgressMonitorManager {

    private static final int TOTAL_WORK = 10000;

    private final OperationsDiskSpaceManager operations;
    private final SubMonitor monitor;

    public ProgressMonitorManager(OperationsDiskSpaceManager operations, IProgressMonitor monitor) {
        this.operations = operations;
        this.monitor = SubMonitor.convert(monitor, TOTAL_WORK);
    }

    /**
     * @return a monitor for the named operation, worth its share of the bytes of all operations
     *         (an equal share when no operation has a size); none for an unknown name
     */
    public SubMonitor getSubMonitor(String operation) {
        Map<String, Long> sizes = operations.getOperations();
        long total = operations.calculateTotalSize();
        Long size = sizes.get(operation);
        int work;
        if (size == null) {
            work = 0;
        } else if (total <= 0) {
            work = TOTAL_WORK / sizes.size();
        } else {
            work = (int) (TOTAL_WORK * (double) size / total);
        }
        return monitor.newChild(work);
    }

    /** @return the job's monitor, converted for splitting */
    public IProgressMonitor getConvertedProgressMonitor() {
        return monitor;
    }
}
