/*
 * Stops MWS before a fix is applied. For the wMFix.SCGCommon.MWS fix it reports OK and does
 * nothing. For fix versions that do not start with "8." the work is handed to OSGiShutdown, and
 * its response is returned as is. For the other versions, shutdownLegacyInstances checks that MWS
 * is installed, calls stopMWS for each instance found, and folds the results for each instance
 * into one status.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiShutdown;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The class <code>MWSShutdownAction</code> is responsible for shutting down the MWS instances.
 * 
 */
public class MWSShutdownAction implements IFixAction
{
  boolean isSilentAction = false;

  /**
   * the name of the action
   */
  @Override
  public String getName()
  {
    return "shutdownMWS"; //$NON-NLS-1$
  }

  public boolean isSingleton()
  {
    return true; 
  }

  /**
   * execute the shutdown action
   */
  public IFixActionResponse execute(IFixActionContext context, Map<String, String> args)  throws Exception
  {
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

    String fixID = context.getFixId();
    if ("wMFix.SCGCommon.MWS".equalsIgnoreCase(fixID))
    {
      response.setStatus(Status.OK_STATUS);
      return response;
    }

    // Platform decision
    boolean isOsgi = !context.getFixVersion().startsWith("8.");
    if (isOsgi)
    {
      // Delegate
      OSGiShutdown instance = new OSGiShutdown();
      return instance.execute(context, args);
    }

    // Legacy
    return shutdownLegacyInstances(context);
  }

  /**
   * Returns message desribing the action.
   * 
   * @param context
   * @param args
   * @return action messsage
   */
  public String getActionMessage(IFixActionContext context, Map<String, String> args)
  {
    return Messages.MWS_SHUTDOWN;
  }

  /**
   * Builds its own response, and every path through it sets a status.
   */
  private IFixActionResponse shutdownLegacyInstances(IFixActionContext context)
  {
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

    String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    IFixLogger logger = context.getLogger();

    // A missing MWS installation is an error but not a fatal one, unlike an exception during the
    // stop loop.
    if (!MWSUtil.isMwsInstalled(installDir))
    {
      MWSUtil.log(MWSShutdownAction.class, Messages.MWS_PRODUCT_INSTALLCHECK, logger);
      response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_PRODUCT_INSTALLCHECK));
      return response;
    }

    // get the list of MWS server instance
    List<String> instances = MWSUtil.findInstances(installDir, logger);
    try
    {
      // A failure of any instance is kept; a later success does not reset the status to OK.
      if (instances.size() > 0)
      {
        // anyFailed makes the first failure stick: with instances A and B, A failing and B
        // stopping leaves the ERROR for A; if both fail, the message names the later one.
        boolean anyFailed = false;
        // iterate over instances
        for (String instanceName : instances)
        {
          // LOG
          MWSUtil.log(MWSShutdownAction.class, Messages.MWS_SERVER_INSTANCE_SHUTDOWN, new Object[]
          { instanceName }, logger);

          // shutdown server
          boolean success = MWSUtil.stopMWS(installDir, instanceName, logger);

          if (success && !anyFailed)
          {
            response.setStatus(Status.OK_STATUS);
          }
          else if (!success)
          {
            anyFailed = true;
            String msg = Messages.bind(Messages.MWS_SERVER_STOP_UNSUCCESSFUL, new Object[]
            { instanceName });
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg));
          }
        }
      }
      else
      {
        // Finding no instances counts as success.
        response.setStatus(Status.OK_STATUS);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Only an exception thrown while stopping marks the response fatal; a stopMWS call that
      // returns false is a plain error.
      response.setFatalError(true);
      response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_SHUTDOWN_FAILED, ex));
    }

    return response;
  }
}
