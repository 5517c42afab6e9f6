/*
 * Stand-in for the integration server's file helpers (outside code no registry serves).
 */
package com.wm.util;

import java.io.File;
import java.io.IOException;

public final class Files {

    private Files() {
    }

    /**
     * @return true when file lies inside dir (at any depth), after resolving "..", "." and links;
     *         dir itself is no child of dir
     */
    public static boolean isChildOf(File dir, File file) {
        String base = resolve(dir);
        String path = resolve(file);
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix) && path.length() > prefix.length();
    }

    private static String resolve(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsoluteFile().toPath().normalize().toString();
        }
    }
}
