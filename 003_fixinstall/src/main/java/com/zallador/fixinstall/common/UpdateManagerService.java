package com.zallador.fixinstall.common;

/**
 * Update manager specific service.
 */

public interface UpdateManagerService {

}
