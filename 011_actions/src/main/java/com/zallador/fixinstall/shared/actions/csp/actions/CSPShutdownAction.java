/*
 * Stops the Content Server. On Windows it first shuts down the CSP client. If that did not fail,
 * it looks up the server port from the installation directory and shuts the server down when the
 * port is positive. On install it also adds a shutdownCSP uninstall instruction, which names this
 * same action, so the server is stopped again on uninstall.
 */
package com.zallador.fixinstall.shared.actions.csp.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CSPShutdownAction implements IFixAction{

	@Override
	public String getName() {
		return "shutdownCSP";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        context.getLogger().console("Shutting down Content Server.");
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		boolean error = false;

		// Only shut down the CSP client on Windows.
		if (File.pathSeparatorChar==';') {
			try {
				CSPUtils.shutdownCSPClient();
			} catch (Exception e) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", e.getMessage(),e));
				// The flag skips the server step below, so the client's error status is the one
				// returned.
				error = true;
			}
		}

		if(!error) {
			String installDir = context.getTargetInstallDir().getAbsolutePath();;
			try {
				int port = CSPUtils.findCSPPort(installDir);
				// A port of zero or less skips the server shutdown, and the action still reports
				// OK.
				if (port > 0){
					CSPUtils.shutdownCSPServer(port);
				}
				response.setStatus(Status.OK_STATUS);
				// On install, add an instruction to shut down CSP again on uninstall.
				if (context.isInstall()){
					IInstruction instruction = FixFrameworkUtil.createInstruction("shutdownCSP");
					response.addUnInstallInstruction(instruction);
				}

			} catch (Exception e) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", e.getMessage(),e));
			}
		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return Messages.CSP_CSPShutdownAction_ActionMessage;
	}

	// Test code for shutting down the CSP server of a fixed installation directory.
	public static void main(String[] args) {
		// Runs the port lookup and server shutdown for a hard-coded directory and prints any
		// exception's stack trace.
		try {
			int port = CSPUtils.findCSPPort("I:/ZallaDor");
			CSPUtils.shutdownCSPServer(port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
