package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This is the class used to execute the script / action inside the instance
 * directories and to execute the script in the base location
 * 
 */
public class MultiInstanceStartScriptAction implements IFixAction {

	/**
	 * successCount is a field and is never reset, so reusing one object across executions carries
	 * the count forward.
	 */
	private int successCount = 0;
	String scriptPath = "";//$NON-NLS-1$
	boolean excludePreMILayout = true;
	boolean isMultiInstanceFile = false;
	boolean appendInstanceName = true;
	// parameters read from the action arguments
	final static String SCRIPT_PARAMETER = "script";//$NON-NLS-1$
	final static String EXECUTE_PREMILAYOUT_PARAMETER = "excludePreMILayout";//$NON-NLS-1$
	final static String IS_MULTI_INSTANCE_FILE_PARAMETER = "isMultiInstanceFile";//$NON-NLS-1$
	final static String APPEND_INSTANCE_NAME_PARAMETER = "appendInstanceName";//$NON-NLS-1$
	final static String BACK_SLASH = "/" ; //$NON-NLS-1$

	@Override
	public String getName() {
		return "multiInstanceStartScript"; //$NON-NLS-1$
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();
		IFixLogger logger = context.getLogger();
		scriptPath = args.get(SCRIPT_PARAMETER);
		
		StartScript startScript = new StartScript();
		
		Collection<String> instances = ISMultiInstanceUtil
				.getAllInstances(context);
		if (instances == null) {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", "Failed to execute the action : no instances found"));//$NON-NLS-1$ //$NON-NLS-2$
			logger.console( "Failed to execute " + scriptPath + "as no instance found "); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		}
		
		// The flags are read only after the null check, so with no instances they keep their
		// defaults; each flag key is removed from args so it is not passed on to StartScript.
		initializeValues(args);
		
		// The multi-instance mode takes priority; appendInstanceName is consulted only when it is
		// false, and with both false no script runs and the result is an error.
		if (isMultiInstanceFile) {
			proccessMultiInstanceScript(context, args, logger, response,
					startScript, instances);
		} else if (appendInstanceName) {
			appendInstanceName(context, args, logger, response, startScript,
					instances);
		}
		
		// A count of instances plus one means the base IntegrationServer run also succeeded.
		// Duplicate or empty names change the size without adding a run, so the branches compare
		// counts rather than which runs passed.
		if (successCount == instances.size() + 1) {
			response.setStatus(Status.OK_STATUS);
			logger.console("Successfully executed " + scriptPath + " for Integration Directory and for all IS instances");
		} else if (successCount == instances.size()) {
			response.setStatus(Status.OK_STATUS);
			logger.console("Success executed " + scriptPath + " for all instances");
		} else if (successCount > 0  && successCount < instances.size()) {
			response.setStatus(Status.OK_STATUS);
			logger.console("Success executed " + scriptPath + "for some instances");
		} else {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", "Failed to execute the action"));//$NON-NLS-1$ //$NON-NLS-2$
			logger.console("Failed to execute " + scriptPath + " for all instances");
		}
		
		return response;
	}

	/**
	 * This is the method used to return the instance parameter with an instance
	 * name
	 * 
	 * @param instanceName
	 * @return
	 */
	private String getInstanceParameter(String instanceName) {
		return "-Dinstance.name=" + instanceName;//$NON-NLS-1$
	}

	/**
	 * This is the method used to execute the script for instances folder with
	 * multi instance file in the fix
	 * 
	 * @param context
	 * @param args
	 * @param logger
	 * @param response
	 * @param startScript
	 * @param instances
	 */
	private int proccessMultiInstanceScript(IFixActionContext context,
			Map<String, String> args, IFixLogger logger,
			IFixActionResponse response, StartScript startScript,
			Collection<String> instances) {		
		String path = ""; //$NON-NLS-1$
		logger.console("Executing " + scriptPath + " for MultiInstance Files "); //$NON-NLS-1$ //$NON-NLS-2$
		// executing script in the integration server folder
		if (excludePreMILayout) {
		} else {
			path = "IntegrationServer" + BACK_SLASH + scriptPath; //$NON-NLS-1$
			logger.console("Executing script for Integration server only and path is " + path); //$NON-NLS-1$
			// The shared args map is changed in place, so each run overwrites the script entry set
			// for the one before.
			args.put(SCRIPT_PARAMETER, path);
			response = startScript.execute(context, args);
			// A response counts as success when it has no status or holds the exact OK_STATUS
			// instance; an equal status object that is a different instance is counted as a
			// failure.
			if (response != null && (response.getStatus() == null || response.getStatus() == Status.OK_STATUS)) {
				successCount++;
			}
		}
		// execute script inside the instance directory
		for (String instanceName : instances) {
			if (instanceName == null || instanceName.isEmpty()) {
				logger.console("Instance is null or empty"); //$NON-NLS-1$
				continue;
			}
			String INSTANCE_FOLDER_NAME = "instances";//$NON-NLS-1$
			path = "IntegrationServer" + BACK_SLASH + INSTANCE_FOLDER_NAME + BACK_SLASH + instanceName + BACK_SLASH + scriptPath ;//$NON-NLS-1$
			logger.console("Executing script for instance path is " + path); //$NON-NLS-1$
			args.put(SCRIPT_PARAMETER, path);
			response = startScript.execute(context, args);
			if (response != null && (response.getStatus() == null || response.getStatus() == Status.OK_STATUS)) {
				successCount++;
			}
		}
		return successCount;
	}

	/**
	 * This is the method used to append instance name to the parameters
	 * 
	 * @param context
	 * @param args
	 * @param logger
	 * @param response
	 * @param startScript
	 * @param instances
	 */
	private int appendInstanceName(IFixActionContext context,
			Map<String, String> args, IFixLogger logger,
			IFixActionResponse response, StartScript startScript,
			Collection<String> instances) {
		if (instances == null || instances.isEmpty()) {
			logger.console("Instance Name is null or empty");//$NON-NLS-1$
			return successCount;
		}
		for (String instanceName : instances) {
			if (instanceName != null && !instanceName.isEmpty()) {
				logger.console("Executing Action for " + scriptPath + " for " + instanceName); //$NON-NLS-1$ //$NON-NLS-2$
				// add instance parameter
				String parameterKey = "parameter" + getMaximumNumber(args); //$NON-NLS-1$
				args.put(parameterKey, getInstanceParameter(instanceName));
				response = startScript.execute(context, args);
				args.remove(parameterKey);
				if (response != null && (response.getStatus() == null || response.getStatus() == Status.OK_STATUS)) {
					successCount++;
				}
			}
		}
		return successCount;
	}

	/**
	 * This is the method used to return the maximum parameter number
	 * 
	 * @param args
	 * @return
	 */
	private int getMaximumNumber(Map<String, String> args) {
		int max = 0, maxNext = 0, n = 0;
		String parameter = ""; //$NON-NLS-1$
		Set<String> set = args.keySet();
		if (set != null) {
			for (String arguements : set) {
				if (arguements.startsWith("parameter")) { //$NON-NLS-1$
					// Nine is the length of "parameter", so the suffix is parsed as the index,
					// e.g. "parameter3" gives 3 and the next key is 4. A key with a non-numeric
					// suffix makes parseInt throw.
					int startindex = 9;
					int endindex = arguements.length();
					parameter = arguements.substring(startindex, endindex);
					n = Integer.parseInt(parameter);
					if (n > max) {
						max = n;
					}
				}

			}
		}
		maxNext = max + 1;
		return maxNext;
	}

	/**
	 * This is the method used to get the values of boolean fields from args
	 * 
	 * @param args
	 */
	private void initializeValues(Map<String, String> args) {
		String excludePreMILayoutcheck = args.get(EXECUTE_PREMILAYOUT_PARAMETER);
		if (excludePreMILayoutcheck != null && !excludePreMILayoutcheck.isEmpty()) {
			excludePreMILayout = Boolean.valueOf(excludePreMILayoutcheck);
			args.remove(EXECUTE_PREMILAYOUT_PARAMETER);
		}
		String isMultiInstanceFilecheck = args.get(IS_MULTI_INSTANCE_FILE_PARAMETER);
		if (isMultiInstanceFilecheck != null && !isMultiInstanceFilecheck.isEmpty()) {
			isMultiInstanceFile = Boolean.valueOf(isMultiInstanceFilecheck);
			args.remove(IS_MULTI_INSTANCE_FILE_PARAMETER);
		}
		String appendInstanceNamecheck = args.get(APPEND_INSTANCE_NAME_PARAMETER);
		if (appendInstanceNamecheck != null && !appendInstanceNamecheck.isEmpty()) {
			appendInstanceName = Boolean.valueOf(appendInstanceNamecheck);
			args.remove(APPEND_INSTANCE_NAME_PARAMETER);
		}
	}

	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		IFixLogger logger = context.getLogger();
		try {
			return "Executing action for" + "script "//$NON-NLS-1$ //$NON-NLS-2$
					+ context.getTargetInstallation().getBaseDirectory()
							.getCanonicalPath() + "IntegrationServer";//$NON-NLS-1$
		} catch (Exception e) {
			logger.err(null, "Executing action for script " + scriptPath, e);//$NON-NLS-1$
			return "Executing action for script " + scriptPath;//$NON-NLS-1$
		}
	}

}
