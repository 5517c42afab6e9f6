/*
 * Logging contract that extends Logger with status-based errors, audit and system events, console
 * output and a list of recorded errors. Several overloads that take a Class are marked deprecated.
 * Forms without the class, or the err family, sit beside them for the same purpose.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.core.logging.AuditingEvent;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.eclipse.core.runtime.IStatus;

public interface IFixLogger extends Logger {

    void error(Class<?> clazz, IStatus status);

    /**
     * The flag states whether this error also needs console reporting, on top of the ordinary
     * error entry.
     */
    void error(Class<?> clazz, IStatus status, boolean requiresConsoleReporting);

    @Deprecated
    void audit(Class<?> clazz, AuditingEvent event);

    /**
     * Newer audit form without the Class argument; prefer it over the deprecated overload above.
     */
    void audit(AuditingEvent event);

    @Deprecated
    void system(Class<?> clazz, AuditingEvent event);

    void system(AuditingEvent event);

    void console(String message);

    void console(Level level, String message);

    @Deprecated
    void debug(Class<?> clazz, String message);

    @Deprecated
    void info(Class<?> clazz, String message);

    @Deprecated
    void warn(Class<?> clazz, String message);

    @Deprecated
    void warn(Class<?> clazz, String errorMsg, Throwable throwable);

    @Deprecated
    void error(Class<?> clazz, String message, Throwable throwable);

    @Deprecated
    void error(Class<?> clazz, String message);

    /**
     * Error overloads that are not deprecated; they take a message, a Throwable, an IStatus, or a
     * message together with a status.
     */
    void err(Class<?> clazz, String message);

    void err(Class<?> clazz, String message, Throwable throwable);

    void err(Class<?> clazz, IStatus status);

    void err(Class<?> clazz, String message, IStatus status);

    /**
     * Returns the recorded error messages as a list of strings.
     */
    List<String> getAllErrors();

    void printAllErrorsToConsole();

    void dumpStackTrace();

    void info(Class<?> clazz, IStatus status);
}
