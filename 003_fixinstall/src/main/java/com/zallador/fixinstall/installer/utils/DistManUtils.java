/*
 * Detects the operating system and processor architecture from JVM system properties, environment
 * variables, the file system and the output of commands such as uname, and caches each answer in
 * static fields. The detected platform becomes a short code, which pkgSupported compares against
 * the code a package declares. Most detection methods have an overload that tests a given code
 * instead of the running machine. Commands run through executeCommand, which drains stdout and
 * stderr on two reader threads under size limits and returns output and exit code in an array that
 * platformBits, isLinuxAMD64 and the disk space fallback parse. The remaining helpers split
 * version strings into numeric parts and slash paths into segments.
 */
package com.zallador.fixinstall.installer.utils;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static-only helper class; every member is reached through the class name.
 */
public class DistManUtils {
    /**
     * Throwing here stops instances being made even through reflection.
     */
    private DistManUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Compared with startsWith against os.name, so any name beginning with Windows, whatever
     * version follows, counts as Windows.
     */
    private static String windowsOS = "Windows";

    private static IFixLogger logger = LoggerFactory.getLogger(DistManUtils.class);

    public static final String BAD_CREDENTIALS_ERROR_CODE = "2";

    
    public static final String AUTHORIZATION_SKIP_MESSAGE = "Server is choosen, skip UserPassWizzardPanel"; 

    public static final String INVALID_CREDENTIALS_MESSAGE = "Invalid credentials"; 
    
    
    /**
     * Each flag is a distinct power of two so several can be OR-ed into one int mask, e.g.
     * FCHECK_EXISTS | FCHECK_IS_DIR gives 0x09.
     */
    public static final int FCHECK_EXISTS = 0x01;
    public static final int FCHECK_CANNOT_READ = 0x02;
    public static final int FCHECK_CANNOT_WRITE = 0x04;
    public static final int FCHECK_IS_DIR = 0x08;
    public static final int FCHECK_IS_FILE = 0x10;
    public static final int FCHECK_IS_WRONG_TYPE = 0x20;

    /**
     * getOS writes these prefixes to the debug log so a reader of the log knows what to search
     * for.
     */
    public static final String ERROR_PREPEND = "APP_ERROR>";
    public static final String WARNING_PREPEND = "APP_WARNING>";
    public static final String INFORMATION_PREPEND = "APP_INFORMATION>";

    // 1 meg default for readin chars from command lines
    public static final long EXEC_COMMAND_MAX_READCHARS = 1000000;
    // 50 MEGs, for command runtimes
    public static final long EXEC_COMMAND_MAX_RUNCHARS = 50000000;

    // number of version parts compared
    private static final int DIGITS_IN_VERSION = 8;

    /**
     * Both letter cases are listed because matchArch in substring mode compares case-sensitively;
     * exact mode ignores case.
     */
    private static final String[] X86_64_ARCHS = { "em64t", "EM64T",
            "amd64", "AMD64", "Intel64", "intel64", "x86-64",
            "X86-64", "x86_64", "X86_64", "x64", "X64" };

    /**
     * Lazily filled caches: null means not yet detected, and once set a value is never reset.
     * Because they are protected, a subclass or same-package class that assigns one first makes
     * the matching getter return that value without detecting.
     */
    protected static String os = null;
    protected static String arch = null;
    protected static String windowsProcArch = null;
    protected static Boolean isLinuxAMD64 = null;
    /**
     * Boolean rather than boolean so null can mean the SysWOW64 check has not run yet.
     */
    private static Boolean isSysWOW64 = null;
    protected static Boolean isWin64 = null;
    protected static String platformPkgString;

    /**
     * Returns null on any non-Windows OS even if the variable is set; on Windows it returns null
     * when the variable is unset.
     */
    public static String getWindowsEnvVarVal(String variable) {
        String os = getOS();

        if (!os.startsWith(windowsOS)) {
            logger.debug("DMU> getWindowsEnvVarVal: not windows at all:"
                    + os);
            return null;
        }

        return System.getenv(variable);
    }

    /**
     * Takes the first whitespace-separated word of PROCESSOR_IDENTIFIER, e.g. a value beginning
     * "Intel64 Family 6" yields Intel64. The OS check runs before the cache check, and only a
     * successful read is cached, so a failed read is retried on each call.
     */
    public static String getWindowsProcArch() {
        String os = getOS();

        if (!os.startsWith(windowsOS)) {
            logger.debug("DMU> isWindows: not windows at all:", os);
            return null;
        }

        if (windowsProcArch != null) {
            return windowsProcArch;
        }

        String procIdent = getWindowsEnvVarVal("PROCESSOR_IDENTIFIER");
        if (procIdent == null) {
            logger.debug("DMU> problem: cannot read value of env var PROCESSOR_IDENTIFIER");
            return null;
        } else {
                // If the value holds only whitespace there is no token and the raw value is kept
                // as it is.
                StringTokenizer tokenizer = new StringTokenizer(procIdent); 
                if (tokenizer.hasMoreTokens()) {
                    procIdent = tokenizer.nextToken();
                }
                logger.debug("DMU> PROCESSOR_IDENTIFIER: ",procIdent);
                windowsProcArch = procIdent;
                return procIdent;
            }
    }

    /**
     * Reports whether %SystemRoot%\SysWOW64 exists and caches the answer. A non-Windows OS returns
     * false without caching, while a missing SystemRoot caches false.
     */
    private static boolean windowsSysWOW64Exists() {
        if (isSysWOW64 != null) {
            return isSysWOW64.booleanValue();
        }

        String os = getOS();
        if (!os.startsWith("Windows")) {
            logger.debug("DMU> isWindows: not windows at all:"+os);
            return false;
        }

        String systemRoot = getWindowsEnvVarVal("SystemRoot");
        if (systemRoot == null) {
            logger.debug("DMU> windowsSysWOW64Exists: can't find location of %SystemRoot%, assume 32 bit windows");
            isSysWOW64 = Boolean.FALSE;
            return false;
        }

        File wowDir = new File(systemRoot + File.separator + "SysWOW64");
        if (wowDir.exists()) {
            isSysWOW64 = Boolean.TRUE;
            logger.debug(wowDir +" exists, we are on 64 bit Windows");
        }
        else {
            logger.debug(wowDir + " does not exist, we are on 32 bit Windows");
            isSysWOW64 = Boolean.FALSE;
        }
        return isSysWOW64.booleanValue();
    }

    /**
     * Substring mode checks whether the given arch is a prefix of some list entry,
     * case-sensitively; e.g. EM64 matches the entry EM64T. Exact mode needs a whole-string match
     * ignoring case. An empty list always gives false.
     */
    public static boolean matchArch(String arch, String[] archs,
            boolean substring) {
        for (int i = 0; i < archs.length; i++) {
            if (substring) {
                if (archs[i].startsWith(arch)) {
                    logger.debug("DMU> procArch "+arch+" matches (startsWith) "+archs[i]);
                    return true;
                }
            } else {
                if (archs[i].equalsIgnoreCase(arch)) {
                    logger.debug("DMU> procArch "+arch+" matches (equalsIgnoreCase)"+archs[i]);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads os.name once and caches it. The banner below is logged only on that first call, since
     * later calls return from the cache.
     */
    protected static String getOS() {
        if (os != null)
            return os;

        os = System.getProperty("os.name");

        logger.debug("DM>");
        logger.debug("DM> TO FIND PRODUCT ERROR MESSAGE, SEARCH FOR THE STRING ",ERROR_PREPEND);
        logger.debug("DM>");
        logger.debug("DM> TO FIND PRODUCT WARNING MESSAGE, SEARCH FOR THE STRING ",WARNING_PREPEND);

        // Any HP-UX spelling is normalised: os.arch starting with IA64 or ia64 gives HP-UXIT,
        // anything else HP-UX. This lets isHPUX and isHPUXIT compare fixed strings.
        if (os.startsWith("HP-UX") || os.startsWith("hp-ux") ||
                os.startsWith("HPUX") || os.startsWith("hpux")) {
            String arch = System.getProperty("os.arch");
            if (arch.startsWith("IA64") || arch.startsWith("ia64"))
                os = "HP-UXIT";
            else
                os = "HP-UX";
        }

        logger.debug("DMU> os == ", os);

        return os;
    }

    /**
     * Same test as isAnyWindows, but it also logs the result on every call.
     */
    public static boolean isWindows() {
        boolean isWin = getOS().startsWith(windowsOS);
        logger.debug("isWindows: "+isWin);
        return isWin;
    }

    /**
     * The String overloads test a given platform code by exact, case-sensitive equality; a null
     * code throws NullPointerException.
     */
    public static boolean isWindows(String pkgString) {
        return (pkgString.equals("W32") || pkgString.equals("WNT"));
    }

    /**
     * Off Windows both probes fail (null processor, no SysWOW64), so this returns false. SysWOW64
     * acts as a gate; the processor name decides only when the gate passes.
     */
    public static boolean isWindows64() {
        String procArch = getWindowsProcArch();

        // make sure at least WOW64 is in place. If it's not
        // in place, then we can't have a 64 bit windows
        boolean isWOW64 = windowsSysWOW64Exists();
        if (!isWOW64) {
            return false;
        }

        // If PROCESSOR_IDENTIFIER is unreadable the JVM's own data model decides instead, so a
        // 32-bit JVM on 64-bit Windows reports false here.
        if (procArch == null) {
            // the processor could not be read, fall back on the
            // JVM data model
            int dataModel = getJVMDataModel();
            logger.debug("DMU> cannot read windows processor, the installer may incorrectly identify install platform as a result."
                            +" Relying on sun.arch.data.model=",Integer.toString(dataModel));
            return (dataModel == 64);
        }

        // check the processor against known 64 bit architecture names
        if (matchArch(procArch, X86_64_ARCHS, true)) {
            logger.debug("processor arch ",procArch," matches known 64 bit architecture, assume 64 bit");
            return true;
        } else {
            logger.debug("processor arch ",procArch," does not match any known 64 bit architectures, assume 32 bit");
            return false;
        }
    }

    public static boolean isWindows64(String pkgString) {
        return (pkgString.equals("W64"));
    }

    public static boolean isWindows95() {
        String os = getOS();
        return os.startsWith("Windows 95");
    }

    public static boolean isWindows95(String pkgString) {
        return (pkgString.equals("W32"));
    }

    /**
     * True for any Windows name that does not start with Windows 95, e.g. os.name "Windows 10"
     * gives true.
     */
    public static boolean isWindowsNT() {
        return (isWindows() && !isWindows95());
    }

    public static boolean isWindowsNT(String pkgString) {
        return (pkgString.equals("WNT"));
    }

    public static boolean isAnyWindows() {
        String os = getOS();
        return os.startsWith(windowsOS);
    }

    /**
     * Checks the running machine's code; if no code was detected, pkgSupported receives null for
     * the platform.
     */
    public static boolean isSupportedPlatform() {
        return isSupportedPlatform(pkgString());
    }

    public static boolean isSupportedPlatform(String platform) {
        return pkgSupported(platform);
    }

    /**
     * Returns false whenever either the detected code or the argument is null, unlike
     * pkgSupported, which treats two nulls as equal.
     */
    public static boolean isPlatform(String pkgString) {
        String platform = pkgString();

        if ((platform != null) && (pkgString != null))
            return platform.equals(pkgString);
        return false;
    }

    /**
     * Calls each detector in turn; on Linux the first call may run uname through isLinuxAMD64, and
     * later calls use its cached answer.
     */
    public static boolean isUNIX() {
        return isSolaris() || isHPUX() || isAIX() || isTru64()
                || isLinux() || isMacOSX() || isHPUXIT() ||
                isSolarisAMD64() || isLinuxAMD64() || isLinuxS390X();
    }

    /**
     * The ten codes for which a package marked UNIX is accepted by pkgSupported.
     */
    public static boolean isUNIX(String pkgString) {
        return (pkgString.equals("SOL") || pkgString.equals("HP11")
                || pkgString.equals("AIX") || pkgString.equals("DEC")
                || pkgString.equals("LNX") || pkgString.equals("OSX")
                || pkgString.equals("HP11IT") || pkgString.equals("SOLAMD64")
                || pkgString.equals("LNXAMD64") || pkgString.equals("LNXS390X"));
    }

    public static boolean isAnySolaris() {
        return isSolaris() || isSolarisAMD64();
    }

    public static boolean isAnySolaris(String pkgString) {
        return isSolaris(pkgString) || isSolarisAMD64(pkgString);
    }

    /**
     * Needs a SunOS, SunOs or Solaris name and an os.arch of sparc or sparcv9, ignoring case.
     */
    public static boolean isSolaris() {
        String os = getOS();
        String arch = getArch();
        return ((os.startsWith("SunOS") || os.startsWith("Solaris") || os
                .startsWith("SunOs")) && (arch.equalsIgnoreCase("sparc") || arch
                .equalsIgnoreCase("sparcv9")));
    }

    public static boolean isSolaris(String pkgString) {
        return pkgString.equals("SOL");
    }

    public static boolean isSolarisX64() {
        return isSolarisAMD64();
    }

    public static boolean isSolarisX64(String pkgString) {
        return isSolarisAMD64(pkgString);
    }

    /**
     * Accepts any listed 64-bit name, i86pc or x86, all compared exactly ignoring case, so os.arch
     * x86 on SunOS also returns true.
     */
    public static boolean isSolarisAMD64() {
        String os = getOS();
        String arch = getArch();

        if (!(os.startsWith("SunOS") || os.startsWith("Solaris") || os
                .startsWith("SunOs")))
            return false;

        if (matchArch(arch, X86_64_ARCHS, false)) {
            return true;
        }

        if (matchArch(arch, new String[] { "i86pc", "x86" }, false)) {
            return true;
        }

        return false;
    }

    public static boolean isSolarisAMD64(String pkgString) {
        return pkgString.equals("SOLAMD64");
    }

    public static boolean isAnyHPUX() {
        return isHPUX() || isHPUXIT();
    }

    public static boolean isAnyHPUX(String pkgString) {
        return isHPUX(pkgString) || isHPUXIT(pkgString);
    }

    /**
     * HP-UXIT also starts with HP-UX, so it is excluded explicitly; this relies on the
     * normalisation done in getOS.
     */
    public static boolean isHPUX() {
        String os = getOS();
        return (os.startsWith("HP-UX") && !os.equals("HP-UXIT"));
    }

    public static boolean isHPUX(String pkgString) {
        return pkgString.equals("HP11");
    }

    public static boolean isHPUXIT() {
        String os = getOS();
        return os.equals("HP-UXIT");
    }

    public static boolean isHPUXIT(String pkgString) {
        return pkgString.equals("HP11IT");
    }

    public static boolean isAIX() {
        String os = getOS();
        return os.startsWith("AIX");
    }

    public static boolean isAIX(String pkgString) {
        return pkgString.equals("AIX");
    }

    public static boolean isTru64() {
        String os = getOS();
        return os.startsWith("OSF1");
    }

    public static boolean isTru64(String pkgString) {
        return pkgString.equals("DEC");
    }

    public static boolean isAnyLinux() {
        return (isLinux() || isLinuxAMD64() || isLinuxS390() || isLinuxS390X());
    }

    public static boolean isAnyLinux(String pkgString) {
        return (isLinux(pkgString) || isLinuxAMD64(pkgString)
                || isLinuxS390(pkgString) || isLinuxS390X(pkgString));
    }

    public static boolean isLinuxX86() {
        return isLinux();
    }

    public static boolean isLinuxX86(String pkgString) {
        return isLinux(pkgString);
    }

    public static boolean isLinux() {
        // amd64 may also be reported as x86, so rule out amd64 first
        if (isLinuxAMD64()) {
            return false;
        }

        String os = getOS();
        String arch = getArch();
        // Only x86 or i386, in any case, count; any other arch name returns false here.
        return os.startsWith("Linux") &&
                (arch.equalsIgnoreCase("x86") || arch.equalsIgnoreCase("i386"));
    }

    public static boolean isLinux(String pkgString) {
        return pkgString.equals("LNX");
    }

    public static boolean isLinuxX64() {
        return isLinuxAMD64();
    }

    public static boolean isLinuxX64(String pkgString) {
        return isLinuxAMD64(pkgString);
    }

    /**
     * getOS runs before the cache check. Windows, AS400 and non-Linux systems return false without
     * caching; on Linux the answer from uname is cached.
     */
    public static boolean isLinuxAMD64() {
        String os = getOS();
        if (isLinuxAMD64 != null)
            return isLinuxAMD64.booleanValue();

        if (isAnyWindows() || isAS400()) {
            return false;
        }

        logger.debug("DMU> not windows or AS400");

        if (!os.startsWith("Linux")) {
            return false;
        }

        // executeCommand returns null when the command cannot be started or is interrupted, and
        // that is cached as not AMD64.
        Object[] unameResult = executeCommand(new String[] { "/bin/uname",
                "-p" }, null, true);
        if (unameResult == null) {
            isLinuxAMD64 = Boolean.FALSE;
            return false;
        }
        // Index 2 holds the exit code as an Integer; only its presence is checked, not its value.
        // Index 0 holds the captured stdout.
        if (unameResult[2] != null && unameResult[2] instanceof Integer) {
            String proc = (String) unameResult[0];
            proc = proc.trim();
            logger.debug("DMU> uname -p returns: "+proc);

            // Exact match ignoring case, so trailing whitespace is trimmed first; e.g. "x86_64\n"
            // becomes x86_64 and matches.
            if (matchArch(proc, X86_64_ARCHS, false)) {
                isLinuxAMD64 = Boolean.TRUE;
                return true;
            }
            
            // Second probe: uname -m output is tested the same way when the -p output did not
            // match.
            unameResult = executeCommand(new String[] { "/bin/uname",
                    "-m" }, null, true);
            if (unameResult[2] != null && unameResult[2] instanceof Integer) {
                proc = (String) unameResult[0];
                proc = proc.trim();
                logger.debug("DMU> uname -m returns: "+proc);

                if (matchArch(proc, X86_64_ARCHS, false)) {
                    isLinuxAMD64 = Boolean.TRUE;
                    return true;
                }
                isLinuxAMD64 = Boolean.FALSE;
                return false;                
            }
            isLinuxAMD64 = Boolean.FALSE;
            return false;
        } else {
            isLinuxAMD64 = Boolean.FALSE;
            return false;
        }
    }

    public static boolean isLinuxAMD64(String pkgString) {
        return pkgString.equals("LNXAMD64");
    }

    /**
     * Tests only for the release files, in this order, so SuSE wins when both exist. Returns null
     * if neither exists, and it does not check the OS.
     */
    public static String getLinuxType() {
        if (new File("/etc/SuSE-release").exists()) {
            logger.debug("DMU> SuSE linux detected");
            return "SuSE";
        } else if (new File("/etc/redhat-release").exists()) {
            logger.debug("DMU> redhat linux detected");
            return "redhat";
        } else {
            return null;
        }
    }

    public static boolean isMacOSX() {
        String os = getOS();
        return os.startsWith("Mac OS X");
    }

    public static boolean isMacOSX(String pkgString) {
        return pkgString.equals("OSX");
    }

    public static boolean isAS400() {
        String os = getOS();
        return os.startsWith("OS/400");
    }

    public static boolean isAS400(String pkgString) {
        return pkgString.equals("AS400");
    }

    public static boolean isLinuxS390() {
        String os = getOS();
        String arch = getArch();

        // Case-sensitive exact match, so s390x does not count as s390.
        return os.startsWith("Linux") && arch.equals("s390");
    }

    public static boolean isLinuxS390(String pkgString) {
        if (pkgString.equals("LNXS390")) {
            return true;
        }
        return false;
    }

    public static boolean isLinuxS390X() {
        String os = getOS();
        String arch = getArch();

        if (os.startsWith("Linux") && arch.equals("s390x")) {
            return true;
        }
        return false;
    }

    public static boolean isLinuxS390X(String pkgString) {
        return pkgString.equals("LNXS390X");
    }

    /**
     * Caches os.arch; if the property is missing the field stays null and the property is read
     * again next call.
     */
    protected static String getArch() {
        if (arch != null)
            return arch;

        arch = System.getProperty("os.arch");

        return arch;
    }

    /**
     * numDigits of -1 never equals i + 1 in the loop, so all DIGITS_IN_VERSION parts are compared.
     */
    public static int compareVersions(String aVersion, String bVersion) {
        return compareVersions(aVersion, bVersion, -1);
    }

    /**
     * Returns -1, 0 or 1. A null version sorts before any non-null one, and numDigits 0 makes any
     * two non-null versions equal. Missing parts count as zero, so 1.2 equals 1.2.0. With
     * numDigits 2, 1.2.3 against 1.2.9 stops after two parts and gives 0; with -1 it gives -1.
     */
    public static int compareVersions(String aVersion, String bVersion,
            int numDigits) {
        if (aVersion == null && bVersion == null) {
            return 0;
        } else if (aVersion == null) {
            return -1;
        } else if (bVersion == null) {
            return 1;
        } else if (numDigits == 0) {
            return 0;
        }

        // Removes the 8-character prefix "Version " so that text such as "Version 3.1" compares as
        // 3.1.
        if (aVersion.startsWith("Version ")) {
            aVersion = aVersion.substring(8);
        }
        if (bVersion.startsWith("Version ")) {
            bVersion = bVersion.substring(8);
        }

        int[] aVersionInfo = extractVersionInfo(aVersion);
        int[] bVersionInfo = extractVersionInfo(bVersion);

        for (int i = 0; i < DIGITS_IN_VERSION; i++) {
            if (aVersionInfo[i] < bVersionInfo[i]) {
                return -1;
            } else if (aVersionInfo[i] > bVersionInfo[i]) {
                return 1;
            }

            if (numDigits == i + 1)
                return 0;
        }
        return 0;
    }

    /**
     * Always returns DIGITS_IN_VERSION slots, zero-filled past the parsed parts. A part that is
     * not a plain integer becomes 0, e.g. 1.2.beta gives 1, 2, 0, 0 and so on.
     */
    public static int[] extractVersionInfo(String version) {
        int[] retArray = new int[DIGITS_IN_VERSION];
        String[] versionStrings = extractVersionStrings(version);

        for (int i = 0; i < versionStrings.length; i++) {
            try {
                retArray[i] = Integer.parseInt(versionStrings[i]);
            } catch (NumberFormatException nfe) {
                retArray[i] = 0;
            }
        }

        return retArray;
    }

    /**
     * The last underscore takes priority over the last hyphen, e.g. my-tool_2.5 splits at the
     * underscore. With neither separator the index is 0, meaning use the whole string.
     */
    private static int getIndexForExtractingVersion(String productAndVersion) {
        int index;
        if (productAndVersion.contains("_")) {
            index = productAndVersion.lastIndexOf('_');
        } else if (productAndVersion.contains("-")) {
            index = productAndVersion.lastIndexOf('-');
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Keeps the text after the separator and splits it on dots, e.g. tool_3.10.2 gives 3, 10 and
     * 2. StringTokenizer drops empty tokens, so 1..2 gives just 1 and 2. A separator at position 0
     * also yields index 0, so the whole string is used.
     */
    public static String[] extractVersionStrings(String productAndVersion) {
        int index = getIndexForExtractingVersion(productAndVersion);
        String version = productAndVersion.substring((index == 0) ? index : index + 1);
        StringTokenizer tokens = new StringTokenizer(version, ".");

        List<String> tokenArray = new ArrayList<String>();
        while (tokens.hasMoreTokens()) {
            String nextToken = tokens.nextToken();
            tokenArray.add(nextToken);
        }
        return tokenArray.toArray(new String[tokenArray.size()]);
    }

    /**
     * On Linux, s390 returns 31 and s390x returns 64 before any property is read. Otherwise it
     * uses sun.arch.data.model, then com.ibm.vm.bitmode, and failing both it guesses from os.arch:
     * amd64 contains 64 and gives 64, x86 gives 32. A non-numeric property value makes parseInt
     * throw NumberFormatException.
     */
    public static int getJVMDataModel() {
        String model = System.getProperty("sun.arch.data.model");
        // is this was an ibm vm it will be here
        String ibmModel = System.getProperty("com.ibm.vm.bitmode");
        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        
        if (os.equalsIgnoreCase("linux")) {
            if (osArch.equalsIgnoreCase("s390"))                
                return 31;
            else
            if (osArch.equalsIgnoreCase("s390x"))
                return 64;
        }
        
        if (model == null && ibmModel != null)
            model = ibmModel;

        if (model == null) {
            if (osArch == null)
                return 32;
            if (osArch != null && osArch.indexOf("64") != -1)
                return 64;
            else
                return 32;
        } else
            return Integer.parseInt(model);
    }

    /**
     * The first test that matches wins, e.g. os.name Linux with os.arch x86 but uname reporting
     * x86_64 fails isLinux and ends at LNXAMD64. If nothing matches, the result is null and is
     * recomputed on the next call, since only a non-null code short-circuits.
     */
    public static String pkgString() {
        if (platformPkgString != null)
            return platformPkgString;

        if (isWindowsNT())
            platformPkgString = "WNT";
        else if (isSolaris())
            platformPkgString = "SOL";
        else if (isHPUX())
            platformPkgString = "HP11";
        else if (isAIX())
            platformPkgString = "AIX";
        else if (isTru64())
            platformPkgString = "DEC";
        else if (isWindows95())
            platformPkgString = "W32";
        else if (isLinux())
            platformPkgString = "LNX";
        else if (isMacOSX())
            platformPkgString = "OSX";
        else if (isAS400())
            platformPkgString = "AS400";
        else if (isHPUXIT())
            platformPkgString = "HP11IT";
        else if (isLinuxS390())
            platformPkgString = "LNXS390";
        else if (isSolarisAMD64())
            platformPkgString = "SOLAMD64";
        else if (isLinuxAMD64())
            platformPkgString = "LNXAMD64";
        else if (isWindows64())
            platformPkgString = "W64";
        else if (isLinuxS390X())
            platformPkgString = "LNXS390X";
        else if (isLinuxS390())
            platformPkgString = "LNXS390";

        return platformPkgString;
    }

    public static boolean pkgSupported(String pkgString) {
        return pkgSupported(pkgString, pkgString());
    }

    /**
     * Equal codes, including two nulls, are accepted. ALL accepts any non-null platform, and UNIX
     * accepts any code in isUNIX(String). A W32 package is also accepted on a WNT platform, but
     * pkgSupported("WNT", "W32") is false. The other platform checks accept a package code that
     * equals the platform code.
     */
    public static boolean pkgSupported(String pkgString, String platform) {
        if (safeEquals(pkgString, platform))
            return true;

        if (pkgString == null)
            return false;

        if (platform == null)
            return false;

        if (pkgString.equals("ALL"))
            return true;

        if (isUNIX(platform) && pkgString.equals("UNIX"))
            return true;

        if (isWindowsNT(platform)) {
            if (pkgString.equals("W32") || pkgString.equals("WNT"))
                return true;
        }

        if (isWindows95(platform) && pkgString.equals("W32"))
            return true;

        if (isWindows64(platform) && pkgString.equals("W64"))
            return true;

        if (isSolaris(platform) && pkgString.equals("SOL"))
            return true;

        if (isHPUX(platform) && pkgString.equals("HP11"))
            return true;

        if (isAIX(platform) && pkgString.equals("AIX"))
            return true;

        if (isTru64(platform) && pkgString.equals("DEC"))
            return true;

        if (isLinux(platform) && pkgString.equals("LNX"))
            return true;

        if (isMacOSX(platform) && pkgString.equals("OSX"))
            return true;

        if (isAS400(platform) && pkgString.equals("AS400"))
            return true;

        if (isHPUXIT(platform) && pkgString.equals("HP11IT"))
            return true;

        if (isLinuxS390(platform) && pkgString.equals("LNXS390"))
            return true;

        if (isSolarisAMD64(platform) && pkgString.equals("SOLAMD64"))
            return true;

        if (isLinuxAMD64(platform) && pkgString.equals("LNXAMD64"))
            return true;

        if (isLinuxS390X(platform) && pkgString.equals("LNXS390X"))
            return true;

        return false;
    }

    /**
     * Null-aware equality: two nulls are equal, one null is unequal, and otherwise o1.equals(o2)
     * decides.
     */
    public static boolean safeEquals(Object o1, Object o2) {
        if (o1 == null && o2 == null)
            return true;

        if ((o1 == null && o2 != null) || (o1 != null && o2 == null))
            return false;

        return o1.equals(o2);
    }

    /**
     * Runs with no working directory, no output files, the default size limits and the built-in
     * readers. With waitFor true the result is {stdout String, stderr String, Integer exit code}.
     * Null means the command was started without waiting, could not be started, or the wait was
     * interrupted; the exception message is logged.
     */
    public static Object[] executeCommand(String[] command, String[] envp,
            boolean waitFor) {
        try {
            return execCommandInternal(command, envp,
                    waitFor, null, null, null,
                    EXEC_COMMAND_MAX_READCHARS,
                    EXEC_COMMAND_MAX_RUNCHARS, null, null);
        } catch (IOException io) {
            logger.error(io.getMessage());
            return null;
        } catch (InterruptedException ie) {
            logger.error(ie.getMessage());
            return null;
        }
    }

    /**
     * Waits for the process only when waitFor is true. Output goes either to the given files or to
     * in-memory buffers, and custom runnables replace the built-in readers. Reader IOExceptions
     * are rethrown on the calling thread after both readers finish, stdout's first.
     */
    protected static Object[] execCommandInternal(final String[] command,
            final String[] envp, boolean waitFor, final File workingDir,
            final File stdOutFile, final File stdErrFile,
            final long maxReadChars, final long maxRunChars,
            InputStreamRunnable stdOutRunnable, InputStreamRunnable stdErrRunnable)
            throws IOException, InterruptedException {
        // A null command launches nothing and returns null.
        if (command == null)
            return null;

        int returnVal = 0;
        boolean customReaders = false;

        logger.debug("DMU> execCommandInternal ("+command[0]+")");
        if (command.length > 1) {
            logger.debug("args: ");
        } else {
            logger.debug("");
        }

        for (int i = 1; i < command.length; i++) {
            logger.debug(Integer.toString(i) + " : " + command[i]);
        }
        if (!waitFor) {
            logger.debug("DMU> Don't wait for the command, spin off a thread");
            // Copies the arrays so that a caller changing them after this method returns cannot
            // alter what the background thread executes.
            final String[] commandCopy = new String[command.length];
            System.arraycopy(command, 0, commandCopy, 0, command.length);

            final String[] envpCopy = envp == null ? null : new String[envp.length];
            if (envp != null) {
                System.arraycopy(envp, 0, envpCopy, 0, envp.length);
            }

            final File workingDirCopy = workingDir;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OutputStream os = null;

                    try {
                        Process process = Runtime.getRuntime().exec(
                                commandCopy, envpCopy, workingDirCopy);
                        // Closes the process's stdin at once; os is then set to null so the
                        // finally block does not close it a second time. No output is read and
                        // nothing waits for the process in this mode.
                        os = process.getOutputStream();
                        os.flush();
                        os.close();
                        os = null;
                    } catch (IOException io) {
                        logger.debug("DMU> io exception: " + io);
                    } finally {
                        DistManUtils.safeClose(os);
                    }
                }
            });

            t.start();

            logger.debug("DMU> Thread spun off, return null\n");

            // The no-wait mode always returns null, so callers cannot tell it apart from a launch
            // failure.
            return null;
        }

        logger.debug("DMU> Launch process");
        Process process = Runtime.getRuntime().exec(command, envp,
                workingDir);
        
        logger.debug("DMU> Flush output stream");
        // Closing stdin means a command that reads input sees end-of-file instead of blocking
        // forever.
        process.getOutputStream().flush();
        
        logger.debug("DMU> Close output stream");
        process.getOutputStream().close();

        CommandStreamReader stdOutCSR = null;
        CommandStreamReader stdErrCSR = null;

        // Supplying only a stdout runnable marks customReaders; the stderr runnable is replaced
        // separately and does not affect that flag.
        if (stdOutRunnable == null) {
            stdOutCSR = new CommandStreamReader("stdout", maxReadChars,
                    maxRunChars, stdOutFile);
            stdOutRunnable = stdOutCSR;
        } else {
            customReaders = true;
        }

        if (stdErrRunnable == null) {
            stdErrCSR = new CommandStreamReader("stderr", maxReadChars,
                    maxRunChars, stdErrFile);
            stdErrRunnable = stdErrCSR;
        }

        // The streams are attached before the threads start, so each reader has its stream when
        // run begins.
        stdOutRunnable.setInputStream(process.getInputStream());
        stdErrRunnable.setInputStream(process.getErrorStream());

        Thread stdOutReader = new Thread(stdOutRunnable);
        Thread stdErrReader = new Thread(stdErrRunnable);

        stdOutReader.start();
        stdErrReader.start();

        // Both streams are drained concurrently, so a process that fills one pipe buffer does not
        // block while this thread waits for it to exit.
        process.waitFor();

        returnVal = process.exitValue();
        logger.debug("DMU> Exit code: " + Integer.toString(returnVal));

        // Exit of the process does not mean the readers have consumed all buffered output; joining
        // guarantees the buffers and files are complete before they are used.
        stdOutReader.join();
        stdErrReader.join();

        if (stdOutRunnable.getIOException() != null) {
            throw stdOutRunnable.getIOException();
        }

        if (stdErrRunnable.getIOException() != null) {
            throw stdErrRunnable.getIOException();
        }

        // The one-element result is returned only when a stdout runnable was supplied, because the
        // captured output then lives in that runnable.
        if (customReaders) {
            // custom readers keep the output, only the exit code is returned
            return new Object[] { Integer.valueOf(returnVal) };
        }

        // On failure, up to about 5120 characters of each stream are logged; logOutput can throw
        // IOException when it rereads an output file.
        if (returnVal != 0) {
            logger.debug("DMU> command ", command[0], " returned a non-zero exit code");
            stdOutCSR.logOutput();
            stdErrCSR.logOutput();
        }

        Object[] retVal = new Object[3];

        // When output went to a file, the reader has no buffer and the matching slot stays null.
        StringBuffer stdOutBuffer = stdOutCSR.getStringBuffer();
        retVal[0] = null;
        if (stdOutBuffer != null) {
            retVal[0] = stdOutBuffer.toString();
        }

        StringBuffer stdErrBuffer = stdErrCSR.getStringBuffer();
        retVal[1] = null;
        if (stdErrBuffer != null) {
            retVal[1] = stdErrBuffer.toString();
        }

        retVal[2] = Integer.valueOf(returnVal);
        
        return retVal;
    }

    /**
     * Null counts as already closed and returns true. A failed close is logged and returns false
     * instead of throwing.
     */
    public static boolean safeClose(OutputStream os) {
        if (os == null)
            return true;

        try {
            os.close();
            return true;
        } catch (IOException ioe) {
            logger.debug("DMU> safeClose: failed to close the OutputStream"
                    + ioe.getMessage());
            return false;
        }
    }

    /**
     * Reads one process stream line by line into either a FileWriter or a StringBuffer (exactly
     * one is set, chosen by whether outputFile is null). It stores any IOException for the
     * launching thread, because run cannot throw it.
     */
    private static class CommandStreamReader implements
            InputStreamRunnable {
        private InputStream is;

        private long maxReadChars;

        private long maxRunChars;

        private FileWriter fw;

        private String type;

        private File outputFile;

        private IOException ioe;

        private StringBuffer sb;

        public CommandStreamReader(String type, long maxReadChars,
                long maxRunChars, File outputFile) throws IOException {
            logger.debug("DMU> Examine " + type + " output");

            this.type = type;

    
            // Limits below 5120 are raised to 6020; the defaults of 1,000,000 and 50,000,000 pass
            // through unchanged.
            if (maxReadChars < 5120)
                maxReadChars = 6020;
            if (maxRunChars < 5120)
                maxRunChars = 6020;

            this.maxReadChars = maxReadChars;
            this.maxRunChars = maxRunChars;
            this.outputFile = outputFile;

            ioe = null;
            fw = null;
            sb = null;

            // Opening the FileWriter creates or truncates the file; a failure here propagates out
            // of execCommandInternal after the process has already been started.
            if (outputFile != null) {
                fw = new FileWriter(outputFile);
            } else {
                sb = new StringBuffer();
            }
        }

        public void setInputStream(InputStream is) {
            this.is = is;
        }

        public InputStream getInputStream() {
            return is;
        }

        public void setIOException(IOException ioe) {
            this.ioe = ioe;
        }

        public IOException getIOException() {
            return ioe;
        }

        public StringBuffer getStringBuffer() {
            return sb;
        }

        /**
         * An IOException is kept in ioe and checked by execCommandInternal after join.
         */
        public void run() {
            try {
                readCommandStream();
            } catch (IOException ioe) {
                this.ioe = ioe;
            }
        }

        /**
         * lineChars is a running total across all lines, excluding line terminators. After
         * maxReadChars, lines are no longer stored, but reading continues so the pipe is drained
         * and only the final line is kept. After maxRunChars, reading stops and that final line is
         * discarded too.
         */
        private void readCommandStream() throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            String lastLine = null;
            long lineChars = 0;
            boolean ignoreInput = false;

            while ((line = br.readLine()) != null) {
                lineChars += line.length();

                if (!ignoreInput) {
                    // The line that pushes the total past the limit is itself not stored; it only
                    // becomes the candidate last line.
                    if (lineChars > maxReadChars) {
                        logger.debug("DMU> command output exceeded "
                                        + maxReadChars
                                        + " characters, skipping output until the end");
                        ignoreInput = true;
                    }
                }

                // With the defaults, about 1,000,000 characters are stored, and reading stops once
                // the total passes 50,000,000.
                if (lineChars > maxRunChars) {
                    logger.debug("DMU> command output exceeded "
                            + maxRunChars + " characters, aborting command");
                    lastLine = null;
                    break;
                }

                if (ignoreInput) {
                    lastLine = line;
                    continue;
                }

                // readLine strips \n, \r\n or \r, so each stored line ends with the platform's
                // line separator instead.
                if (fw != null) {
                    fw.write(line + DistManUtils.getLineSeparator());
                } else {
                    sb.append(line + DistManUtils.getLineSeparator());
                }
            }

            br.close();
            br = null;

            // When output was truncated, the last line seen is appended so the end of the output
            // is still available.
            if (lastLine != null) {
                if (fw != null) {
                    fw.write(lastLine + DistManUtils.getLineSeparator());
                } else {
                    sb.append(lastLine + DistManUtils.getLineSeparator());
                }
            }

            // Closing the writer flushes it, so logOutput and callers see the complete file after
            // join.
            if (fw != null) {
                fw.close();
                fw = null;
            }
        }

        /**
         * In file mode, lines are logged until the running count passes 5120 characters, and the
         * line that crosses the limit is still logged. In buffer mode, the first 5120 characters
         * are split on \n or \r\n, so the last logged line may be cut short. An empty or missing
         * file, or an empty buffer, logs nothing.
         */
        public void logOutput() throws IOException {
            if (outputFile != null) {
                if (!outputFile.exists() || outputFile.length() == 0) {
                    return;
                }

                BufferedReader br = new BufferedReader(new FileReader(
                        outputFile));

                int charsRead = 0;
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.debug("DMU> ", type, " output: ", line);
                    charsRead += line.length();

                    if (charsRead > 5120) {
                        break;
                    }
                }
                br.close();
            } else {
                if (sb.length() == 0) {
                    return;
                }

                String first5K = sb.substring(0,
                        sb.length() > 5120 ? 5120 : sb.length());

                String[] lines = first5K.split("\\r?\\n");
                if (lines == null)
                    return;

                for (int i = 0; i < lines.length; i++) {
                    logger.debug("DMU> ", type, " output: ", lines[i]);
                }
            }
        }
    }



    /**
     * Read on every call from the current system properties.
     */
    public static String getLineSeparator() {
        Properties sysProps = System.getProperties();

        return sysProps.getProperty("line.separator");
    }

    /**
     * Picks a bit-width query command per platform and returns its trimmed output, e.g. "64".
     * Returns null on any other platform or when the command fails.
     */
    public static String platformBits() {
        if (isAIX()) {
            return platformBits(new String[] { "/usr/bin/getconf",
                    "KERNEL_BITMODE" });
        } else if (isSolaris() || isSolarisAMD64()) {
            return platformBits(new String[] { "/usr/bin/isainfo", "-b" });
        } else if (isHPUX()) {
            return platformBits(new String[] { "/bin/getconf", "KERNEL_BITS" });
        } else if (isLinux() || isLinuxAMD64()) {
            return platformBits(new String[] { "/usr/bin/getconf", "LONG_BIT" });
        } else {
            return null;
        }
    }

    /**
     * Returns null when the command cannot run or exits non-zero; otherwise returns stdout trimmed
     * of surrounding whitespace and newlines.
     */
    public static String platformBits(String[] argv) {
        Object[] result = executeCommand(argv, null, true);
        if (result == null)
            return null;

        if (result[2] != null && result[2] instanceof Integer) {
            if (((Integer) result[2]).intValue() != 0) {
                return null;
            } else {
                logger.debug("DMU> platformBits: "
                                + (String) result[0]);
                return ((String) result[0]).trim();
            }
        }

        return null;
    }

    /**
     * Returns bytes free, or -1 for a null directory or a failed fallback. File.getUsableSpace
     * reports 0 for a path that does not exist as well as for a full disk, and either case falls
     * through to the command-based method.
     */
    public static long diskSpaceFree(File dir) {
        if (dir == null)
            return -1;

        long usableSpace = dir.getUsableSpace();
        if (usableSpace != 0)
            return dir.getUsableSpace();

        logger.debug("Java reports 0 bytes free in ",dir.getAbsolutePath()," fall back to previous method of",
                " calculating disk space");

        // Java reported no usable space, fall back on parsing the
        // output of the platform's disk space command
        return DistManUtils.diskSpaceFreeInternal(dir);
    }

    /**
     * Walks up to the nearest existing ancestor, e.g. /opt/app/new with only /opt present gives
     * /opt. It then runs DIR on Windows or df -k on Unix and parses the number out of the output.
     */
    private static long diskSpaceFreeInternal(File dir) {
        while (dir != null && !dir.exists() && !dir.isDirectory()) {
            logger.debug("DMU> diskSpaceFree "+dir.getAbsolutePath() +
                    " does not exist, look at parent: "+dir.getParentFile().getAbsolutePath());
            dir = dir.getParentFile();
        }

        if (dir == null)
            return -1;

        String filename = dir.getAbsolutePath();
        int lineIndex = -1;
        int columnIndex = -1;

        if (isAnyWindows()) {
            // DIR /-c prints sizes without thousands separators. The call asks for the last number
            // on the last line, takes digits out of mixed tokens, and neither skips nor merges
            // lines.
            String[] command = new String[] { "CMD.EXE", "/C", "DIR", "/-c",
                    filename };
            return diskSpaceFree(filename, command, lineIndex, columnIndex,
                    false, false, false);
        }

        // do variations for various Unix platforms
        String[] command = new String[] { "/bin/df", "-k", filename };

        String pkgString = pkgString();

        if (pkgString == null) {
            // unknown platform, default to LNXAMD64
            logger.debug("Trying to calculate disk space on an unknown platform, default to "+
                                               "LNXAMD64. For better results try -fakePlatform");
            pkgString = "LNXAMD64";
        }

        // On these Linux codes, -kP selects POSIX output, which keeps each filesystem on one line
        // in a fixed column order.
        if (pkgString.equals("LNX") || pkgString.equals("LNXAMD64") ||
                pkgString.equals("LNXS390X")) {
            command[1] = "-kP";
        }

        // Column indexes count only tokens made wholly of digits, from 0. HP-UX uses index 1 and
        // keeps the first line; AIX uses index 1; the others use index 2 and skip the header.
        boolean skipFirstLine = true;

        String [] hpPkgs = new String [] { "HP11", "HP11IT" };
        for (int i = 0; i < hpPkgs.length; i++) {
            if (hpPkgs[i].equals(pkgString)) {
                columnIndex = 1;
                skipFirstLine = false;
            }
        }

        String [] aixPkgs = new String [] { "AIX" };
        for (int i = 0; i < aixPkgs.length; i++) {
            if (aixPkgs[i].equals(pkgString)) {
                columnIndex = 1;
            }
        }

        String [] otherPkgs = new String [] { "SOL", "SOLAMD64", "OSX",
                "LNX", "LNXAMD64", "LNXS390X" };
        for (int i = 0; i < otherPkgs.length; i++) {
            if (otherPkgs[i].equals(pkgString)) {
                columnIndex = 2;
            }
        }

        if (columnIndex == -1) {
            logger.debug("DMU> WARNING: cannot calculate disk space free on platform "
                            + pkgString);
            return -1;
        }

        // Example for df -kP output line "/dev/sda1 1000 400 600 40% /": the pure numbers are
        // 1000, 400 and 600, so index 2 gives 600 KB, returned below as 614400 bytes.
        long diskSpaceFree = diskSpaceFree(filename, command, lineIndex,
                columnIndex, true, skipFirstLine, true);

        if (diskSpaceFree == -1) {
            logger.debug("DMU> could not figure out disk space free");
            return -1;
        }

        // df -k reports in 1024-byte blocks, so this converts kilobytes to bytes.
        return diskSpaceFree * 1024;
    }

    /**
     * Runs the command and pulls one number from its output. lineIndex -1 means the last line, or
     * the merged line when mergeLines is set; columnIndex -1 means the last number on that line.
     * Any failure to run, a non-zero exit, missing output or an unparsable number gives -1.
     */
    private static long diskSpaceFree(String filename, String[] command,
            int lineIndex, int columnIndex, boolean pureNumberBlocks,
            boolean skipFirstLine, boolean mergeLines) {
        Object[] retData = null;

        try {
            // block until the process terminates
            retData = executeCommand(command, null, true);
        } catch (Exception e) {
            logger.debug("DMU> Exception running disk space check: "+e);
            return -1;
        }

        if (retData == null) {
            logger.debug("DMU> disk space check could not be run");
            return -1;
        }

        // Index 2 always holds an Integer here, because executeCommand with the built-in readers
        // returns the three-slot array.
        if (((Integer) retData[2]).intValue() != 0) {
            logger.debug("DMU> diskSpaceFreeWindows on " + filename
                            + " failed");
            return -1;
        }

        String output = (String) retData[0];
        if (output == null) {
            logger.debug("DMU> disk space free windows: no output");
            return -1;
        }

        // tokenize the line, looking around lineIndex
        // lineIndex can be -1, meaning the last line
        StringTokenizer tokenizer = new StringTokenizer(output,
                getLineSeparator(), false);
        int index = 0;
        String line = null;
        String numberBlock = null;
        StringBuffer singleLine = null;

        while (tokenizer.hasMoreTokens()) {
            line = tokenizer.nextToken();

            if (skipFirstLine && index == 0) {
                // on Unix the first line is the labels, we don't need
                // to do anything on this line
                index++;
                continue;
            }

            // Merging joins every remaining line with spaces, so a filesystem entry wrapped over
            // two lines is read as one line. It also means the lineIndex test below is never
            // reached.
            if (mergeLines) {
                if (singleLine == null) {
                    singleLine = new StringBuffer();
                    singleLine.append(line);
                } else {
                    singleLine.append(" " + line);
                }
                index++;
                continue;
            }

            if (index == lineIndex) {
                logger.debug("DMU> extract index "
                        + columnIndex + " out of disk space free line: "
                        + line);
                numberBlock = extractNumber(line, columnIndex,
                        pureNumberBlocks);
                break;
            }

            index++;
        }

        // The merged text replaces the last line, so the lineIndex -1 branch parses it.
        if (singleLine != null) {
            line = singleLine.toString();
        }

        if (lineIndex == -1) {
            // -1 means use the last (or merged) line
            logger.debug("DMU> extract index " + columnIndex
                            + " out of disk space free line: " + line);
            numberBlock = extractNumber(line, columnIndex,
                    pureNumberBlocks);
        }

        if (numberBlock == null) {
            logger.debug("DMU> could not parse disk space out");
            return -1;
        }

        long diskSpaceFree = -1;

        // A number too large for long, or an empty block, leaves the result at -1.
        try {
            diskSpaceFree = Long.parseLong(numberBlock);
        } catch (NumberFormatException nfe) {
            logger.debug("DMU> NumberFormatException in disk space free: "+nfe);
        }

        return diskSpaceFree;
    }

    /**
     * Splits the line on whitespace and keeps, for each token, only its digits. In pure mode a
     * token with any non-digit, such as 45% or /dev/sda1, is skipped. Otherwise digits are taken
     * from mixed tokens, e.g. 1,234 becomes 1234. whichNum counts accepted tokens from 0, -1 picks
     * the last, and an index past the end gives null.
     */
    private static String extractNumber(String line,
            int whichNum, boolean pureNumberBlocks) {
        int numberBlockCount = 0;
        String numberBlock = null;
        StringTokenizer tokenizer = new StringTokenizer(line);

        while (tokenizer.hasMoreTokens()) {
            String numBlock = tokenizer.nextToken();

            boolean notPureNumber = false;
            boolean containsDigits = false;
            StringBuffer numberBuffer = new StringBuffer();

            for (int i = 0; i < numBlock.length(); i++) {
                char c = numBlock.charAt(i);

                if (Character.isDigit(c)) {
                    containsDigits = true;
                    numberBuffer.append(c);
                } else {
                    notPureNumber = true;
                }
            }

            if (pureNumberBlocks && notPureNumber) {
                // we are looking for pure blocks, this is not a pure block
                continue;
            }

            // A token with no digits, such as a dash, is skipped in both modes and never counted.
            if (!containsDigits) {
                // we are not looking for pure blocks, but this block does not
                // have any numbers
                continue;
            }

            logger.debug("DMU> block: " + numberBuffer);

            if (whichNum == numberBlockCount) {
                return numberBuffer.toString();
            }

            numberBlock = numberBuffer.toString();
            numberBlockCount++;
        }

        if (whichNum == -1) {
            return numberBlock;
        }

        return null;
    }

    /**
     * Returns the last path segment, e.g. /opt/app/bin gives bin.
     */
    public static String getNodeName(String node) {
        return subPath(node, -1, -1);
    }

    /**
     * start and end are inclusive segment indexes, and a negative value counts from the end, with
     * -1 for the last segment. Empty segments from leading, trailing or doubled slashes are
     * dropped, and the result has no leading slash. For /a/b/c/d, start 1 and end -2 give b/c, and
     * start -2 and end -1 give c/d. Null, "/" and "" return null, while "//" returns an empty
     * string.
     */
    public static String subPath(String path, int start, int end) {
        if (path == null || path.compareTo("/") == 0
                || path.compareTo("") == 0)
            return null;

        StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
        StringBuilder retVal = new StringBuilder();
        int numTokens = tokenizer.countTokens();
        boolean begun = false;

        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            boolean addToken = true;

            // A negative start becomes start + numTokens; e.g. -2 with four segments skips indexes
            // 0 and 1.
            if (start < 0) {
                if (index < (start + numTokens))
                    addToken = false;
            } else {
                if (index < start)
                    addToken = false;
            }

            // A negative end becomes end + numTokens; e.g. -2 with four segments drops index 3.
            if (end < 0) {
                if (index > (end + numTokens))
                    addToken = false;
            } else {
                if (index > end)
                    addToken = false;
            }

            if (addToken) {
                if (!begun) {
                    retVal.append(token);
                    begun = true;
                } else {
                    retVal.append("/" + token);
                }
            }

            index++;
        }

        return retVal.toString();
    }
}
