/*
 * Builds module loggers around SLF4J loggers and reads the request correlation id from the SLF4J
 * MDC.
 */
package com.zallador.fixinstall.spm.logger;

import org.slf4j.MDC;

public class LoggerFactory {

    private LoggerFactory() {
        super();
    }

    public static Logger getLogger(final Class<?> clazz) {
        return new LoggerImpl(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    /**
     * Get the current correlation id from mapped diagnostic context.
     */
    public static String getCorrelationId() {
        String correlationKey = System.getProperty("com.softwareg.plm.sum.cc.correlation.key",
                "X-PlatformManagement-CorrelationId");
        String correlationID = MDC.get(correlationKey);
        // A missing MDC entry yields an empty string, so callers never get null.
        return correlationID != null ? correlationID : "";
    }

}
