/*
 * Static holder, shared across the process, for the discovered service directories and a
 * core-service running flag, set and read through plain accessors; services stays null until
 * setServices is called, and the flag starts false.
 */
package com.zallador.fixinstall.shared.actions.shared.util;

import java.io.File;
import java.util.List;

public class ServiceContainer {

    private static List<File> services;
    private static boolean isCoreServiceRunning;

    static {
        isCoreServiceRunning = false;
    }

    public static boolean isCoreServiceRunning() {
        return isCoreServiceRunning;
    }

    public static void setCoreServiceRunning(boolean isCoreSrvRunning) {
        isCoreServiceRunning = isCoreSrvRunning;
    }

    public static List<File> getServices() {
        return services;
    }

    public static void setServices(List<File> aServices) {
        services = aServices;
    }

}
