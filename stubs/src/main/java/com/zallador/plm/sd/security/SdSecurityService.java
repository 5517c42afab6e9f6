/*
 * Stand-in for the platform manager's security service (outside code no registry serves; the
 * platform manager hands an implementation to the spm library).
 */
package com.zallador.plm.sd.security;

public interface SdSecurityService {

    /** @return a signed assertion of the signed-in platform user, for trusted sign-in */
    String issueAssertion() throws SdSecurityException;
}
