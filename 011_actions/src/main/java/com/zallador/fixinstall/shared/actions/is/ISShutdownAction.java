/*
 * Stops the server before a fix is applied, choosing one of three paths. When any multi-instance
 * instance exists, it hands off to OSGiShutdown. When the target product is PIECore and MSC is
 * among the target products, it runs the shutdown script through StartScript. Otherwise it reads
 * the host, port, user and password from the server product's input panel and calls
 * ISUtil.shutdownIS. The scriptPath field is filled by proccessMSCScript and read by execute's log
 * lines right after it, so the script call must come first.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.products.common.panels.ISUtil;
import com.zallador.fixinstall.products.is.ISBaseProduct;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiShutdown;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class ISShutdownAction implements IFixAction {

	public static final String INTEGRATION_SERVER = "IntegrationServer";
	public static final String IS_BIN = "bin";
	private static final String LINUX_SHUTDOWN = "shutdown.sh";
	public static final String WINDOWS_SHUTDOWN = "shutdown.bat";

	IFixAction action = null;
	/**
	 * Rewritten by proccessMSCScript on each call and read only by the log messages in execute.
	 */
	String scriptPath = "";

	/**
	 * Passed to StartScript as the text of its timeout argument.
	 */
	private static final String SCRIPTACTION_TIMEOUT = "60";

	public String getName() {
		return "shutdownIS";
	}

	public boolean isSingleton() {
		return true;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		// Multi-instance layouts are handed off entirely and that response is returned as is, so
		// none of the steps below run.
		if (!ISMultiInstanceUtil.getAllInstances(context).isEmpty()) {
			OSGiShutdown instance = new OSGiShutdown();
			return instance.execute(context, args);
		}

		
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// Both conditions are needed: the target product id must be PIECore, and MSC must be among
		// the target product names.
		boolean isSubscribe = context.getTargetProduct().getId().equals("PIECore") && context.getTargetProductsNames().contains("MSC");

		if(isSubscribe){
			IFixLogger logger = context.getLogger();
			IFixActionResponse scriptResult = proccessMSCScript(context, logger);
			// A failed script gives CANCEL_STATUS rather than an error status, and neither branch
			// adds an uninstall instruction.
			if (!scriptResult.getStatus().isOK()) {
				context.getLogger().warn("Could not stop service for MSR with path '" + scriptPath);
				response.setStatus(Status.CANCEL_STATUS);
				return response;
			} else {
				context.getLogger().info("MSR successfully stopped at path " + scriptPath);
				response.setStatus(Status.OK_STATUS);
				return response;
			}
		}

		try {
			IProductPanel panel = null;
			String host = "";
			String port = "";
			String user = "";
			String pwd = "";
			// With a product list, the panel of the first ISBaseProduct is used and later ones are
			// ignored; without a list, the single target product's panel is used.
			if (context.getTargetProducts() != null) {
				Iterator iterator = context.getTargetProducts().iterator();
				while (iterator.hasNext()) {
					IFixProduct product = (IFixProduct) iterator.next();
					if ((product instanceof ISBaseProduct)) {
						panel = context.getInputPanel(product.getInputPanel());
						break;
					}
				}
			} else {
				panel = context.getInputPanel(context.getTargetProduct().getInputPanel());
			}
			// Without a panel there are no connection values, so shutdown is skipped and OK is
			// reported.
			if (panel == null) {
				response.setStatus(Status.OK_STATUS);
				return response;
			}
			// getProductInput results are used without a null check, so a missing input throws and
			// ends in the error status below.
			host = panel.getProductInput("isHost").getValue();
			port = panel.getProductInput("isPort").getValue();
			user = panel.getProductInput("isUsername").getValue();
			pwd = panel.getProductInput("isPassword").getValue();
			// Shutdown is attempted on install, or otherwise only when a lock file or anchor file
			// is present. The shutdownIS uninstall instruction is queued under the same condition,
			// even when the directory check skips the call.
			if ((context.isInstall()) || (ISUtil.isLockfilePresent(context.getTargetInstallation()))
					|| (ISUtil.isAnchorFilePresent(context.getTargetInstallation()))) {
				if (ISUtil.isISDirectoryPresent(context.getTargetInstallation())) {
					context.getLogger().console(Messages.ISShutdownAction_SHUTTING_DOWN_IS);
					// The address is joined as host:port, so localhost and 5555 give
					// localhost:5555.
					ISUtil.shutdownIS(host + ":" + port, user, pwd);
				}
				IInstruction instruction = FixFrameworkUtil.createInstruction("shutdownIS");
				response.addUnInstallInstruction(instruction);
			}
			response.setStatus(Status.OK_STATUS);
		} catch (Exception ex) {
			// Severity 4 is Eclipse's ERROR, carrying the exception's message.
			response.setStatus(new Status(4, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
		}
		return response;
	}

	private IFixActionResponse proccessMSCScript(IFixActionContext context, IFixLogger logger) {
		IFixActionResponse response;
		StartScript startScript = new StartScript();
		Map<String, String> args = new LinkedHashMap<>();
		// Any os.name containing windows, compared in lower case, selects shutdown.bat; every
		// other name selects shutdown.sh.
		boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");
		// Relative script path, for example IntegrationServer/bin/shutdown.sh on Linux.
		scriptPath = INTEGRATION_SERVER + File.separator + IS_BIN + File.separator
				+ (isWindows ? WINDOWS_SHUTDOWN : LINUX_SHUTDOWN);
		args.put("script", scriptPath);
		args.put("windows", Boolean.toString(isWindows));
		args.put("timeout", SCRIPTACTION_TIMEOUT);
		logger.console("Executing script for MicroServices Runtime Shutdown and path is " + args.get("script"));
		// The StartScript response is returned unchanged, and execute inspects only its status.
		response = startScript.execute(context, args);
		return response;
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return Messages.ISShutdownAction_SHUTTING_DOWN_IS;
	}
}
