/*
 * Stand-in for the platform manager's settings contract (outside code no registry serves):
 * integer settings read from system properties, the repository retry and timeout settings, and
 * the usable-space switch each settings object answers.
 */
package com.zallador.plm.sd.common;

public interface ISettings {

    /** System property: how often a repository load is tried (default 3). */
    String REPOSITORY_LOAD_RETRY_ATTEMPTS = "com.zallador.plm.sd.repository.load.retry.attempts";
    /** System property: connect timeout of repository connections in milliseconds (default 30000). */
    String REPOSITORY_CONNECT_TIMEOUT = "com.zallador.plm.sd.repository.connect.timeout";
    /** System property: read timeout of repository connections in milliseconds (default 60000). */
    String REPOSITORY_READ_TIMEOUT = "com.zallador.plm.sd.repository.read.timeout";

    /**
     * @return "false" to skip measuring the usable disk space, anything else (or null) to measure
     *         it
     */
    String getCalculateUsableSpace();

    /** @return the integer value of the system property, or the default when unset or no integer */
    static int getInt(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    static int getRepositoryLoadRetryAttempts() {
        return getInt(REPOSITORY_LOAD_RETRY_ATTEMPTS, 3);
    }

    static int getRepositoryConnectTimeout() {
        return getInt(REPOSITORY_CONNECT_TIMEOUT, 30000);
    }

    static int getRepositoryReadTimeout() {
        return getInt(REPOSITORY_READ_TIMEOUT, 60000);
    }
}
