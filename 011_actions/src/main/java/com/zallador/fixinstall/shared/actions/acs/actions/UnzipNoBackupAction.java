/*
 * Extracts the zip entries that match include and exclude patterns into a target directory. The
 * source defaults to the fix package and the target to the installation base directory; "dest"
 * overrides the target with a path under the base directory. Each entry is checked by match, then
 * skipped if its normalized path leaves the target. It is then created as a directory or written
 * as a file with the entry's modification time. Any exception, including a missing target
 * directory, becomes an ERROR status.
 */
package com.zallador.fixinstall.shared.actions.acs.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Unzip specified files from zip file.
 */
public class UnzipNoBackupAction implements IFixAction {

    public String getName() {
        return "unzipNoBackup";
    }

    public boolean isSingleton() {
        return false;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        try {
            String include = args.get("include");
            String exclude = args.get("exclude");
            String source = args.get("source");
            String target = args.get("target");
            String destination = args.get("dest");

            File sourceZip = null;
            // An explicit source or target is used exactly as given, so a relative path is
            // resolved against the process working directory, not the installation.
            if (source == null)
                sourceZip = context.getFixPackage();
            else
                sourceZip = new File(source);

            File targetDir = null;
            if (target == null)
                targetDir = context.getTargetInstallation().getBaseDirectory();
            else
                targetDir = new File(target);

            // "dest" takes precedence over "target" when both are given.
            if (destination != null)
                targetDir = new File(context.getTargetInstallation().getBaseDirectory(), destination);

            if (!targetDir.exists())
                throw new Exception("Target dir not exist " + targetDir.getAbsolutePath());
            if (include == null)
                include = "**/*";

            String[] includes = { include };

            String[] excludes = null;
            if (exclude != null)
                if (exclude.indexOf('+') < 0) {
                    excludes = new String[] { exclude };
                } else {
                    excludes = exclude.split("\\+");
                }

            // The message names the base directory even when target or dest points elsewhere.
            context.getLogger().console("Extracting " + include + " to "
                    + context.getTargetInstallation().getBaseDirectory());
            FileInputStream is = new FileInputStream(sourceZip);
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry zipEntry = in.getNextEntry();
            while (zipEntry != null) {
                String name = zipEntry.getName();
                if (match(name, includes, excludes)) {
                    File file = new File(targetDir, zipEntry.getName());
                    // An entry such as "../x" normalizes to a path outside targetDir and is
                    // skipped silently.
                    if (!file.toPath().normalize().startsWith(targetDir.toPath().normalize())) {
                        // Skip entries that would be written outside the target directory
                    } else if (zipEntry.isDirectory()) {
                        if (!file.exists())
                            CommonFileUtil.create(file);
                    } else {
                        File dir = file.getParentFile();
                        if (!dir.exists())
                            CommonFileUtil.create(dir);
                        FileOutputStream os = new FileOutputStream(file);
                        int len = 0;
                        // in.read returns -1 at the end of the current entry, not at the end of
                        // the archive, so each file gets only its own bytes.
                        byte[] buf = new byte[0xFFFF];
                        try {
                            while ((len = in.read(buf, 0, buf.length)) != -1)
                                os.write(buf, 0, len);
                        } finally {
                            os.close();
                        }
                        // The file's modification time is set to the time stored in the entry.
                        CommonFileUtil.lastModified(file, zipEntry.getTime());
                    }
                }
                // The entry is closed before the next one is read, including for entries that were
                // skipped.
                in.closeEntry();
                zipEntry = in.getNextEntry();
            }
            in.close();
            response.setStatus(Status.OK_STATUS);
        } catch (Exception ex) {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex));
        }
        return response;
    }

    /**
     * Exclusions are checked first, so a name that matches both lists is rejected. Backslashes in
     * the name become forward slashes, and the exclude array is rewritten in place, so later calls
     * see the converted patterns. Patterns and name are split on "/" and compared segment by
     * segment by FileSelectorUtil.matchPath. The method returns false when no include pattern
     * matches.
     */
    private boolean match(String name, String[] include, String[] exclude) {
        name = name.replace("\\", "/");
        if (exclude != null) {
            for (int i = 0; i < exclude.length; i++) {
                exclude[i] = exclude[i].replace("\\", "/");
                if (FileSelectorUtil.matchPath(exclude[i].split("/"), name.split("/"), true))
                    return false;
            }
        }
        for (int i = 0; i < include.length; i++) {
            if (FileSelectorUtil.matchPath(include[i].split("/"), name.split("/"), true))
                return true;
        }
        return false;
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }
}
