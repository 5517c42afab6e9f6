/*
 * Rolls OSGi feature patches back or forward by running the Equinox p2 director application in a
 * separate Java process against the platform agent. execute skips the work when no OSGi profile is
 * installed and otherwise calls restoreProfile. restoreProfile first asks getInstallableUnits for
 * the installable units in the target profile, keeps the requested ids that are present and pins
 * them to their installed versions, then builds and runs one director command that uninstalls
 * and/or installs units. During an install it also records a mirror-image instruction so that
 * uninstalling the fix undoes the change. execute must run first because it stores the context and
 * options the helpers read.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiActionException;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Status;

public class OSGiUninstall implements IFixAction
{
  public static final String OSGI_UNINSTALL_ACTION_NAME = "exx.osgiUninstall";
  
  private static final String ARG_UNINSTALLIU = "uninstallIU";
  
  private static final String ARG_REPOSITORY = "repository";
  
  private static final String ARG_PROFILE = "profile";
  
  private static final String ARG_PROFILE_REPO = "profileRepo";
  
  private static final String ARG_INSTALLIU = "installIU";
  
  public static final String CONFIG_DIR_NAME = "configuration";
  
  /**
   * Set by execute and read by restoreProfile and getInstallableUnits, so those helpers only work
   * after execute has run.
   */
  private IFixActionContext context = null;
  
  private Map<String, String> options = null;
  
  public IFixActionResponse execute(IFixActionContext actionContext, Map<String, String> actionOptions)
    throws Exception
  {
    this.context = actionContext;
    this.options = actionOptions;
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    // With no installed OSGi profile there is nothing to patch, so the action reports OK without
    // starting any process.
    if (!OSGiProduct.hasInstalledProfiles(actionContext))
    {
      actionContext.getLogger().info("The action will not be executed, because no OSGI profile is installed.");
      response.setStatus(Status.OK_STATUS);
      return response;
    }
    // Any non-zero exit code from the director process fails the whole action with an exception
    // whose message is prefixed by fix id, version and phase.
    int result = restoreProfile(response);
    if (result != 0) {
        throw new OSGiActionException(
                actionContext.getFixId()
                        + "_"
                        + actionContext.getFixVersion()
                        + "_"
                        + actionContext.getPhaseId()
                        + ":Error occurred while uninstalling artifacts.Please check the log for more details.");
    }
    response.setStatus(Status.OK_STATUS);
    return response;
  }
  
  public boolean isSingleton()
  {
    return false;
  }
  
  private int restoreProfile(IFixActionResponse response)
    throws OSGiActionException
  {
    String strJavaCmd = OSGiUtils.getJavaCmd();
    String launcher = OSGiUtils.getCommonLauncher(this.context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
    File repository = null;
    // A given repository path is resolved against the target install directory; without one, the
    // default is the "repository" folder under the platform agent directory.
    String repositoryArg = OSGiUtils.fixFileSeparators(this.options.get(ARG_REPOSITORY));
    if ((repositoryArg != null) && (!repositoryArg.isEmpty())) {
      repository = new File(this.context.getTargetInstallDir().getAbsolutePath(), repositoryArg);
    } else {
      repository =new File( OSGiUtils.getAgentDir(this.context.getTargetInstallDir().getAbsolutePath()), "repository");
    }
    String profile = this.options.get(ARG_PROFILE);
    String profileRepo = OSGiUtils.fixFileSeparators(this.options.get(ARG_PROFILE_REPO));
    String uninstallIUs = this.options.get(ARG_UNINSTALLIU);
    List<String> iuSToUninstall = new ArrayList();
    if (null != uninstallIUs)
    {
      Collection<String> installedIUs = getInstallableUnits(profile, profileRepo);
      // uninstallIU holds "|"-separated unit ids without versions, and StringTokenizer skips empty
      // tokens. A requested id that is absent from the installed list is dropped without a
      // message.
      StringTokenizer tokenizer = new StringTokenizer(uninstallIUs, "|");
      while (tokenizer.hasMoreTokens())
      {
        String cInstallIU = tokenizer.nextToken();
        for (String cInstalledIU : installedIUs) {
          // Id match: the first listed "id=version" line whose id equals the requested id wins,
          // so a shorter id does not match a longer one, e.g. "a.b" does not match "a.b.c=1.0".
          if (cInstalledIU.startsWith(cInstallIU + '='))
          {
            // The version is everything after the first '=', so "a.b.c=1.0.0" gives "1.0.0" and
            // the entry "a.b.c/1.0.0" is added.
            String version = cInstalledIU.substring(cInstalledIU.indexOf('=') + 1);
            
            iuSToUninstall.add(cInstallIU + '/' + version);
            break;
          }
        }
      }
    }
    // The raw option value is discarded here, so from now on only ids that were found and
    // version-pinned reach the command.
    uninstallIUs = null;
    if (!iuSToUninstall.isEmpty())
    {
      // Joins the pinned units with commas, the list form the director expects, e.g. ["a.b/1.0",
      // "c.d/2.0"] becomes "a.b/1.0,c.d/2.0".
      StringBuffer uninstalledIuBuf = new StringBuffer();
      Iterator iterator = iuSToUninstall.iterator();
      while (iterator.hasNext())
      {
        String uninstalledIU = (String)iterator.next();
        uninstalledIuBuf.append(uninstalledIU);
        if (iterator.hasNext()) {
          uninstalledIuBuf.append(',');
        }
      }
      uninstallIUs = uninstalledIuBuf.toString();
      if (uninstallIUs.trim().length() == 0) {
        uninstallIUs = null;
      }
    }
    StringBuilder command = new StringBuilder(strJavaCmd);
    
    // Setting osgi.noShutdown to false lets the launcher process exit once the director
    // application finishes, so executeCommand can collect its exit code.
    command.append(" -Dosgi.noShutdown=false");
    command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
    String commonInstallDir = this.context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    File platformAgentDir = new File( OSGiUtils.getAgentDir(commonInstallDir));
    command.append(" -install ").append(OSGiUtils.surroundWithQuotes(platformAgentDir.getAbsolutePath()));
    File platformAgentConfigDir = new File( OSGiUtils.getAgentDir(commonInstallDir), "configuration");
    command.append(" -configuration ");
    command.append(OSGiUtils.surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));
    
    String destination = this.context.getTargetInstallation().getBaseDirectory().toString() + File.separator + profileRepo;
    destination = OSGiUtils.surroundWithQuotes(destination);
    command.append(" -application org.eclipse.equinox.p2.director ");
    if (null != uninstallIUs) {
      command.append(" -uninstallIU ").append(uninstallIUs);
    }
    command.append(" -repository ").append(OSGiUtils.spaceCorrectAndSurroundWithQuotes(repository.toURI().toString())).append(" -destination ").append(destination).append(" -profile ").append(profile);
    
    String installIU = this.options.get(ARG_INSTALLIU);
    if (null != installIU) {
      // installIU is also given "|"-separated and is turned into the comma-separated form used on
      // the command line.
      command.append(" -installIU ").append(installIU.replace('|', ','));
    }
    // When nothing is left to uninstall or install, the method returns success before the
    // uninstall instruction is recorded and before any process runs.
    if ((null == installIU) && (null == uninstallIUs))
    {
      this.context.getLogger().info("The action will not be executed, because no feature patches are installed.");
      return 0;
    }
    if (this.context.isInstall())
    {
      // The uninstall instruction reverses this action: uninstalled IUs get installed again and vice versa
      IInstruction instruction = FixFrameworkUtil.createInstruction(OSGI_UNINSTALL_ACTION_NAME);
      instruction.addArg("repository", this.options.get(ARG_REPOSITORY));
      instruction.addArg("profile", this.options.get(ARG_PROFILE));
      instruction.addArg("profileRepo", this.options.get(ARG_PROFILE_REPO));
      // The uninstalled units keep their "/version" suffix, so the reverse run reinstalls exactly
      // the versions that were removed. Their commas go back to "|" because execute expects that
      // separator in its options.
      if (null != uninstallIUs) {
        instruction.addArg("installIU", uninstallIUs.replace(",", "|"));
      }
      if (null != installIU) { 
        instruction.addArg("uninstallIU", installIU.replace(",", "|"));
      }
      response.addUnInstallInstruction(instruction);
    }
    this.context.getLogger().debug(command.toString());


    int result = OSGiUtils.executeCommand(command, this.context, null);
    this.context.getLogger().debug("Normal exit is 0. We received [" + result + "]");
    
    return result;
  }
  
  public String getName()
  {
    return OSGI_UNINSTALL_ACTION_NAME;
  }
  
  public String getActionMessage(IFixActionContext actionContext, Map<String, String> args)
  {
    return null;
  }
  
  /**
   * Runs the director in list mode for the given profile and destination. The director writes one
   * "id=version" line per unit into a temporary file, which is read back and then deleted. If the
   * temporary file cannot be created, an empty list is returned, so restoreProfile finds no units
   * to uninstall. A non-zero exit code throws OSGiActionException.
   */
  protected Collection<String> getInstallableUnits(String p2Profile, String destination)
    throws OSGiActionException
  {
    String commonInstallDir = this.context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    String platformAgentDir =  OSGiUtils.getAgentDir(commonInstallDir);
    File platformAgentConfigDir = new File(platformAgentDir, "configuration");
    String strJavaCmd = OSGiUtils.getJavaCmd();
    String launcher = OSGiUtils.getCommonLauncher(commonInstallDir);
    
    StringBuilder command = new StringBuilder();
    command.append(strJavaCmd);
    command.append(" -Dosgi.noShutdown=false");
    command.append(" -jar ");
    command.append(OSGiUtils.surroundWithQuotes(launcher));
    command.append(" -debug");
    command.append(" -consoleLog");
    command.append(" -install ");
    command.append(OSGiUtils.surroundWithQuotes(platformAgentDir));
    command.append(" -configuration ");
    command.append(OSGiUtils.surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));
    command.append(" -application");
    command.append(" org.eclipse.equinox.p2.director");
    command.append(" -profile ");
    command.append(p2Profile);
    command.append(" -destination ");
    command.append(OSGiUtils.surroundWithQuotes( commonInstallDir + File.separator + destination));
    File listFile = null;
    try
    {
      listFile = File.createTempFile(p2Profile + "_ius", ".list");
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
      OSGiUtils.printDebug(getClass(), e1.getMessage(), this.context);
    }
    if (listFile == null) {
      return new ArrayList();
    }
    command.append(" -list");
    command.append(" -listFile ");
    command.append(listFile.getAbsolutePath());
    
    this.context.getLogger().info(command.toString());
 
    int status = OSGiUtils.executeCommand(command,this.context, null);  
    this.context.getLogger().info("Normal exit is 0. We received [" + status + "]");
    if (status != 0) {
    	throw new OSGiActionException(this.context.getFixId()
          + "_"
          + this.context.getFixVersion()
          + "_"
          + this.context.getPhaseId()
          + "Error occurred while checking patched feature containment in platform's profiles.Please check the log for more details.");
    }
    Collection<String> iuLines = new ArrayList();
    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(listFile), "UTF8"));
      String line = null;
      while ((line = br.readLine()) != null) {
        // Only lines with a non-empty id before '=' are kept. Lines without '=', or starting with
        // it, are skipped with a warning.
        if (line.indexOf('=') > 0) {
          iuLines.add(line);
        } else {
          OSGiUtils.printWarning(getClass(), "An invalid line (" + line + ") found in IU list file: " + listFile.getAbsolutePath() + ", no equal sign found, skipping it...", this.context);
        }
      }
    }
    catch (IOException e)
    {
      throw new OSGiActionException("Failed to read IU list file: " + listFile.getAbsolutePath(), e);
    }
    finally
    {
      if (br != null) {
        try
        {
          br.close();
        }
        catch (IOException e)
        {
          OSGiUtils.printWarning(getClass(), "Failed to close I/O stream to IU list file: " + listFile.getAbsolutePath(), this.context);
        }
      }
    }
    CommonFileUtil.delete(listFile);
    return iuLines;
  }
}
