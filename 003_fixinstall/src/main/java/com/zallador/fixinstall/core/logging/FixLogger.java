package com.zallador.fixinstall.core.logging;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;
import org.eclipse.core.runtime.IStatus;

/**
 * The update manager's logger: a log4j logger that also takes classes and statuses, prints to the
 * console on request, sends audit and system events to the "audit" and "system" loggers, and
 * remembers every error logged through any FixLogger for the error report.
 */
public class FixLogger extends ExtendedLoggerWrapper implements IFixLogger {

	private static final long serialVersionUID = -4419433637962133373L;

	private static final String FQCN = FixLogger.class.getName();

	private static final String INFO_APPENDER = "info";

	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %c{1} - %msg%n";

	/**
	 * Messages of all errors logged in this run, oldest first.
	 */
	private static final List<String> allErrors = new ArrayList<>();

	public FixLogger(Logger logger) {
		// The logger must be an ExtendedLogger, or the cast fails. Its message factory is kept, so
		// messages format as they would through it.
		super((ExtendedLogger) logger, logger.getName(), logger.getMessageFactory());
	}

	/**
	 * Sends all logging at the given level and above to the info log of the update manager home,
	 * logs/info/info.log (info_&lt;correlation id&gt;.log when run from SPM with a correlation id),
	 * appending to it.
	 */
	public static void init(Level level) {
		if (!(LogManager.getContext(FixLogger.class.getClassLoader(), false) instanceof LoggerContext)) {
			// another log4j implementation than log4j-core: it keeps its own configuration
			return;
		}
		LoggerContext context = (LoggerContext) LogManager.getContext(FixLogger.class.getClassLoader(), false);
		String logFile = CoreUtil.getSumLogLocation();
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName("UpdateManager");
		builder.add(builder.newAppender(INFO_APPENDER, "File")
				.addAttribute("fileName", logFile)
				.addAttribute("append", true)
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
		// Only the root logger is configured, so every logger, "audit" and "system" included,
		// writes to the one info file at the given level.
		builder.add(builder.newRootLogger(level).add(builder.newAppenderRef(INFO_APPENDER)));
		// Replaces any earlier configuration of the context, so a second init drops the level and
		// file of the first.
		context.reconfigure(builder.build());
	}

	@Override
	public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable t) {
		// True for ERROR and FATAL. logIfEnabled reaches this only for enabled levels, so an error
		// filtered out by level is not remembered either.
		if (level.isMoreSpecificThan(Level.ERROR)) {
			// allErrors is static and shared by every instance, which may log from several
			// threads, so it is only touched under its own lock.
			synchronized (allErrors) {
				allErrors.add(message.getFormattedMessage());
			}
		}
		super.logMessage(fqcn, level, marker, message, t);
	}

	/**
	 * The logger of the given class, so that the message is logged under its name.
	 */
	private ExtendedLogger of(Class<?> clazz) {
		// With the same name, this logger is reused. Otherwise a new wrapper is made on each call;
		// being a FixLogger, it still records errors.
		if (clazz == null || clazz.getName().equals(getName())) {
			return this;
		}
		return new FixLogger(LogManager.getLogger(clazz.getName()));
	}

	/**
	 * Logs the status message with its exception, then the children of a multi-status.
	 */
	private static void logStatus(ExtendedLogger logger, Level level, IStatus status) {
		if (status == null) {
			return;
		}
		// Each status is logged at the caller's level, whatever its own severity. The parent comes
		// first, then its children depth first.
		logger.logIfEnabled(FQCN, level, null, status.getMessage(), status.getException());
		// A plain status has no children, so the recursion stops there.
		for (IStatus child : status.getChildren()) {
			logStatus(logger, level, child);
		}
	}

	@Override
	public void error(Class<?> clazz, IStatus status) {
		logStatus(of(clazz), Level.ERROR, status);
	}

	@Override
	public void error(Class<?> clazz, IStatus status, boolean requiresConsoleReporting) {
		error(clazz, status);
		// Only the top message goes to the console, not those of the children.
		if (requiresConsoleReporting && status != null) {
			System.out.println(status.getMessage());
		}
	}

	@Override
	public void audit(Class<?> clazz, AuditingEvent event) {
		audit(event);
	}

	@Override
	public void audit(AuditingEvent event) {
		// String.valueOf, so a null event is logged as "null" rather than failing.
		LogManager.getLogger("audit").info(String.valueOf(event));
	}

	@Override
	public void system(Class<?> clazz, AuditingEvent event) {
		system(event);
	}

	@Override
	public void system(AuditingEvent event) {
		LogManager.getLogger("system").info(String.valueOf(event));
	}

	@Override
	public void console(String message) {
		console(Level.INFO, message);
	}

	@Override
	public void console(Level level, String message) {
		// Printed whatever the level; the log gets it only if the level is enabled.
		System.out.println(message);
		logIfEnabled(FQCN, level, null, message, (Throwable) null);
	}

	@Override
	public void debug(Class<?> clazz, String message) {
		of(clazz).logIfEnabled(FQCN, Level.DEBUG, null, message, (Throwable) null);
	}

	@Override
	public void info(Class<?> clazz, String message) {
		of(clazz).logIfEnabled(FQCN, Level.INFO, null, message, (Throwable) null);
	}

	@Override
	public void warn(Class<?> clazz, String message) {
		of(clazz).logIfEnabled(FQCN, Level.WARN, null, message, (Throwable) null);
	}

	@Override
	public void warn(Class<?> clazz, String errorMsg, Throwable throwable) {
		of(clazz).logIfEnabled(FQCN, Level.WARN, null, errorMsg, throwable);
	}

	@Override
	public void error(Class<?> clazz, String message, Throwable throwable) {
		of(clazz).logIfEnabled(FQCN, Level.ERROR, null, message, throwable);
	}

	@Override
	public void error(Class<?> clazz, String message) {
		of(clazz).logIfEnabled(FQCN, Level.ERROR, null, message, (Throwable) null);
	}

	@Override
	public void err(Class<?> clazz, String message) {
		error(clazz, message);
	}

	@Override
	public void err(Class<?> clazz, String message, Throwable throwable) {
		error(clazz, message, throwable);
	}

	@Override
	public void err(Class<?> clazz, IStatus status) {
		error(clazz, status);
	}

	@Override
	public void err(Class<?> clazz, String message, IStatus status) {
		// The message first, then the whole status tree, both as errors.
		error(clazz, message);
		error(clazz, status);
	}

	@Override
	public List<String> getAllErrors() {
		synchronized (allErrors) {
			// A copy, so callers can iterate over it while other threads keep logging.
			return new ArrayList<>(allErrors);
		}
	}

	@Override
	public void printAllErrorsToConsole() {
		for (String error : getAllErrors()) {
			System.out.println(error);
		}
	}

	/**
	 * Logs where the current thread is, at debug level.
	 */
	@Override
	public void dumpStackTrace() {
		StringWriter trace = new StringWriter();
		// A new Throwable captures the current stack, headed by its message.
		new Throwable("Stack trace").printStackTrace(new PrintWriter(trace));
		logIfEnabled(FQCN, Level.DEBUG, null, trace.toString(), (Throwable) null);
	}

	@Override
	public void info(Class<?> clazz, IStatus status) {
		logStatus(of(clazz), Level.INFO, status);
	}
}
