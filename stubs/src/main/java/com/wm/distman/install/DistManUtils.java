/*
 * Stand-in for the installer's platform helper (outside code no registry serves): tells the
 * platform this JVM runs on from os.name and os.arch, gives its package code (WNT, W64, LNXAMD64,
 * ...) and computes SHA-256 digests of streams.
 */
package com.wm.distman.install;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class DistManUtils {

    private DistManUtils() {
    }

    private static String os() {
        return System.getProperty("os.name", "");
    }

    private static String arch() {
        return System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    }

    private static boolean is64BitX86() {
        String arch = arch();
        return arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86-64") || arch.equals("em64t")
                || arch.equals("x64");
    }

    private static boolean isX86() {
        String arch = arch();
        return arch.equals("x86") || arch.equals("i386") || arch.equals("i486") || arch.equals("i586")
                || arch.equals("i686");
    }

    private static boolean isSunOS() {
        String os = os();
        return os.startsWith("SunOS") || os.startsWith("Solaris");
    }

    private static boolean isHP() {
        return os().toUpperCase(Locale.ROOT).replace("-", "").startsWith("HPUX");
    }

    private static boolean isLinuxOS() {
        return os().startsWith("Linux");
    }

    /** Any Windows. */
    public static boolean isAnyWindows() {
        return os().startsWith("Windows");
    }

    /** 32-bit Windows (package code WNT). */
    public static boolean isWindows() {
        return isAnyWindows() && !arch().contains("64");
    }

    /** 64-bit Windows (package code W64). */
    public static boolean isWindows64() {
        return isAnyWindows() && arch().contains("64");
    }

    public static boolean isSolaris() {
        return isSunOS() && arch().startsWith("sparc");
    }

    public static boolean isSolarisAMD64() {
        return isSunOS() && (is64BitX86() || isX86());
    }

    public static boolean isHPUX() {
        return isHP() && !arch().startsWith("ia64");
    }

    public static boolean isHPUXIT() {
        return isHP() && arch().startsWith("ia64");
    }

    public static boolean isAIX() {
        return os().startsWith("AIX");
    }

    /** Linux on 32-bit x86. */
    public static boolean isLinux() {
        return isLinuxOS() && isX86();
    }

    public static boolean isLinuxAMD64() {
        return isLinuxOS() && is64BitX86();
    }

    public static boolean isLinuxS390X() {
        return isLinuxOS() && arch().equals("s390x");
    }

    public static boolean isMacOSX() {
        String os = os();
        return os.startsWith("Mac OS X") || os.startsWith("macOS");
    }

    /**
     * @return the package code of this platform, or null when the platform is none of the known
     *         ones
     */
    public static String pkgString() {
        if (isWindows()) {
            return "WNT";
        } else if (isWindows64()) {
            return "W64";
        } else if (isSolaris()) {
            return "SOL";
        } else if (isSolarisAMD64()) {
            return "SOLAMD64";
        } else if (isHPUX()) {
            return "HP11";
        } else if (isHPUXIT()) {
            return "HP11IT";
        } else if (isAIX()) {
            return "AIX";
        } else if (isLinux()) {
            return "LNX";
        } else if (isLinuxAMD64()) {
            return "LNXAMD64";
        } else if (isLinuxS390X()) {
            return "LNXS390X";
        } else if (isMacOSX()) {
            return "OSX";
        }
        return null;
    }

    /**
     * Reads the stream to its end and returns the SHA-256 digest of its bytes as lower-case hex.
     * The stream is not closed.
     */
    public static String calcSHA256(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
