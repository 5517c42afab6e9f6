/*
 * Module-local logger type that adds no members to the common logger interface.
 */
package com.zallador.fixinstall.spm.logger;

public interface Logger extends com.zallador.plm.sd.common.logger.Logger {

}
