/*
 * Stops the broker through its platform's control program under <install base>/Broker/, then waits
 * a fixed time so it can finish shutting down. Outside Windows it runs the aw_broker* file chosen
 * by BrokerUtils.getAwBrokerScript with 'stop'; on Windows it runs Broker/bin/awbrokermon.exe with
 * '-stop'. On success it records a shutdownBroker instruction as its uninstall step and returns
 * OK. Failures are thrown as exceptions with a text from Messages.
 */
package com.zallador.fixinstall.shared.actions.broker;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class BrokerShutdownAction implements IFixAction
{
	/**
	 * Seconds to pause after the stop command; it is multiplied by 1000 for Thread.sleep.
	 */
	private static final int POST_SHUTDOWN_WAIT = 5;

	public BrokerShutdownAction()
	{
	}

	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws java.lang.Exception
	{
		context.getLogger().console(Messages.BrokerShutdownAction_SHUTDOWN_BROKER);

		IFixActionResponse response = FixFrameworkUtil
				.createFixActionResponse();
		StringBuffer installDir = new StringBuffer(context
				.getTargetInstallation().getBaseDirectory().getAbsolutePath());
		installDir.append(BrokerConstants.BROKER_PATH);

		// A null platform, returned when no known OS is detected, takes this non-Windows branch.
		if ((BrokerUtils.getPlatform() != Platform.WIN32)
				&& (BrokerUtils.getPlatform() != Platform.WIN64))
		{
			Executor exec = new Executor(context.getLogger());

			context.getLogger().console(
					Messages.BrokerRestartAction_INSTALL_DIR +
							installDir.toString());

            String brokerexec=BrokerUtils.getAwBrokerScript(installDir.toString());
			// When no aw_broker* file is found, file-not-found is reported before any command
			// runs.
			if(brokerexec.equals("")){
				throw new Exception(NLS.bind(Messages.IC_BrokerShutdownAction_FileNotFound, BrokerConstants.BROKERMON_UNIX));
			}

			try
			{
				// installDir becomes the full script path, which is then passed as the command,
				// with 'stop' as its only argument.
				installDir.append(File.separator).append(brokerexec);
				exec.cmd.append(installDir);
				exec.args.add(BrokerConstants.BROKERSTOPCMD);
				context.getLogger().console(Messages.BrokerRestartAction_INVOKING + installDir);
				exec.execute();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception(Messages.IC_BrokerShutdownAction_Shutdownerror);
			}
		}
		else
		{
			try
			{
				// Appending BIN changes installDir itself, so base/Broker/ becomes
				// base/Broker/bin/.
				String brokerbin = installDir.append(BrokerConstants.BIN)
						.append(File.separator).toString();

				Executor exec = new Executor(context.getLogger());
				exec.cmd.append(brokerbin + BrokerConstants.BROKERMON_WIN);
				exec.args.add(BrokerConstants.DASH	+ BrokerConstants.BROKERSTOPCMD);
				exec.execute();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception(Messages.IC_BrokerShutdownAction_Shutdownerror);
			}

		}

		// Give the broker time to finish shutting down
		try
		{
			context.getLogger().console(Messages.BrokerShutdownAction_POST_SHUTDOWN_DELAY);
			// Blocks the calling thread for 5 seconds. An interrupt cuts the wait short and is
			// only logged, so the action still returns OK, and the thread's interrupt flag stays
			// cleared.
			Thread.sleep(POST_SHUTDOWN_WAIT * 1000);
		}
		catch (InterruptedException e)
		{
			context.getLogger().console(Messages.BrokerShutdownAction_SHUTDOWN_INTERRUPTED);
		}

		// The recorded uninstall instruction names this same action.
		IInstruction instruction = FixFrameworkUtil.createInstruction("shutdownBroker");
		response.addUnInstallInstruction(instruction);

		response.setStatus(Status.OK_STATUS);

		return response;
	}

	public String getName()
	{
		return "shutdownBroker";
	}

	public boolean isSingleton()
	{
		return false;
	}

	public String getActionMessage(IFixActionContext context,
			Map<String, String> args)
	{
		return Messages.IC_BrokerShutdown;
	}
}
