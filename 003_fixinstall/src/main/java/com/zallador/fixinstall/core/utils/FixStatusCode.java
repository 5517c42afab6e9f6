/*
 * Holds two integer constants, SHUTDOWN_APP_TRUE as 0 and SHUTDOWN_APP_FALSE as 1.
 */
package com.zallador.fixinstall.core.utils;

public final class FixStatusCode {

    public static final int SHUTDOWN_APP_TRUE = 0;
    public static final int SHUTDOWN_APP_FALSE = 1;
}
