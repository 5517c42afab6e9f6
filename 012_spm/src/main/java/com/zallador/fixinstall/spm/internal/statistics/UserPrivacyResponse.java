/*
 * Keeps the user's privacy choice in a properties file under the given home directory, reading it
 * once at construction and rewriting it only when the answer changes. Outside production the
 * reported answer is NO, whatever is stored.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.zallador.fixinstall.spm.internal.util.Messages;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.fixinstall.spm.statistics.api.IPrivacyResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class UserPrivacyResponse implements IPrivacyResponse {

	private File privacyFile;
	private UserPrivacyChoice userChoice;
	private boolean isProduction;
	private Logger logger = LoggerFactory.getLogger(IPrivacyResponse.class);

	public UserPrivacyResponse(File updateManagerHomeDir, boolean isProduction) {
		// Resolved relative to the home directory; the file need not exist yet.
		this.privacyFile = new File(updateManagerHomeDir, "UpdateManager/conf/privacy.cnf");
		this.isProduction = isProduction;
		this.userChoice = readUserAnswerFromFile();
	}

	@Override
	public UserPrivacyChoice getUserPrivacyAnswer() {
		return isProduction ? userChoice : UserPrivacyChoice.NO;
	}

	public void setUserPrivacyAnswer(UserPrivacyChoice userChoice) {
		// Writes only on a real change; the field is updated even when storing fails, since
		// storeUserAnswer only logs its errors.
		if (this.userChoice != userChoice) {
			storeUserAnswer(userChoice);
		}
		this.userChoice = userChoice;
	}

	public String getPrivacyMessage(boolean htmlFormatted) {
		return htmlFormatted ? Messages.PrivacyPolicyLabelHtml : Messages.PrivacyPolicyLabel;
	}

	private UserPrivacyChoice readUserAnswerFromFile() {
		// PROMPT is returned when the file is missing or cannot be read, and is also the default
		// passed along when the privacyResponse key is absent.
		UserPrivacyChoice userAnswer = UserPrivacyChoice.PROMPT;
		if (this.privacyFile.exists()) {
			Properties propFile = new Properties();
			try (FileInputStream fis = new FileInputStream(privacyFile)) {
				propFile.load(fis);
				userAnswer = UserPrivacyChoice.getFromString(
						propFile.getProperty("privacyResponse", userAnswer.toString()));
			} catch (IOException e) {
				logger.warn("Cannot read privacy response", e);
			}
		}
		return userAnswer;
	}

	private void storeUserAnswer(UserPrivacyChoice userChoice) {
		// Nothing is written unless the file's parent directory already exists; that directory is
		// not created here.
		if (this.privacyFile.getParentFile().exists()) {

			try {
				// Returns false when the file already exists, as on every change after the first.
				boolean isCreated = this.privacyFile.createNewFile();
				logger.debug("Privacy file {} is created '{}'", this.privacyFile, isCreated);
			} catch (IOException e1) {
				logger.warn("Cannot create privacy file", e1);
			}

			Properties propFile = new Properties();

			// Loading the existing properties first keeps any other keys in the file when it is
			// rewritten below.
			try (FileInputStream fis = new FileInputStream(privacyFile)) {
				propFile.load(fis);
				propFile.setProperty("privacyResponse", userChoice.toString());
			} catch (IOException e) {
				logger.warn("Cannot load privacy file", e);
			}

			try (FileOutputStream fos = new FileOutputStream(privacyFile)) {
				// The privacy label is written as the header comment of the properties file.
				propFile.store(fos, Messages.PrivacyPolicyLabel);
			} catch (IOException e) {
				logger.warn("Cannot store privacy file", e);
			}
		}
	}

}
