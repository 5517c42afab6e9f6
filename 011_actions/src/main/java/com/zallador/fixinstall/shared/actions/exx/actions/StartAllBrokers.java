/*
 * Starts the EntireX admin broker and then all other brokers through EntireXUtils, but only when
 * the EntireXBroker package is installed under the target installation. An optional message is
 * then shown in an OK dialog. On success the action records an uninstall instruction that runs
 * this same action again with the same options. A failed start yields an ERROR status and records
 * no instruction.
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

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartAllBrokers implements IFixAction
{
  public static final String ACTION_NAME = "exx.startAllBrokers";
  public static final String EXIT_CODE_CHECK = "exitCodeCheck";
  public static final String WARNING = "warning";
  
  private Map<String, String> options;
  private IFixLogger logger;
  
  public String getName() 
  {
    return ACTION_NAME;
  }
  
  public boolean isSingleton()
  {
    return false;
  }
  
  public IFixActionResponse execute(
   IFixActionContext context, 
   Map<String, String> actionOptions)
    throws Exception
  {
    this.options = actionOptions;
    this.logger = context.getLogger();
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    
    IInstallation install = context.getTargetInstallation();
    String entireXDirString = install.getBaseDirectory().getPath() + File.separator + "EntireX" + File.separator;
    
    
    String checkExitCode_option = options.get(EXIT_CODE_CHECK);
    // Only the value "TRUE", in any case, turns on exit-code checking; a missing or other value
    // leaves it off.
    boolean checkExitCode = checkExitCode_option != null && checkExitCode_option.equalsIgnoreCase("TRUE");
            
    String warningMessage = options.get(WARNING);

    // Stays true when the broker package is not installed, so the action then reports OK and still
    // records its uninstall instruction.
    boolean result = true;
    boolean entireXBrokerInstalled = EntireXUtils.checkPackageInstalled(install.getBaseDirectory().getPath(), "EntireXBroker", context);
    if (entireXBrokerInstalled) 
    {
      this.logger.console("Starting Admin Broker");
      // All brokers are started only after the admin broker start succeeds. Otherwise the console
      // notes that the admin broker is not active, and result stays false.
      result = result && EntireXUtils.startEtbAdmBrokers(entireXDirString, checkExitCode, context);  
      if (result) 
      {
        this.logger.console("Starting all brokers");
        result = result && EntireXUtils.startAllBrokers(entireXDirString, checkExitCode, context);
      }
      else this.logger.console("Admin Broker is not active");
    }
    
    // The dialog appears after the start attempt, whether or not it succeeded.
    if (warningMessage != null)
    {
      showOkDialog(warningMessage);
    }
    if (result)
    {
      response.setStatus(Status.OK_STATUS);
      IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
      if (checkExitCode_option != null) instruction.addArg(EXIT_CODE_CHECK, checkExitCode_option);
      if (warningMessage != null) instruction.addArg("warning", warningMessage);
      response.addUnInstallInstruction(instruction);
    }
    else
    {
      response.setStatus(new Status(IStatus.ERROR,"com.zallador.fixinstall.shared.actions", "Script execution returned non zero exit code"));
    }

    return response;
  }

  private void showOkDialog(final String message)
  {
    AbstractFixDialog confirmDialog = new AbstractFixDialog() 
    {
      public String getMessage() 
      {
        // The literal marker "<NL>" in the option value becomes a line break in the dialog text.
        return message.replace("<NL>", "\n");
      }
    };
    confirmDialog.setType(IFixDialog.Type.OK);
    confirmDialog.setSilentModeResponse(IFixDialog.Response.OK);
    confirmDialog.open();
  }

  public String getActionMessage(IFixActionContext context, Map<String, String> args)
  {
    return null;
  }
}
