/*
 * Holds the key-value parameters of an installer script file: in read mode they are loaded from
 * the file, otherwise they start empty and are written back to the file by close. initialize must
 * run first, since it creates the parameter set that storeParameter and retrieveParameter use.
 * When a read script has batch=true, its keys are split by a leading digit prefix. The lowest
 * prefix becomes this session's parameters and each higher prefix becomes a sub-session sharing
 * the same file and mode. The batch is then checked for one common action and distinct install
 * directories.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ScriptingSession {

	private static final IFixLogger logger = LoggerFactory
											.getLogger(ScriptingSession.class);
	
	/**
	 * Any mode string other than this read value is treated as write mode by initialize and close.
	 */
	public static final String READ_MODE = "read";
	public static final String WRITE_MODE = "write";
	
	File scriptFile;
	private Properties params = null;
	String mode = null;
	boolean batch;
	/**
	 * Only created for batch scripts in read mode, so getSubSessions returns null for every other
	 * session.
	 */
	Collection<ScriptingSession> subSessions;
	
	public ScriptingSession(File scriptFile, String mode) {
		super();
		this.scriptFile = scriptFile;
		this.mode = mode;
	}
	
	/**
	 * Returns OK, an ERROR status wrapping an IOException, or the first failing batch validation
	 * status.
	 */
	public IStatus initialize() {
		logger.debug("->initialize");
		IStatus status = null;
		try {
			
			if (mode.equals(READ_MODE)) {
				loadScriptFile();
			
				// Batch mode needs the exact, case-sensitive value "true"; the value was already
				// trimmed by loadScriptFile.
				if (params.get("batch") != null && params.get("batch").equals("true"))
					batch = true;
				if (batch) {
					subSessions = new ArrayList<ScriptingSession>();
					// batch parameters are prefixed with a single digit, e.g. "1.installDir"
					Map<Integer, Properties> paramsMap = new HashMap<Integer, Properties>();
					for(Object key : params.keySet()) {
						String paramName = (String)key;
						// Example: "2.installDir=/opt/b" gives prefix 2 and key "installDir",
						// because substring(2) drops the digit and its separator; keys without a
						// digit prefix are not carried into any batch session.
						if (!paramName.equals("batch") && Character.isDigit(paramName.charAt(0))) {
							int prefix = Integer.parseInt(paramName.substring(0, 1));
							Properties subParams = paramsMap.get(prefix);
							if (subParams == null) {
								subParams = new Properties();
								paramsMap.put(prefix, subParams);
							}
							subParams.setProperty(paramName.substring(2), params.getProperty(paramName));
						}
					}
					// The TreeSet orders prefixes ascending: for prefixes {3,1,2}, group 1
					// replaces this session's params and groups 2 and 3 become sub-sessions in
					// that order.
					SortedSet<Integer> prefixes = new TreeSet<Integer>(paramsMap.keySet());
					params = paramsMap.get(prefixes.first());
					prefixes.remove(prefixes.first());
					for(Integer prefix : prefixes) {
						// Sub-sessions get their params assigned directly, because running
						// initialize on them would reload the whole file and discard the split.
						ScriptingSession subSession = new ScriptingSession(scriptFile, mode);
						subSession.params = paramsMap.get(prefix);
						subSessions.add(subSession);
						
					}
					status = this.validateBatchScript();
					if (!status.isOK())
						return status;
				}
			} else
				params = new Properties();
			status = Status.OK_STATUS;
			
		} catch (IOException ex) {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
		}
		logger.debug("<-initialize");
		return status;
	}

	
	/**
	 * Read failures are logged and not rethrown, so a missing file yields an empty parameter set;
	 * values are trimmed but keys are not.
	 */
	private void loadScriptFile() throws IOException {
		
		params = new Properties();
		Properties propScript = new Properties();
		
		try(FileInputStream in = new FileInputStream(scriptFile)){
			propScript.load(in);

		} catch (FileNotFoundException e) {
			logger.error("Cannot load script file: " + scriptFile.getAbsolutePath() + ". Due to "+ e.getMessage(), e);
			logger.err(this.getClass(), e.getMessage(), e);
		}catch(Exception e){
			logger.err(this.getClass(), e.getMessage(), e);
		}
		propScript = checkSupportPatchParams(propScript);
		for (Map.Entry<Object, Object> entry : propScript.entrySet()) {
			String strKey = (String) entry.getKey();
			String strVal = (String) entry.getValue();
			params.setProperty(strKey, strVal.trim());
		}
		
	}
	
	/**
	 * An empty diagnoserKey is always removed, and installSP is removed with it when installSP is
	 * "Y" in any case. Example: installSP=y with an empty diagnoserKey removes both keys, while
	 * installSP=N removes only diagnoserKey.
	 */
	private Properties checkSupportPatchParams(Properties script) {
		String iSP = script.getProperty("installSP");
		String diagKey = script.getProperty("diagnoserKey");
		
		if (iSP != null && "Y".equalsIgnoreCase(iSP) && diagKey != null && diagKey.isEmpty()) {
			script.remove("installSP");
			script.remove("diagnoserKey");
		} else if (diagKey != null && diagKey.isEmpty()) {
			//remove the empty key
			script.remove("diagnoserKey");
		}	
		
		return script;
	}
	
	public IStatus close() {
		logger.debug("->close");
		IStatus status = null;
		try {
			// In read mode the file is left untouched; otherwise the whole file is overwritten
			// with the current params and no header comment.
			if (!mode.equals(READ_MODE)) {
				FileOutputStream out = new FileOutputStream(scriptFile);
				try {
		    		params.store(out, null);
		    	} finally {
		    		out.close();
		    	}
			}
			status = Status.OK_STATUS;
		} catch(Exception ex) {
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", ex.getMessage(), ex);
		}
		logger.debug("<-close");
		return status;
	}
	
	/**
	 * Properties is a Hashtable, so a null name or value throws NullPointerException.
	 */
	public void storeParameter(String name, String value) {
		params.put(name, value);
	}

	public String retrieveParameter(String name) {
		return (String)params.get(name);
	}

	public Collection<ScriptingSession> getSubSessions() {
		return subSessions;
	}
	
	/**
	 * Sub-sessions without an action pass the first loop. For install directories, main /a with
	 * subs /b and /a fails on the third. A sub-session with no installDir also takes the error
	 * branch and gets the duplicate message.
	 */
	private IStatus validateBatchScript() {
		IStatus status = null;
		String mainActionName = params.getProperty("action");
		for(ScriptingSession sub : subSessions) {
			String subActionName = sub.params.getProperty("action");
			if (subActionName != null && !subActionName.equals(mainActionName)) {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "The action in the batch script must be same"+ 
						                                          "for all installations");
				return status;
			}
		}
		String mainInstallDir = params.getProperty("installDir");
		List<String> installDirs = new ArrayList<String>();
		installDirs.add(mainInstallDir);
		for(ScriptingSession sub : subSessions) {
			String subInstalalDir = sub.params.getProperty("installDir");
			if (subInstalalDir != null && !installDirs.contains(subInstalalDir))
				installDirs.add(subInstalalDir);
			else {
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Duplicate installDir found in the batch script");
				return status;
			}
		}
		return Status.OK_STATUS;
	}
}
