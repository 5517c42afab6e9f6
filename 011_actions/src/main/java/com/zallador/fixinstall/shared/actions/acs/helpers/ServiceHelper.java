/*
 * Declares the checks and start/stop operations that the wrapper-script and Windows helpers both
 * implement. The stop and start calls take a try count and a delay, which the implementations use
 * to poll for the new state after issuing the command.
 */
package com.zallador.fixinstall.shared.actions.acs.helpers;

public interface ServiceHelper {
	
    public boolean serviceExists(String serviceName)
            throws ServiceHelperException;

    public boolean serviceRunning(String serviceName)
            throws ServiceHelperException;

    public boolean serviceStopped(String serviceName)
            throws ServiceHelperException;
    
    public boolean stopService(String serviceName,
            int numberOfTries, int delayMSec)
            throws ServiceHelperException;

    public boolean startService(String serviceName,
            int numberOfTries, int delayMSec)
            throws ServiceHelperException;

}
