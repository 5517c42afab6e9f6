/*
 * Records the outcome of a provisioning run and, at the end, builds a JSON report and uploads it
 * through the empower session. It tracks a pass or fail result for each fix, keyed by name and
 * version, plus error texts with stack traces. The overall status starts at PASS and turns to FAIL
 * when a non-OK error is added or a known fix is failed, and nothing here sets it back to PASS.
 * The upload happens only for the online-install and create-image actions, for users other than
 * "sum" and "Emergency", when privacy has been accepted, and when the production repository is in
 * use.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.FixActionStatus;
import com.zallador.fixinstall.core.FixProvStatus;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProvisionStats {
	private String empowerId;
	private String provisionType;
	private String provisionStatus;
	private String sumVersion;
	/**
	 * The key is "fixName_fixVersion", the same string the entry stores as its id. Adding the same
	 * pair again replaces the old entry, which resets that fix to FAIL.
	 */
	Map<String, ProvisionedFix> fixes;
	/**
	 * Errors are kept in the order they were added, but only the first ten are uploaded.
	 */
	List<String> errors;
	private static final IFixLogger logger = LoggerFactory.getLogger(ProvisionStats.class);
	
	private static class ProvisionedFix {
		private String fixNameVersion;
		private String provisionStatus;
		private boolean autoSelect;
		public ProvisionedFix(String fixName, String fixVersion, boolean autoSelect) {
			// A fix counts as failed until passProvision is called on it.
			provisionStatus = "FAIL";
			fixNameVersion = fixName + "_" + fixVersion;
			this.autoSelect = autoSelect;
		}
		public void passProvision() {
			provisionStatus = "PASS";
		}
		
		public void failProvision() {
			provisionStatus = "FAIL";
		}
		
		public String getFixNameVersion() {
			return fixNameVersion;
		}
		
		public String getProvisionStatus() {
			return provisionStatus;
		}

		public boolean isAutoSelect() {
			return autoSelect;
		}
	}
	
	public ProvisionStats() {
		provisionStatus = "PASS";
		fixes = new HashMap<String, ProvisionedFix>();
		errors = new ArrayList<String>();
	}
	
	public void setEmpowerId(String empowerId) {
		this.empowerId = empowerId;
	}
	
	public void setProvisionType(String provisionType) {
		this.provisionType = provisionType;
	}
	
	public void setProvisionType(AppAction action) {
		// Any other action leaves the current provisionType unchanged.
		if (action == AppAction.INSTALL_ONLINE) {
			provisionType = "INSTALL";
		} else if (action == AppAction.CREATE_IMAGE) {
			provisionType = "IMAGE";
		}
	}
	
	/**
	 * Statuses that are OK are ignored. For a failing status, the message is stored, followed by a
	 * newline and the printed stack trace if an exception is attached, and the overall status
	 * becomes FAIL. Exceptions raised while doing this are only logged as warnings.
	 */
	public void addError(IStatus status) {
		try {
			if (!status.isOK()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(status.getMessage());
				if (status.getException() != null) {
					StringWriter stringWriter = new StringWriter();
					PrintWriter writer = new PrintWriter(stringWriter);
					status.getException().printStackTrace(writer);
					
					buffer.append('\n');
					buffer.append(stringWriter.toString());
					writer.close();
				}
				errors.add(buffer.toString());
				provisionStatus = "FAIL";
			}
		} catch (Exception e) {
			logger.warn("Error in addError", e);
		}
		
	}
	
	public void addError(FixProvStatus provStatus) {
		try {
			if (!provStatus.isOK()) {
				// Only the failing action statuses are recorded. Each one goes through the IStatus
				// overload, which also marks the run as FAIL.
				for (FixActionStatus actionStatus : provStatus.getActionsStatus()) {
					if (!actionStatus.isOK()) {
						addError(actionStatus.getStatus());
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Error in addError", e);
		}
		
	}
	
	public void setSUMVersion(String version) {
		this.sumVersion = version;
	}
	
	public void addFix(String fixName, String fixVersion, boolean autoSelect) {
		fixes.put(fixName + "_" + fixVersion, new ProvisionedFix(fixName,fixVersion,autoSelect));
	}
	
	public void failProvision(String fixName, String fixVersion) {
		try {
			// If the fix was never added, get returns null and the exception is caught and logged.
			// In that case the overall status is not changed to FAIL, because the exception
			// happens before that assignment.
			fixes.get(fixName + "_" + fixVersion).failProvision();
			provisionStatus = "FAIL";
		} catch (Exception e) {
			logger.warn("Error in failProvision", e);
		}
	}
	
	public void passProvision(String fixName, String fixVersion) {
		try {
			// Passing a fix changes only that fix's entry, never the overall status.
			fixes.get(fixName + "_" + fixVersion).passProvision();
		} catch (Exception e) {
			logger.warn("Error in passProvision", e);
		}
	}
	
	public void reset() {
		// Only the fix map is cleared. The collected errors and the overall status are kept.
		this.fixes = new HashMap<String,ProvisionedFix>();
	}
	
	/**
	 * Returns OK without uploading when the action does not qualify or any skip rule applies.
	 * Otherwise it returns the status of the upload, or an ERROR status if building or sending the
	 * report throws.
	 */
	public IStatus createProvisionStats(AppContext appContext) {
		if ((appContext.getAction() == AppAction.INSTALL_ONLINE) ||
				(appContext.getAction() == AppAction.CREATE_IMAGE)) {
			this.empowerId = appContext.getEmpowerUserName();			
			if ("sum".equalsIgnoreCase(this.empowerId) || "Emergency".equalsIgnoreCase(this.empowerId)) {
				// Skip stats upload in case of "sum" logins	
				return Status.OK_STATUS;
			} else if (appContext.getConfigSession().getPrivacyResponse() != ConfigSession.UserPrivacyResponse.YES) {
				logger.info("Skip uploading of statistics, because privacy policy is not accepted.");
				return Status.OK_STATUS;				
			}
			String repoServer = appContext.getFixRepo().getRepoServer();
			// The repository server is compared case-insensitively with the production server
			// name.
			if(!repoServer.equalsIgnoreCase(ProductionServers.PROD_REPO_SERVER.toString())) {
				// Skip stats upload when a non-production repository is used
				return Status.OK_STATUS;
			}
			
			logger.info("Start constructing statistics");
			try {
				// Overwrites any value given through setSUMVersion with the version reported by
				// the app info service.
				this.sumVersion = appContext.getAppInfoService().getVersion();;
				JSONObject body = new JSONObject();
	
				JSONObject fixJSON = new JSONObject();
				JSONArray fixesJSON = new JSONArray();
				JSONObject errorJSON = new JSONObject();
				JSONArray errorsJSON = new JSONArray();
				body.put("empowerId", this.empowerId);
				body.put("provisionType", this.provisionType);
				body.put("provisionStatus", this.provisionStatus);
				body.put("SUMVersion", this.sumVersion);
				
				
				// Formats the current time in UTC as ISO-8601 with milliseconds and a literal
				// trailing Z.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = new Date();
				body.put("provisionDate", dateFormat.format(date));
				// Boolean values in the report are sent as the strings "true" and "false", not as
				// JSON booleans.
				body.put("isCCE",Boolean.toString(Settings.isRunFromSPM()));
				body.put("SUMApiVersion",Settings.getSUMApiVersion());
				body.put("os", System.getProperty("os.name"));
				body.put("hostName", "");
				
				JSONObject option = new JSONObject();
				JSONArray options = new JSONArray();
				option.put("name", "scriptConfirm");
				option.put("value", Boolean.toString(appContext.isRecordScript()));
				options.put(option);
	
				option = new JSONObject();
				option.put("name", "createEmpowerImage");
				option.put("value",Boolean.toString(appContext.isCreateEmpowerImage()));
				options.put(option);
				body.put("options",options);
				// A new JSONObject is created after each put, because the array keeps a reference
				// to the object. Reusing one object would make every array entry the same fix.
				for (ProvisionedFix fix : fixes.values()) {
					fixJSON.put("id", fix.getFixNameVersion());
					fixJSON.put("autoselect", String.valueOf(fix.isAutoSelect()));
					fixJSON.put("success",String.valueOf(isSuccess(fix.getProvisionStatus())));
					fixesJSON.put(fixJSON);
					fixJSON = new JSONObject();
				}
				body.put("provisionedFixes", fixesJSON);
				
				// Caps the upload at ten errors. For example, with 15 errors only indexes 0
				// through 9 are sent.
				for (int i = 0; i < errors.size() && i < 10; i++) {
					String error = errors.get(i);
					errorJSON.put("Exception", error);
					errorsJSON.put(errorJSON);
					errorJSON = new JSONObject();
				}
				body.put("errors", errorsJSON);
				IStatus status = appContext.getEmpowerSession().uploadProvisionStats(body.toString());
				logger.info("Completed constructing statistics");
				return status;
				
			} catch (Exception ex) {
				logger.warn("Error in prepare provisioning statistics content", ex);
				return new Status(IStatus.ERROR,	"com.zallador.fixinstall.core",
						"Error in prepare provisioning statistics content", ex);
				
			}			
			
		}
		return Status.OK_STATUS;
	}

	private boolean isSuccess(String provisionStatus) {
		// The comparison is exact and case-sensitive, so any status other than "PASS" counts as
		// not successful.
		return provisionStatus.equals("PASS");
	}
}
