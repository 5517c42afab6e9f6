/*
 * The lifecycle and outcome states a job reports. RUNNING, SCHEDULED and null count as unfinished.
 */
package com.zallador.fixinstall.headless.job;

public enum JobStatus {
	SCHEDULED,
    RUNNING,
    TIMEDOUT,
    DONE,
    ERROR,
    CANCELED,
	WARNING
}
