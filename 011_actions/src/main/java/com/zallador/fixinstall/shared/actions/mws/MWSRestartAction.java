/*
 * Restarts the first MWS instance after a fix so that the component XML files prepared during
 * extraction are picked up. execute returns early when MWS init is skipped, when the server bundle
 * is newer than MWS_90, or for the wMFix.SCGCommon.MWS fix. Otherwise it checks that MWS is
 * installed and runs the upgrade command for the first instance if one is needed. It then clears
 * the XML files from the updates folder, moves the fix staging contents into it, and starts and
 * stops that instance so it can process them. The fix staging folder that MWSNormalExtract fills
 * for fix versions up to MWS 9.5 is deleted when the main try block ends, whether it ends
 * normally, early or with an error.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.products.mws.utils.MWSXMLUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The class <code>MWSRestartAction</code> is responsible for restarting the MWS instances.
 * 
 */
public class MWSRestartAction implements IFixAction
{
  /**
   * the name of the action
   */
  @Override
  public String getName()
  {
    return "restartMWS"; //$NON-NLS-1$
  }

  public boolean isSingleton()
  {
    return true; 
  }
  
  /**
   * execute the restart action
   */
  public IFixActionResponse execute(IFixActionContext context, Map<String, String> args)
  {
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

    // get logger and installation dir
    IFixLogger logger = context.getLogger();
    String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

    // check whether to skip
    if (context.isSkipMwsInit())
    {
      // LOG
      MWSUtil.log(MWSShutdownAction.class, Messages.MWS_SERVER_START_SKIP, logger);
      response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", Messages.MWS_SERVER_START_SKIP));
      return response;
    }

    // restart is obsolete for server bundle versions newer than 9.0
    try
    {
      // Any server bundle version that MWS_90 is older than counts as obsolete: the action reports
      // OK and does nothing else.
      if (MwsVersion.MWS_90.isOlderThan(MWSUtil.getServerBundleVersion(installDir)))
      {
        // LOG
        MWSUtil.log(MWSShutdownAction.class, Messages.MWS_SERVER_START_OBSOLETE, logger);
        response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", Messages.MWS_SERVER_START_OBSOLETE));
        return response;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
      response.setFatalError(true);
    }

    String fixID = context.getFixId();
    if ("wMFix.SCGCommon.MWS".equalsIgnoreCase(fixID))
    {
      response.setStatus(Status.OK_STATUS);
      return response;
    }

    try
    {
      // check if MWS installed
      if (!MWSUtil.isMwsInstalled(installDir))
      {
        MWSUtil.log(MWSShutdownAction.class, Messages.MWS_PRODUCT_INSTALLCHECK, logger);
        response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", Messages.MWS_PRODUCT_INSTALLCHECK));
        return response;
      }

      // OK is set before the loop so that only a failure inside the loop turns the result into an
      // error.
      response.setStatus(Status.OK_STATUS);

      // get the list of MWS server instance
      List<String> instances = MWSUtil.findInstances(installDir, logger);

      // With no instances the status stays OK and nothing is started, but the staging folder is
      // still removed in the finally block.
      if (instances.size() > 0)
      {
        // evaluate if upgrade is needed - take first instance
        String firstInstance = instances.get(0);

        // iterate over instances
        for (String instance : instances)
        {
          try
          {

            // The upgrade, XML refresh and start/stop cycle run only when the loop reaches the
            // first listed instance; other instances pass through without work.
            if (instance == firstInstance)
            {
              try
              {
                if ( MWSUtil.isMwsUpgrade(installDir, firstInstance, logger)  ) {
                  MWSUtil.runUpgradeCommand(installDir, firstInstance, logger);
                }
              }
              catch (Exception e)
              {
                // LOG
                MWSUtil.logException(MWSRestartAction.class, Messages.MWS_UPGRADE_CHECK_ERROR, e, logger);

                String msg = Messages.bind(Messages.MWS_UPGRADE_CHECK_ERROR, new Object[]{});
            
                // build error status
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg, e));
                response.setFatalError(true);
                
                // An upgrade failure returns a fatal error at once, before the updates folder is
                // touched; the finally block still deletes the staging folder.
                return response;
              }              

              // clean updates folder (only XML files)
              MWSXMLUtil.deleteAllXMLFilesInUpdates(installDir);

              // move deployed changes from fix_staging to update folder
              MWSXMLUtil.moveFixStagingToUpdates(installDir);
  
              // isMwsUpgrade is asked again after a possible upgrade command; if it still reports
              // an upgrade, MWS is not started.
              if ( MWSUtil.isMwsUpgrade(installDir, firstInstance, logger)  ) {
                // LOG
                MWSUtil.log(MWSShutdownAction.class, Messages.MWS_SERVER_START_SKIP, logger);
              } 
              else
              {
                // start MWS
                boolean mwsStarted = MWSUtil.startMWS(installDir, firstInstance, logger); 
                if (mwsStarted)
                {
                  // wait until xml file dissappears
                  MWSXMLUtil.waitTillXMLDeleted(installDir, firstInstance, logger);
                  // After the XML file is gone, a further 10 seconds pass before the instance is
                  // stopped.
                  Thread.sleep(10000);
  
                  // shutdown MWS
                  MWSUtil.stopMWS(installDir, firstInstance, logger);
                }
              }
  
              if (context.isInstall())
              {
                // On install, an uninstall instruction naming this same action is queued, so the
                // restart cycle runs again when the fix is removed.
                IInstruction backupInstruction = FixFrameworkUtil.createInstruction(getName());
                response.addUnInstallInstruction(backupInstruction);
              }
            }
          }
          catch (Exception e)
          {
            // set the response status
            String status = "error";
            String msg = Messages.bind(Messages.MWS_SERVER_START_UNSUCCESSFUL, new Object[]
            { instance, status });
            logger.error(msg, e);
            // An error for one instance is fatal, but the loop carries on and the status keeps the
            // last error message.
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", msg, e));
            response.setFatalError(true);
          }
        }

      }
      else
      {
        response.setStatus(Status.OK_STATUS);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
      response.setFatalError(true);
    }
    finally
    {
      // remove the fix staging folder
      MWSXMLUtil.deleteFixStagingFolder(installDir);
    }

    return response;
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
    return "Restarting MWS instances"; //$NON-NLS-1$
  }
}
