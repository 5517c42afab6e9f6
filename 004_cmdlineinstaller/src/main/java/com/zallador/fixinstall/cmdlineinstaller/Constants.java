/*
 * Shared string constants. They include the system property names for the error flag and exit
 * code, which Application writes at start and reads back on failure. They also include proxy type
 * labels, single-letter strings, the platform line separator and a delete-backup label.
 */
package com.zallador.fixinstall.cmdlineinstaller;

public final class Constants {

    private Constants() {
    }
    public static final String EXIT_CODE = "SUM.ExitCode"; //$NON-NLS-1$
    public static final String ERROR_FLAG = "ErrorFlag"; //$NON-NLS-1$

    public static final String HTTP = "HTTP"; //$NON-NLS-1$
    public static final String SOCKS = "SOCKS"; //$NON-NLS-1$
    public static final String NO_PROXY = "No proxy"; //$NON-NLS-1$

    public static final String EMPTY_STRING = ""; //$NON-NLS-1$
    public static final String X = "X"; //$NON-NLS-1$
    public static final String N = "N"; //$NON-NLS-1$
    public static final String Y = "Y"; //$NON-NLS-1$
    public static final String B = "B"; //$NON-NLS-1$
    public static final String V = "V"; //$NON-NLS-1$
    public static final String H = "H"; //$NON-NLS-1$
    public static final String S = "S"; //$NON-NLS-1$
    public static final String P = "P"; //$NON-NLS-1$
    public static final String F = "F"; //$NON-NLS-1$
    public static final String D = "D"; //$NON-NLS-1$
    public static final String I = "I"; //$NON-NLS-1$
    public static final String L = "L"; //$NON-NLS-1$
    public static final String M = "M"; //$NON-NLS-1$
    public static final String C = "C"; //$NON-NLS-1$
    /**
     * Taken from the running JVM: "\r\n" on Windows and "\n" on most other systems.
     */
    public static final String NEW_LINE = System.lineSeparator();
    public static final String DELETE_BACKUP = "Delete Backup";
}
