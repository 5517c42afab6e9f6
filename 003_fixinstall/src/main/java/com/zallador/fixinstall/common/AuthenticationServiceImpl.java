package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.core.SAGP2UIService;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.exception.AuthenticationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * Implementation of the AuthenticationService interface.
 * This service handles the authentication process required to access secure Fix repositories.
 * 
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    // Instance of EmpowerSession to manage user sessions with repositories.
    private EmpowerSession empowerSession = new EmpowerSession();

    /**
     * Attempts to log in to a specified Fix repository using provided credentials.
     * This method interacts with the EmpowerSession to perform the login operation
     * and returns true when the login was successful.
     *
     * @param repo The Fix repository to log into.
     * @param username The username used for login.
     * @param password The password used for login.
     * @return true if the login was successful.
     * @throws AuthenticationException if the login was not successful.
     */
    @Override
    public boolean login(FixRepo repo, String username, String password) throws AuthenticationException {
        // A fresh session object is used per service instance, so the login state lives in this
        // service, not in the repository object.
        IStatus status = empowerSession.login(repo, username, password);
        // Check the status of the login operation and throw an exception if not OK
        if (!status.isOK()) {
            // A failed status never reaches the caller as false; it always becomes an exception
            // without the status message.
            throw new AuthenticationException("Authentication failed!");
        }
        // p2 asks the running agent's UI services for the credentials of the repository
        EquinoxUtils.retrieveAgent().registerService(UIServices.SERVICE_NAME, new SAGP2UIService(empowerSession));
        // Only reached when the status is OK, so this always returns true.
        return status.isOK(); 
    }
}
