/*
 * Controls Windows services by running the sc command with query, stop or start and the service
 * name. Existence is judged only by the exit code of the query. Running and stopped are read from
 * the STATE line of the query output, so any state word other than RUNNING or STOPPED counts as
 * neither. Stop and start check the current state first, issue the command, then query again until
 * the wanted state appears or the tries run out.
 */
package com.zallador.fixinstall.shared.actions.acs.helpers;

import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsServiceHelper implements ServiceHelper {

    private static final String COMMAND_SC = "sc";

    private static final String QUERY = "query";

    private static final String STOP = "stop";

    private static final String START = "start";

    private static final String SERVICE_RUNNING = "RUNNING";

    private static final String SERVICE_STOPPED = "STOPPED";

    /**
     * Group 1 captures the numeric state code and group 2 the state word. The two spaces and the
     * trailing space must match the sc output exactly; for the sample line shown in
     * confirmServiceState, group 2 is STOPPED.
     */
    private static Pattern statePattern = Pattern.compile("\\s+STATE\\s+: (\\d)  ([A-Z]+) ");
    
    @Override
    public boolean serviceExists(String serviceName) throws ServiceHelperException {

        ProcessBuilder builder = new ProcessBuilder(COMMAND_SC, QUERY, serviceName);

        try {

            Process p = builder.start();

            p.waitFor();

            // Any nonzero exit code gives false here rather than an exception.
            return p.exitValue() == 0;

        } catch (IOException e) {

            throw new ServiceHelperException(e.toString());

        } catch (InterruptedException e) {

            throw new ServiceHelperException(e.toString());
        }
    }

    @Override
    public boolean serviceRunning(String serviceName) throws ServiceHelperException {

        return confirmServiceState(serviceName, SERVICE_RUNNING);
    }

    @Override
    public boolean serviceStopped(String serviceName) throws ServiceHelperException {

        return confirmServiceState(serviceName, SERVICE_STOPPED);
    }

    /**
     * Unlike serviceExists, a nonzero query exit here throws. Asking whether a service is running
     * or stopped therefore raises ServiceHelperException when the query fails, instead of
     * returning false.
     */
    private static boolean confirmServiceState(String serviceName, String state) throws ServiceHelperException {

        // the output of "sc query <name>" contains a line like
        // "        STATE              : 1  STOPPED "

        ProcessBuilder builder = new ProcessBuilder(COMMAND_SC, QUERY, serviceName);

        try {

            Process p = builder.start();

            // The \Z delimiter makes next() return the whole output as one token. If there is no
            // output at all, next() throws NoSuchElementException, which passes out unwrapped.
            Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\Z");

            String next = s.next();

            s.close();

            // Stdout has been read to its end; wait for the process to exit before using its exit value.
            int exitValue = p.waitFor();

            if (exitValue != 0) {

                throw new ServiceHelperException("State of service " + serviceName + " could not be confirmed! Exit value: "
                        + exitValue);
            }

            Matcher matcher = statePattern.matcher(next);

            // Output with no matching STATE line falls through to return false.
            if (matcher.find() && matcher.groupCount() == 2) {

                return state.equals(matcher.group(2));
            }

        } catch (IOException e) {

            throw new ServiceHelperException(e.toString());

        } catch (InterruptedException e) {

            throw new ServiceHelperException(e.toString());
        }

        return false;
    }

    @Override
    public boolean stopService(String serviceName, int numTries, int sleepMsec) throws ServiceHelperException {

        // Returns true without running sc stop when the service is already stopped. If the query
        // fails, this throws before any stop is attempted.
        if (serviceStopped(serviceName)) {

            return true;
        }

        ProcessBuilder builder = new ProcessBuilder(COMMAND_SC, STOP, serviceName);

        try {

            Process p = builder.start();

            p.waitFor();

            int exitValue = p.exitValue();

            // Exit code 0 does not end the method; the loop below still waits for the STOPPED
            // state.
            if (exitValue != 0) {

                throw new ServiceHelperException("Service " + serviceName + " could not be stopped! Exit value: " + exitValue);
            }

            // Example: numTries 4 and sleepMsec 250 give up to four queries, with a 250 ms sleep
            // after each miss, before false is returned. A numTries of 0 or less returns false
            // without polling.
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

        // Mirrors stopService, using sc start and RUNNING as the target state.
        if (serviceRunning(serviceName)) {

            return true;
        }

        ProcessBuilder builder = new ProcessBuilder(COMMAND_SC, START, serviceName);

        try {

            Process p = builder.start();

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
