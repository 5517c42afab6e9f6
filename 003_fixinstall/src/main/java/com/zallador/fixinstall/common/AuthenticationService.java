/*
 * Declares a single login that authenticates a user against a FixRepo, failing with
 * AuthenticationException.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.exception.AuthenticationException;

public interface AuthenticationService {
    boolean login(FixRepo fixRepo, String username, String password) throws AuthenticationException;
}
