package com.zallador.fixinstall.shared.actions.shared.util;

import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Platform checks (from the os.name system property) and file helpers shared by the actions.
 */
public final class SharedUtils {

    private SharedUtils() {
    }

    private static String getOS() {
        // An unset os.name gives an empty string, so every isX check returns false instead of
        // throwing.
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows() {
        return getOS().startsWith("Windows");
    }

    public static boolean isAIX() {
        return getOS().startsWith("AIX");
    }

    public static boolean isHPUX() {
        return getOS().startsWith("HP-UX");
    }

    /**
     * Copies source over target, keeping the last-modified time; the target's folder is created
     * when missing.
     */
    public static void copy(File source, File target, IFixLogger logger) throws IOException {
        logger.debug("Copying " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
        File parent = target.getAbsoluteFile().getParentFile();
        // An existing parent is left alone; mkdirs returning false for a missing one stops the
        // copy before Files.copy runs.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent.getAbsolutePath());
        }
        // COPY_ATTRIBUTES keeps the last-modified time, and REPLACE_EXISTING lets an existing
        // target file be overwritten.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }
}
