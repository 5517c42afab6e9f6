/*
 * Sets the read, write and execute permissions of one file under the installation base directory,
 * applying each flag only when its argument is given. ownerOnly defaults to true and is passed to
 * every setter. The result of each setter is logged at debug level. The status is OK whether the
 * setters succeed, the file is missing or no file argument is given; only an exception produces an
 * ERROR status.
 */
package com.zallador.fixinstall.shared.actions.acs.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetFilePermissionsAction implements IFixAction {

    public String getName() {
        return "setFilePermissions";
    }

    public boolean isSingleton() {
        return false;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        try {
            IFixLogger logger = context.getLogger();

            String fileArg = args.get("file");
            String readableArg = args.get("readable");
            String writableArg = args.get("writable");
            String executableArg = args.get("executable");
            String ownerOnlyArg = args.get("ownerOnly");

            if (fileArg != null && !fileArg.trim().isEmpty()) {
                File installBaseDir = context.getTargetInstallation().getBaseDirectory();
                File file = new File(installBaseDir, fileArg);

                if (file.exists()) {
                    boolean ownerOnly = true;
                    // Handle optional argument (default is true)
                    if (ownerOnlyArg != null && !ownerOnlyArg.trim().isEmpty()) {
                        // Boolean.parseBoolean returns true only for "true", ignoring case, so a
                        // value such as "yes" gives false.
                        ownerOnly = Boolean.parseBoolean(ownerOnlyArg.trim());
                    }
                    if (readableArg != null && !readableArg.trim().isEmpty()) {
                        boolean readable = Boolean.parseBoolean(readableArg.trim());
                        // setReadable returns false when the change cannot be made, and that
                        // result is only logged, never checked.
                        logger.debug("Set readable on " + file.toString() + ": " +
                                file.setReadable(readable, ownerOnly));
                    }
                    if (writableArg != null && !writableArg.trim().isEmpty()) {
                        boolean writable = Boolean.parseBoolean(writableArg.trim());
                        logger.debug("Set writable on " + file.toString() + ": " +
                                file.setWritable(writable, ownerOnly));
                    }
                    if (executableArg != null && !executableArg.trim().isEmpty()) {
                        boolean executable = Boolean.parseBoolean(executableArg.trim());
                        logger.debug("Set executable on " + file.toString() + ": " +
                                file.setExecutable(executable, ownerOnly));
                    }
                }
            }
            // This line is also reached when the file argument is empty or the file does not
            // exist, so both cases report OK.
            response.setStatus(Status.OK_STATUS);

        } catch (Exception e) {
            // The exception message becomes the status text; nothing is logged here.
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", e.getMessage()));
        }
        return response;
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }
}
