package com.zallador.fixinstall.rest.api.dto;

/**
 * Three repository kinds, used for OperationDto's source and destination types.
 */
public enum RepoType {
    IMAGE, MIRROR, REMOTE;
}
