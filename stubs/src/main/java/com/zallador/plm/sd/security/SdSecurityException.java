/*
 * Stand-in for the platform manager's security failure (outside code no registry serves).
 */
package com.zallador.plm.sd.security;

public class SdSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public SdSecurityException(String message) {
        super(message);
    }
}
