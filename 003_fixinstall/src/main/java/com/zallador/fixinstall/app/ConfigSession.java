package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.Level;

/**
 * The update manager's settings, read from conf/sum.cnf under the update manager home (a
 * properties file; a missing file or key gives the default):
 * <ul>
 * <li>logLevel - log4j level name (INFO)</li>
 * <li>cacheRetainDays - days a downloaded artifact stays in the download cache, 0 or less empties
 * it (30)</li>
 * <li>selfUpdateMode - PROMPT asks before the update manager updates itself, SILENT does not
 * (PROMPT)</li>
 * <li>fontPrintReadme, fontSizePrintReadme - font of printed readmes (Monospaced, 10)</li>
 * <li>maxReadmeToView - readmes the GUI opens at once (10)</li>
 * <li>readmeLinePerPage - readme lines the command line shows per page (16)</li>
 * </ul>
 * The user's answer to the download statistics question is kept in conf/privacy.cnf, key
 * privacyResponse (YES, NO or PROMPT), the file the platform manager writes too.
 */
public class ConfigSession {

	public enum SelfUpdateMode {
		PROMPT, SILENT
	}

	public enum UserPrivacyResponse {
		PROMPT, YES, NO
	}

	static final String CONFIG_FILE = "conf/sum.cnf";
	static final String PRIVACY_FILE = "conf/privacy.cnf";
	static final String PRIVACY_RESPONSE = "privacyResponse";

	private Properties config = new Properties();
	private File privacyFile;
	private UserPrivacyResponse privacyResponse = UserPrivacyResponse.PROMPT;

	/**
	 * Reads the settings of the context's update manager home (SUM.HOME when the context has
	 * none) and attaches this session to the context. A context without an image platform gets
	 * the platform of this machine.
	 */
	public void initialize(AppContext context) {
		// Only the context's update manager home is used; settings of other homes are never read.
		File sumHome = context.getSumHome();
		if (sumHome == null) {
			sumHome = new File(Settings.getSumHomeDir());
		}
		config = load(new File(sumHome, CONFIG_FILE));
		privacyFile = new File(sumHome, PRIVACY_FILE);
		String answer = load(privacyFile).getProperty(PRIVACY_RESPONSE);
		if (answer != null) {
			try {
				// Trimmed and upper-cased with Locale.ENGLISH, so " yes" matches YES under any
				// default locale; any other value gives PROMPT.
				privacyResponse = UserPrivacyResponse.valueOf(answer.trim().toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException e) {
				privacyResponse = UserPrivacyResponse.PROMPT;
			}
		}
		if (context.getImagePlatform() == null) {
			context.setImagePlatform(DistManUtils.pkgString());
		}
		// Attached last, so the context only sees the session after the settings and privacy
		// answer are loaded.
		context.configSession = this;
	}

	private static Properties load(File file) {
		Properties props = new Properties();
		// isFile is false for a missing file or a directory; the empty Properties then makes every
		// getter return its default.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// unreadable settings leave the defaults
			}
		}
		return props;
	}

	private int getInt(String key, int defaultValue) {
		try {
			// " 45 " gives 45 and "abc" gives the default; negative values pass unchanged.
			return Integer.parseInt(config.getProperty(key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Level getLogLevel() {
		// An unknown level name gives INFO.
		return Level.toLevel(config.getProperty("logLevel", "INFO").trim(), Level.INFO);
	}

	public int getCacheRetainDays() {
		return getInt("cacheRetainDays", 30);
	}

	public SelfUpdateMode getSelfUpdateMode() {
		try {
			return SelfUpdateMode.valueOf(config.getProperty("selfUpdateMode", "PROMPT").trim().toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			return SelfUpdateMode.PROMPT;
		}
	}

	public String getFontPrintReadme() {
		return config.getProperty("fontPrintReadme", "Monospaced").trim();
	}

	public int getFontSizePrintReadme() {
		return getInt("fontSizePrintReadme", 10);
	}

	public int getMaxReadmeToView() {
		return getInt("maxReadmeToView", 10);
	}

	public int getReadmeLinePerPage() {
		return getInt("readmeLinePerPage", 16);
	}

	public UserPrivacyResponse getPrivacyResponse() {
		return privacyResponse;
	}

	/**
	 * Keeps the answer for this session and writes it to conf/privacy.cnf, keeping the file's
	 * other keys. Nothing is written when the conf folder is missing.
	 */
	public void storePrivacyResponse(UserPrivacyResponse response) {
		this.privacyResponse = response;
		// Before initialize privacyFile is null, and without the conf folder nothing is written;
		// in both cases the answer is kept in memory only.
		if (privacyFile == null || !privacyFile.getParentFile().isDirectory()) {
			return;
		}
		// Read again rather than kept from initialize, so keys written to the file since then are
		// kept.
		Properties props = load(privacyFile);
		// Stored as the enum name, the form initialize parses back.
		props.setProperty(PRIVACY_RESPONSE, response.toString());
		try (OutputStream out = new FileOutputStream(privacyFile)) {
			props.store(out, "Answer to sending download statistics");
		} catch (IOException e) {
			// the answer still holds for this session
		}
	}
}
