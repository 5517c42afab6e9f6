/*
 * Describes a product that fixes apply to, through its id, version, input panel, shutdown and
 * startup actions, and runtime server name.
 */
package com.zallador.fixinstall.framework;

public interface IFixProduct {

    /**
     * Display-name strings for product containers. SMH has no CONTAINER_ prefix but sits in the
     * same group of constants. Compare against these exact strings, including case and spacing.
     */
    final String CONTAINER_IS = "Integration Server";
    final String CONTAINER_MWS = "My webMethods Server";
    final String CONTAINER_OPTIMZE_AE = "Optimize Analytic Engine";
    final String CONTAINER_OPTIMIZE_DC = "Optimize WebService DataCollector";
    final String CONTAINER_OPTIMIZE_PREDICTION = "Optimize Prediction Engine";
    final String CONTAINER_BROKER = "Broker";
    final String SMH = "System Management Hub";
    final String CONTAINER_IAF = "Integrated Authentication Framework";
    final String CONTAINER_SSX = "ZallaDor Security Extentions";
    final String CONTAINER_SSX_TLS = "OpenSSL Libraries";
    final String CONTAINER_SIN = "Security Infrastructure";
    final String CONTAINER_NUM_CLIENT = "Universal Messaging Client";
    final String CONTAINER_NUM_MNGR = "Universal Messaging Enterprise Manager";
    final String CONTAINER_NUM_SERVER = "Universal Messaging Server";

    String getId();

    String getVersion();

    /**
     * Returns the input panel as a string, not as an IProductPanel object.
     */
    String getInputPanel();

    String getShutdownAction();

    String getStartupAction();

    String getRuntimeServerName();

}
