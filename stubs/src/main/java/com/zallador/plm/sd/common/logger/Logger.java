/*
 * Stand-in for the platform manager's logger contract (outside code no registry serves): a plain
 * trace message; the levels debug to error, each with a plain message, a message with {} arguments,
 * or a message with a throwable.
 */
package com.zallador.plm.sd.common.logger;

public interface Logger {

    void trace(String message);

    void debug(String message);

    void debug(String format, Object... arguments);

    void debug(String message, Throwable throwable);

    void info(String message);

    void info(String format, Object... arguments);

    void info(String message, Throwable throwable);

    void warn(String message);

    void warn(String format, Object... arguments);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String format, Object... arguments);

    void error(String message, Throwable throwable);
}
