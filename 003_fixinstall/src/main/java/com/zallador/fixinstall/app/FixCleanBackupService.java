package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The unattended fix backup cleanup (-fixBackupCleanup true): reads conf/fix_backup_cleanup.cnf
 * under the update manager home, the file the platform manager writes (fix.backup.cleanup,
 * fbc.period.type, fbc.period.value, fbc.product.dir), and hands its values to the application's
 * inputs periodType, backupDeletePeriod and installDir.
 */
public class FixCleanBackupService {

	static final String CONF_FILE = "conf/fix_backup_cleanup.cnf";
	private static final String FIX_BACKUP_CLEANUP_PROP = "fix.backup.cleanup";
	private static final String FBC_PERIOD_TYPE_PROP = "fbc.period.type";
	private static final String FBC_PERIOD_PROP = "fbc.period.value";
	private static final String FBC_PRODUCT_DIR_PROP = "fbc.product.dir";
	private static final String PLUGIN_ID = "com.zallador.fixinstall.core";

	private final AbstractFixApplication application;
	private boolean initialized;

	public FixCleanBackupService(AbstractFixApplication application) {
		this.application = application;
	}

	/**
	 * Reads the configuration. The service is initialized when the file can be read and turns
	 * the cleanup on.
	 */
	public void initialize() {
		// Reset first, so a repeated call with a missing or switched-off file leaves the service
		// uninitialized.
		initialized = false;
		File confFile = new File(Settings.getSumHomeDir(), CONF_FILE);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(confFile)) {
			props.load(in);
		} catch (IOException e) {
			// A missing or unreadable file means no cleanup, and nothing is reported.
			return;
		}
		// A missing property parses as false, so the cleanup stays off.
		if (!Boolean.parseBoolean(props.getProperty(FIX_BACKUP_CLEANUP_PROP))) {
			return;
		}
		// The values are copied unchecked and may be null. validateConfInputs checks them.
		application.getUserInput("periodType").setValue(props.getProperty(FBC_PERIOD_TYPE_PROP));
		application.getUserInput("backupDeletePeriod").setValue(props.getProperty(FBC_PERIOD_PROP));
		application.getUserInput("installDir").setValue(props.getProperty(FBC_PRODUCT_DIR_PROP));
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Checks the configured values: a period type of days, weeks or months, a period of a
	 * positive whole number and an existing product folder.
	 */
	public IStatus validateConfInputs() {
		// The first invalid value ends the check, and later values are neither checked nor
		// trimmed.
		String periodType = application.getUserInput("periodType").getValue();
		// The type is checked trimmed and lower-cased and stored back that way, e.g. " Weeks "
		// becomes "weeks".
		if (periodType == null || CoreUtil.TimePeriodEnum.getTimePeriodEnum(periodType.trim().toLowerCase(Locale.ENGLISH)) == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					"Invalid " + FBC_PERIOD_TYPE_PROP + " '" + periodType + "'. It should be days, weeks or months.");
		}
		application.getUserInput("periodType").setValue(periodType.trim().toLowerCase(Locale.ENGLISH));

		String period = application.getUserInput("backupDeletePeriod").getValue();
		boolean validPeriod;
		try {
			// Zero, negative and non-numeric values are rejected, as are values beyond int range,
			// which throw NumberFormatException. " 12 " is stored back as "12".
			validPeriod = period != null && Integer.parseInt(period.trim()) > 0;
		} catch (NumberFormatException e) {
			validPeriod = false;
		}
		if (!validPeriod) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					"Invalid " + FBC_PERIOD_PROP + " '" + period + "'. It should be a positive number.");
		}
		application.getUserInput("backupDeletePeriod").setValue(period.trim());

		String installDir = application.getUserInput("installDir").getValue();
		// The folder is checked as given, without trimming.
		if (installDir == null || !new File(installDir).isDirectory()) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					"Invalid " + FBC_PRODUCT_DIR_PROP + " '" + installDir + "'. The folder does not exist.");
		}
		return Status.OK_STATUS;
	}
}
