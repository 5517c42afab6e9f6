/*
 * Holds shared integer error codes; the private constructor prevents instantiation.
 */
package com.zallador.fixinstall.spm.api;

public final class ErrorCodes {

  private ErrorCodes() {

  }
  public static final Integer SHUTDOWN_REQUIRED = 101;
}
