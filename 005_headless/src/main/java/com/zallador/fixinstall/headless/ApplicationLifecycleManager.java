package com.zallador.fixinstall.headless;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.headless.job.JobManager;
import com.zallador.fixinstall.headless.job.JobManagerImpl;

/**
 * Implements the shutdown mechanism of the sum headless application. SUM will
 * shutdown after a period of inactivity. The shutdown time is configured for
 * each sum instance.
 */
public class ApplicationLifecycleManager {

    private static final IFixLogger logger = LoggerFactory
                                                          .getLogger(ApplicationLifecycleManager.class);

    private static ApplicationLifecycleManager instance;

    /**
     * Both values are in milliseconds, as the debug log divides by 1000.
     */
    private int timeToLive = Settings.getHeadlessTTL();

    private int checkInterval = Settings.getHeadlessCheckInterval();

    private boolean isScheduledForShutdown;

    private ApplicationLifecycleManager() {
        // do nothing
    }

    /**
     * @return Gets singleton instance of the ApplicationLifecycleManager.
     */
    public static ApplicationLifecycleManager getInstance() {
        if (instance == null) {
            instance = new ApplicationLifecycleManager();
            logger.info("Successfully create instance of ApplicationLifecycleManager.");
        }
        return instance;
    }

    /**
     * Shutdown will happen if the application is inactive and the time to live
     * reaches zero.
     */
    public synchronized void keepApplicationAlive() {
        final JobManager jobManager = JobManagerImpl.getInstance();
        boolean isEachJobFinished;

        // Exits when timeToLive reaches zero or less, or when interrupted; start then returns and the application
        // ends.
        while (timeToLive > 0) {
            try {
                // checkInterval must be positive. wait(0) waits until notified, so the TTL would
                // never drop, and a negative value throws.
                wait(checkInterval);
                timeToLive -= checkInterval;
                isEachJobFinished = jobManager.isEachJobFinished();

                // While jobs run after scheduling, the TTL is made effectively endless. Once all
                // jobs finish, the TTL restarts from its full value. For example, a TTL of 60000
                // with an interval of 10000 ends the loop six checks after the check that first
                // sees all jobs finished.
                if (isScheduledForShutdown && !isEachJobFinished) {
                    keepAlive();
                } else if (!isScheduledForShutdown && isEachJobFinished) {
                    scheduleForShutdown();
                }

                // Integer division: 12500 ms logs as 12 seconds.
                logger.debug("TTL: " + timeToLive / 1000 + " seconds");
            } catch (InterruptedException e) {
                logger.error("The application is going to shutdown unexpectedly.", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Keeps the application alive while jobs are running.
     */
    void keepAlive() {
        // This gives about 24.8 days of countdown. With the flag cleared, the next check that
        // finds all jobs finished resets the TTL to the configured value.
        timeToLive = Integer.MAX_VALUE;
        isScheduledForShutdown = false;
    }

    /**
     * Reset TTL to default number.
     */
    void scheduleForShutdown() {
        // Re-reads the setting, so the countdown always restarts from the full configured TTL.
        timeToLive = Settings.getHeadlessTTL();
        isScheduledForShutdown = true;
    }

    /**
     * @return The remaining time to live in milliseconds.
     */
    int getTimeToLive() {
        return timeToLive;
    }

    /**
     * Can be used for getting true if the app is scheduled for shutdown and
     * false otherwise.
     * 
     * @return The status of the application.
     */
    boolean isScheduledForShutdown() {
        return isScheduledForShutdown;
    }

}
