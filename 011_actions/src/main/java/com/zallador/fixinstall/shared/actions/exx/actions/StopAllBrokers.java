/*
 * Stops all EntireX brokers and then the admin broker through EntireXUtils when the EntireXBroker
 * package is installed, the reverse order of StartAllBrokers. An optional warning is shown first
 * in an OK/Cancel dialog, and Cancel ends the action with CANCEL_STATUS before anything is
 * stopped. On success the action records an uninstall instruction that reruns this action with the
 * exitCodeCheck and warning options it received. A failed stop gives an ERROR status and no
 * instruction.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.exx.utils.EntireXUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class StopAllBrokers implements IFixAction
{
  public static final String ACTION_NAME = "exx.stopAllBrokers";
  public static final String EXIT_CODE_CHECK = "exitCodeCheck";
  public static final String CHECK_USER = "checkUser";
  public static final String WARNING = "warning";
  private Map<String, String> options;
  private IFixLogger logger;
  
  public String getName()
  {
    return "exx.stopAllBrokers";
  }
  
  public boolean isSingleton()
  {
    return false;
  }
  
  public IFixActionResponse execute(IFixActionContext context, Map<String, String> options1)
    throws Exception
  {
    this.options = options1;
    this.logger = context.getLogger();
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    IInstallation install = context.getTargetInstallation();
    String entireXDirString = install.getBaseDirectory().getPath() + File.separator + "EntireX" + File.separator;
    
    String checkExitCode_option = this.options.get(EXIT_CODE_CHECK);
    boolean checkExitCode = (checkExitCode_option != null) && (checkExitCode_option.equalsIgnoreCase("TRUE"));
    
    String s_checkuser = options1.get(CHECK_USER);
    // Accepts "true" or "yes" in any case. Outside Windows the next line sets it to true whatever
    // the option says.
    boolean checkInstallUser = (s_checkuser != null) && ((s_checkuser.equalsIgnoreCase("true")) || (s_checkuser.equalsIgnoreCase("yes")));
    
    checkInstallUser = SharedUtils.isWindows() ? checkInstallUser : true;
    
    String warningMessage = this.options.get(WARNING);
    if (warningMessage != null)
    {
      IFixDialog.Response dialogResponse = showWarningDialog(warningMessage);
      if (dialogResponse == IFixDialog.Response.CANCEL)
      {
        response.setStatus(Status.CANCEL_STATUS);
        return response;
      }
    }
    boolean result = true;
    
      // When the broker package is absent, no stop runs and result stays true, so the action
      // reports OK and records its instruction.
      boolean entireXBrokerInstalled = EntireXUtils.checkPackageInstalled(install.getBaseDirectory().getPath(), "EntireXBroker", context);
      if (entireXBrokerInstalled)
      {
        this.logger.console("Stopping all brokers");
        result = (result) && (EntireXUtils.stopAllBrokers(entireXDirString, checkExitCode, context));
        this.logger.console("Stopping Admin broker");
        // The admin broker is stopped only when stopping the other brokers succeeded, because the
        // && short-circuits once result is false.
        result = (result) && (EntireXUtils.stopEtbAdmBrokers(entireXDirString, checkExitCode, context));
      }
    if (result)
    {
      response.setStatus(Status.OK_STATUS);
      IInstruction instruction = FixFrameworkUtil.createInstruction("exx.stopAllBrokers");
      if (checkExitCode_option != null) {
        instruction.addArg("exitCodeCheck", checkExitCode_option);
      }
      if (warningMessage != null) {
        instruction.addArg("warning", warningMessage);
      }
      response.addUnInstallInstruction(instruction);
    }
    else
    {
      // Severity 4 is IStatus.ERROR.
      response.setStatus(new Status( 4, "com.zallador.fixinstall.shared.actions", "Script execution returned  non zero exit code"));
    }
    return response;
  }
  
  private static IFixDialog.Response showWarningDialog(final String message)
  {
    AbstractFixDialog confirmDialog = new AbstractFixDialog()
    {
      public String getMessage()
      {
        // Unlike the dialog in StartAllBrokers, this one shows the message as given, without
        // turning "<NL>" into line breaks.
        return message;
      }
    };
    confirmDialog.setType(IFixDialog.Type.OK_CANCEL);
    // In silent mode the dialog answers OK, so unattended runs go on to stop the brokers.
    confirmDialog.setSilentModeResponse(IFixDialog.Response.OK);
    IFixDialog.Response confirmresponse = confirmDialog.open();
    return confirmresponse;
  }
  
  public String getActionMessage(IFixActionContext context, Map<String, String> args)
  {
    return null;
  }
}
