/*
 * Controls one service through a wrapper shell script whose path is fixed at construction. The
 * service name is never passed to the script; it is only matched against the script's APP_NAME
 * line. Status, stop and start each launch the script with a single argument and use its exit
 * code, where 0 from status means running and any other code means stopped. Stop and start first
 * check the current state, then run the command, then poll status until the wanted state appears
 * or the tries run out.
 */
package com.zallador.fixinstall.shared.actions.acs.helpers;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class TanukiServiceHelper implements ServiceHelper {

    private final File wrapperScript;
	
	private static final String STATUS="status";
	
	private static final String STOP="stop";
	
	private static final String START="start";


    public TanukiServiceHelper(File wrapperScript) {
    	
        this.wrapperScript = wrapperScript;
    }

    @Override
    public boolean serviceExists(String serviceName) throws ServiceHelperException {
    	
        // If any of the four file checks fails, the method returns false without reading the
        // script. getServiceStatus tests only three of them, but it calls this method, so a script
        // that is not executable still ends in its exception.
        if (wrapperScript != null && wrapperScript.exists() && wrapperScript.canRead() && wrapperScript.canExecute()) {
        	
            Scanner scanner = null;
            
            try {
            	            	
                scanner = new Scanner(wrapperScript);
                
				while (scanner.hasNextLine()) {
					
					String line=scanner.nextLine();
					
					// Only the first line starting with APP_NAME decides the result. The match
					// must be exact: APP_NAME="Foo" matches the name Foo, but APP_NAME=Foo or a
					// trailing space does not. Later APP_NAME lines are never read.
					if (line.startsWith("APP_NAME")) {
						
						String appName="APP_NAME=\"" + serviceName + "\"";
						
						return appName.equals(line);
					}
				}
				
            } catch (IOException e) {
            	
                throw new ServiceHelperException(e.toString());
                
            } finally {
            	
                if (scanner != null) {
                	
                    scanner.close();
                }
            }
        }
        
        return false;
    }

    @Override
    public boolean serviceRunning(String serviceName) throws ServiceHelperException {
    	
    	// Any nonzero status code counts as not running. A status lookup that cannot be made
    	// throws instead of returning false.
    	int exitValue=getServiceStatus(serviceName);
    	
    	return exitValue == 0;
    }
    
    @Override
    public boolean serviceStopped(String serviceName) throws ServiceHelperException {
    	
    	int exitValue=getServiceStatus(serviceName);
    	
        return exitValue != 0;
    }

	/**
	 * Runs the script with the status argument, waits for it to exit and returns its exit code. If
	 * the script is missing or unreadable, or its APP_NAME does not match, it throws, so callers
	 * never get a code for a different service.
	 */
	private int getServiceStatus(String serviceName) throws ServiceHelperException {
		
        if (wrapperScript != null && wrapperScript.exists() && wrapperScript.canRead()) {
        	
			if (serviceExists(serviceName)) {
				
				ProcessBuilder builder=new ProcessBuilder(wrapperScript.getAbsolutePath(), STATUS);
				
		        try {
		        	
		        	Process p = builder.start();
		        	
					p.waitFor();
					
					return p.exitValue();
										
				} catch (IOException e) {
					
					throw new ServiceHelperException(e.toString());
					
				} catch (InterruptedException e) {
					
                    throw new ServiceHelperException(e.toString());
				}
			}
        }

        throw new ServiceHelperException("Could not get status of service " + serviceName + "!");
	}    

    @Override
    public boolean stopService(String serviceName, int numTries, int sleepMsec) throws ServiceHelperException {

    	// This check throws when the script is unusable, so wrapperScript is known to be non-null
    	// when the builder below uses it.
    	if (serviceStopped(serviceName)) {
    		
    		return true;
    	}
    	
        ProcessBuilder builder = new ProcessBuilder(wrapperScript.getAbsolutePath(), STOP);

        try {
        	
        	Process p=builder.start();
        	
            p.waitFor();
            
            int exitValue = p.exitValue();
            
            // Exit code 0 does not end the method; the loop below still waits until status reports
            // that the service has stopped.
            if (exitValue != 0) {
            	
                throw new ServiceHelperException("Service " + serviceName + " could not be stopped! Exit value: " + exitValue);
            }

            // Example: numTries 3 and sleepMsec 500 give at most three status runs, with a 500 ms
            // sleep after each miss, so about 1.5 s pass before false is returned. A numTries of 0
            // or less returns false without checking again.
            int test = 0;
            
            while (test < numTries) {
            	
                boolean stopped = serviceStopped(serviceName);
                
                if (stopped) {
                	
                    return stopped;
                    
                } else {
                	
                    Thread.sleep(sleepMsec);
                    
                    test++;
                }
            }
            
            return false;
            
        } catch (IOException e) {
        	
            throw new ServiceHelperException(e.toString());
            
        } catch (InterruptedException e) {
        	
            throw new ServiceHelperException(e.toString());
        }
    }

    @Override
    public boolean startService(String serviceName, int numTries, int sleepMsec) throws ServiceHelperException {
    	
    	// Mirrors stopService, using the start argument and running as the target state.
    	if (serviceRunning(serviceName)) {
    		
    		return true;
    	}
    	
        ProcessBuilder builder = new ProcessBuilder(wrapperScript.getAbsolutePath(), START);

        try {
        	
            Process p=builder.start();
            
            p.waitFor();
            
            int exitValue = p.exitValue();
            
            if (exitValue != 0) {
            	
            	throw new ServiceHelperException("Service " + serviceName + " could not be started! Exit value: " + exitValue);
            }

            int test = 0;
            
            while (test < numTries) {
            	
                boolean running = serviceRunning(serviceName);
                
                if (running) {
                	
                    return running;
                    
                } else {
                	
                    Thread.sleep(sleepMsec);
                    
                    test++;
                }
            }
            
            return false;
            
        } catch (IOException e) {
        	
            throw new ServiceHelperException(e.toString());
            
        } catch (InterruptedException e) {
        	
            throw new ServiceHelperException(e.toString());
        }
    }

}
