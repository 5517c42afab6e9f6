/*
 * Inherits all behaviour from the common logger implementation, typed as this module's logger.
 */
package com.zallador.fixinstall.spm.logger;

public class LoggerImpl extends com.zallador.plm.sd.common.logger.LoggerImpl implements Logger {

    public LoggerImpl(final org.slf4j.Logger slf4jLogger) {
        super(slf4jLogger);
    }
}
