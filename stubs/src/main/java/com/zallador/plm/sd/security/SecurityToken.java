/*
 * Stand-in for the platform manager's sign-in token (outside code no registry serves): what a
 * repository sign-in gives back; the spm library only holds it.
 */
package com.zallador.plm.sd.security;

public interface SecurityToken {
}
