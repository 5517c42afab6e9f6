package com.zallador.fixinstall.rest.api.dto;

/**
 * Enumerates the seven status values a job can carry.
 */
public enum JobStatus {
    SCHEDULED, RUNNING, TIMEDOUT, DONE, ERROR, CANCELED, WARNING;
}
