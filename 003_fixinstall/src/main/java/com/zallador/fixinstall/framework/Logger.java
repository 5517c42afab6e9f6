package com.zallador.fixinstall.framework;

/**
 * The plain logging calls of IFixLogger: debug/info/warn/error/trace with a message, an optional
 * throwable and "{}" parameters, as log4j's Logger has them.
 */
public interface Logger extends org.apache.logging.log4j.Logger {
}
