/*
 * Rebuilds the server classpath of each MWS instance by running the MWS command-line tool with an
 * ant target, and logs the tool's console output. execute skips all work for the fix ID compared
 * case-insensitively below. Otherwise updateInstancesClasspath runs updateClasspath for each
 * instance and turns an IOException into an ERROR status without marking it fatal. On install it
 * records an uninstall instruction named after this action. updateClasspath starts the process,
 * reads its output through readStream and waits for it, then turns rejected output or a non-zero
 * exit into an IOException.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class MWSUpdateClasspath implements IFixAction {

	public static final String MWS_UPDATE_CLASSPATH = "mwsUpdateClasspath";
	private IFixActionResponse response;

	/**
	 * execute always assigns a fresh response, so no state carries between calls on the same
	 * object.
	 */
	public MWSUpdateClasspath() {
		response = FixFrameworkUtil.createFixActionResponse();
	}

	@Override
	public String getName() {
		return MWS_UPDATE_CLASSPATH;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {

		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		IFixLogger logger = context.getLogger();

		response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);

		String fixID = context.getFixId();

		// the MWS common fix itself skips the classpath update
		if(!"wMFix.SCGCommon.MWS".equalsIgnoreCase(fixID)){

			updateInstancesClasspath(installDir, logger);

			if (context.isInstall()) {
				IInstruction instruction = FixFrameworkUtil.createInstruction(MWS_UPDATE_CLASSPATH);
				response.getUnInstallInstructions().add(instruction);
			}
		}

		return response;
	}

	private void updateInstancesClasspath(String installDir, IFixLogger logger) {

		List<String> mwsInstances = MWSUtil.findInstances(installDir, logger);

		if (mwsInstances.size() > 0) {
			for (String instance : mwsInstances) {
				try {
					logger.info(updateClasspath(installDir, instance));
				} catch (IOException e) {
					logger.error(Messages.MWS_UPDATE_CLASSPATH_ERROR, e);
					response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
							Messages.MWS_UPDATE_CLASSPATH_ERROR, e));
				}
			}
		} else {
			response.setStatus(Status.OK_STATUS);
		}
	}

	protected String updateClasspath(String installDir, String instance) throws IOException {
		String mwsBinDir = MWSUtil.createPath(installDir, "MWS", "bin");
		String mwsUpdateCommand = MWSUtil.createPath(mwsBinDir, MWSUtil.MWS_CMD);
		String mwsDeployXmlPath = MWSUtil.createPath(installDir, "MWS", "server", "deploy.xml");

		// The arguments are the tool under MWS/bin, then ant -f with MWS/server/deploy.xml, the
		// update-class-path target and the server name, for example -Dserver.name=default. The
		// tool runs with the bin folder as its working directory.
		ProcessBuilder pb = new ProcessBuilder(mwsUpdateCommand, "ant", "-f", mwsDeployXmlPath,
				"update-class-path", "-Dserver.name=" + instance);
		pb.directory(new File(mwsBinDir));

		// Merging stderr into stdout lets one reader drain both, so the process cannot block on a
		// full error pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// The output is fully read before returning, which also drains the pipe; a non-zero process
		// exit code is reported as an error.
		String message = readStream(p.getInputStream());
		String errorMessage = readStream(p.getErrorStream());

		int exitCode;
		try {
			exitCode = p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(Messages.MWS_UPDATE_CLASSPATH_ERROR + e.getMessage(), e);
		}
		// A non-zero exit reports the collected output, since merged error text ends up there.
		if (exitCode != 0) {
			throw new IOException(Messages.MWS_UPDATE_CLASSPATH_ERROR + message);
		}

		if (!errorMessage.isEmpty()) {
			throw new IOException(Messages.MWS_UPDATE_CLASSPATH_ERROR + errorMessage);
		}

		return message;
	}
	
	private String readStream(InputStream stream) throws IOException {
		// A line containing "Exception" stops reading with an IOException that carries that line,
		// and the finally block closes the reader either way. Each kept line gets a trailing
		// newline, so lines a and b give "a\nb\n", and an empty stream gives an empty string.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		final StringBuilder message = new StringBuilder();
		String s = null;
		try {
			while ((s = reader.readLine()) != null) {
				if (s.contains("Exception")) {
					throw new IOException(Messages.MWS_UPDATE_CLASSPATH_ERROR + s);
				}
				message.append(s);
				message.append('\n');
			}
		} finally {
			reader.close();
		}
		return message.toString();
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return "MWS Update Classpath";
	}
}
