package com.zallador.fixinstall.core.logging;

import com.zallador.fixinstall.framework.IFixLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * A factory class to create log4j2 loggers for Fixmanager.
 * 
 */
public class LoggerFactory {

	/**
	 * Not synchronized, so two threads calling init at the same time could both initialise
	 * FixLogger.
	 */
	private static boolean isInitialized = false;

	private LoggerFactory() {
	}
	
	/**
	 * Only the first call has an effect. Later calls ignore their level, and a null level falls
	 * back to DEBUG.
	 */
	public static void init(Level level) {
		if (!isInitialized) {
			level = (level != null) ? level : Level.DEBUG;
			FixLogger.init(level);
			isInitialized = true;
		}
	}

	/**
	 * Requests a logger with the specified context.
	 * 
	 * @return A logger instance.
	 */
	public static IFixLogger getLogger(Class<?> context) {
		
		// Asking for a logger before init fixes the level at DEBUG for the rest of the run.
		if (!isInitialized) {
			LoggerFactory.init(Level.DEBUG);
		}
		
		return new FixLogger(LogManager.getLogger(context.getName()));
	}
}
