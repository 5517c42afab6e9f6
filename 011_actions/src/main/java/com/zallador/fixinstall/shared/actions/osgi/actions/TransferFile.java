/*
 * Copies the file named by the "source" argument to the path named by "target" through
 * OSGiUtils.performCopyToFile, then sets OK status on the response. When either argument is
 * missing or empty, it logs a message and returns the response without setting a status here.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class TransferFile implements IFixAction{
    /**
     * Returned by getName as this action's identifier.
     */
    public static final String TRANSFER_FILE_ACTION_NAME = "transferFile";
    public static final String SOURCE_FILE= "source";
    public static final String TARGET_FILE = "target";

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        String sourceFilePath = args.get(SOURCE_FILE);
        String targetFilePath = args.get(TARGET_FILE);
        // Both paths must be non-null and non-empty; for example, target="" falls through to the
        // else branch, and no copy is attempted.
        if (sourceFilePath != null && !sourceFilePath.isEmpty() && targetFilePath != null && !targetFilePath.isEmpty()) {
            // An exception from the copy propagates out of execute, so the OK status below is
            // never set.
            OSGiUtils.performCopyToFile(new File(sourceFilePath), new File(targetFilePath));
            response.setStatus(Status.OK_STATUS);
        } else {
            // Logged at info level only, without throwing; the caller receives a response whose
            // status this method never set.
            context.getLogger().info("Required fields! source and target argument could not be empty!");
        }


        return response;
}

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

    @Override
    public String getName() {
        return TRANSFER_FILE_ACTION_NAME;
    }

    @Override
    public boolean isSingleton() {
        // Returns false from the IFixAction isSingleton contract, the same value OsgiCleanCache
        // returns.
        return false;
    }
}
