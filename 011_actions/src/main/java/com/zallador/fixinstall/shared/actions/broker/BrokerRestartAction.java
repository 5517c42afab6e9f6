/*
 * Starts the broker through its platform's control program under <install base>/Broker/ and logs
 * progress to the console. On success it records a restartBroker instruction as its uninstall
 * step. Outside Windows it runs the aw_broker* file chosen by BrokerUtils.getAwBrokerScript with
 * 'start'; on Windows it runs Broker/bin/awbrokermon.exe with '-start'. Failures are thrown as
 * exceptions with a text from Messages rather than returned as a status.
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

public class BrokerRestartAction implements IFixAction{
	public IFixActionResponse execute(IFixActionContext context,Map<String, String> args) throws java.lang.Exception
	{
		context.getLogger().console(Messages.BrokerRestartAction_RESTART_BROKER);

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		StringBuffer installDir = new StringBuffer(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
		installDir.append(BrokerConstants.BROKER_PATH);

		// A null platform, returned when no known OS is detected, is not Windows and so takes this
		// branch.
		if((BrokerUtils.getPlatform() != Platform.WIN32) && (BrokerUtils.getPlatform() != Platform.WIN64)){
			Executor exec = new Executor(context.getLogger());
			context.getLogger().console(Messages.BrokerRestartAction_INSTALL_DIR + installDir.toString());

			String brokerexec=BrokerUtils.getAwBrokerScript(installDir.toString());
			// An empty name means that no aw_broker* file was found or that the directory could
			// not be listed.
			if(brokerexec.equals("")){
				throw new Exception(Messages.IC_BrokerRestartAction_Restarterror);
			}
			try
			{
				// The executor's cmd receives the full program path, and args receives the single
				// subcommand, before execute is called.
				installDir.append(File.separator).append(brokerexec);
				exec.cmd.append(installDir);
				exec.args.add(BrokerConstants.BROKERSTARTCMD);
				context.getLogger().console(Messages.BrokerRestartAction_INVOKING + installDir);
				exec.execute();

			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any failure while running the script is reported as aw_broker not found, after
				// its stack trace is printed.
				throw new Exception(NLS.bind(Messages.IC_BrokerRestartAction_FileNotFound, BrokerConstants.BROKERMON_UNIX));
			}
		}
		else {
			try{
				// Appending BIN changes installDir itself, so base/Broker/ becomes
				// base/Broker/bin/, and the program name is added next.
				String brokerbin = installDir.append(BrokerConstants.BIN).append(File.separator).toString();
				Executor exec = new Executor(context.getLogger());
				exec.cmd.append(brokerbin + BrokerConstants.BROKERMON_WIN);
				exec.args.add(BrokerConstants.DASH + BrokerConstants.BROKERSTARTCMD);

				exec.execute();

			}
			catch(Exception e )
			{
				e.printStackTrace();
				throw new Exception(Messages.IC_BrokerRestartAction_Restarterror);
			}

		}

		// The recorded uninstall instruction names this same action.
		IInstruction instruction = FixFrameworkUtil.createInstruction("restartBroker");
		response.addUnInstallInstruction(instruction);

		response.setStatus(Status.OK_STATUS);

		return response;
	}

	public String getName(){
		return "restartBroker";
	}

	public boolean isSingleton(){
		return false;
	}

	public String getActionMessage(IFixActionContext context,Map<String, String> args){
		return Messages.IC_BrokerRestart;
	}
}
