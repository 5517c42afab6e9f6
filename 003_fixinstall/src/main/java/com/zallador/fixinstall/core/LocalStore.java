/*
 * Gives one entry point for local readme and fix-content files by delegating to a ReadmeWorker and
 * a FixContentWorker. Both are built in the constructor from the same AppContext.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/** The local store
 *
 */
public class LocalStore
{
  
  AppContext appContext;
  ReadmeWorker readmeWorker;
  FixContentWorker fixContentWorker;
  
  public LocalStore(AppContext appContext)
  {
    this.appContext = appContext;
    readmeWorker = new ReadmeWorker(this.appContext);
    fixContentWorker = new FixContentWorker(this.appContext);
  }
  
  public ProvResponse.Readme getReadme(String strDisplayName, String fixName, String fixVersion, String empowerFixId)
  {
    return readmeWorker.getReadme(strDisplayName, fixName, fixVersion, empowerFixId);
  }
  
  public File getReadmeFile(String strFixDisplayName, String fixName, String fixVersion,String empowerFixId)
  {
    // Prefers the readme under the display-name and fix-id name. Failing that, an existing file
    // under the old fixName and fixVersion name is returned. Otherwise a download is started and
    // the new-name path is returned, without checking here that the file now exists.
    File readme = readmeWorker.getReadmeFile(strFixDisplayName, empowerFixId);
    if (!readme.exists())
    {
      //for old readme names support
      readme = readmeWorker.getOldReadmeFile(fixName, fixVersion);
      if (readme.exists())
      {
        return readme;
      }
      readmeWorker.downloadReadme(strFixDisplayName, fixName, fixVersion,empowerFixId);
    }
    
    return readmeWorker.getReadmeFile(strFixDisplayName, empowerFixId);
  }
  
  public String getReadmeUrlName(String fixName, String version)
  {
    return ReadmeWorker.getReadmeUrlName(fixName,version);
  }
  
  public ProvResponse.FixContent getFixContent(String fixName, String fixVersion)
  {
    return fixContentWorker.getFixContent( fixName, fixVersion);
  }
  
  public File getFixContentFile()
  {
    return fixContentWorker.getLocalFile();
  }

  public void downloadReadme(Collection<IInstallableUnit> ius)
  {
    readmeWorker.downloadReadme(ius);
  }
  
  public void downloadReadme(String strFixDisplayName, String fixName, String fixVersion,String empowerFixId)
  {
    readmeWorker.downloadReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);
  }
  

  public void downloadFixContent()
  {
    fixContentWorker.downloadFixContent();
  }

  public void logProcessedFixContents(IProvisioningPlan plan, IProvisioningAgent agent, IFixLogger logger)
  {
    try
    {
      fixContentWorker.logProcessedFixContents(plan, agent, logger);
    }
    catch (Exception ex)
    {
      // Exceptions from logging fix contents are only warned about through the caller's logger and
      // do not propagate to the caller.
      logger.warn("Error when logging the fix contents", ex);
    }
  }

  public File getDolarSagReadmeDir()
  {
    return ReadmeWorker.getDolarSagReadmeDir(appContext);
  }
  
}
