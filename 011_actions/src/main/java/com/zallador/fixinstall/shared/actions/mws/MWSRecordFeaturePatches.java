package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Status;

public class MWSRecordFeaturePatches implements IFixAction
{
  private static final String MWS_RECORD_FEATURE_PATCHES_ACTION = "mwsRecordFeaturePatches"; //$NON-NLS-1$
  private static final String PARAM_SOURCE                      = "source";                  //$NON-NLS-1$
  private static final String PARAM_TARGET                      = "target";                  //$NON-NLS-1$
  private static final String PARAM_MOVE_FILE                   = "move";                   //$NON-NLS-1$
  private static final String MWS_COPY_FILE_ACTION_NAME         = "mwsCopyFile";      //$NON-NLS-1$
  private static final String MWS_UPDATE_OSGI_PROFILE_ACTION    = "mwsUpdateOsgiProfile"; //$NON-NLS-1$
  private static final String FEATURE_UNINSTALL_DIR             = "MWS/features/uninstall"; //$NON-NLS-1$
  private static final String FEATURE_FILE_PATTERN              = "MWS/features/**/*"; //$NON-NLS-1$
  private static final String SCGCOMMON_FIX                     = "wMFix.SCGCommon.MWS"; //$NON-NLS-1$

  public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
  {
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    // Status is OK from the start and no later path changes it; a failure while reading the
    // package leaves execute as an exception instead.
    response.setStatus(Status.OK_STATUS);
    if (SCGCOMMON_FIX.equalsIgnoreCase(context.getFixId()))
      return response;
    if (context.isInstall())
    {
      List<String> featurePatchFiles = getInstalledFeaturePatches(context, args);
      for (String each : featurePatchFiles)
      {
        IInstruction copyInstruction = FixFrameworkUtil.createInstruction(MWS_COPY_FILE_ACTION_NAME);
        copyInstruction.addArg(PARAM_SOURCE, each); // entry path inside the fix package
        // The target keeps only the last segment of the entry path, so MWS/features/core/a.jar
        // becomes MWS/features/uninstall/a.jar; two entries with the same file name in different
        // folders get the same target.
        copyInstruction.addArg(PARAM_TARGET, FEATURE_UNINSTALL_DIR + "/" + FileSelectorUtil.tokenizePath(each, "/").lastElement()); // file name only
        copyInstruction.addArg(PARAM_MOVE_FILE, "true"); // move instead of copy
        response.addUnInstallInstruction(copyInstruction);
      }
      // Add mwsUpdateOsgiProfile action to the list of rollback instructions
      response.addUnInstallInstruction(FixFrameworkUtil.createInstruction(MWS_UPDATE_OSGI_PROFILE_ACTION));
    }
    return response;
  }

  private List<String> getInstalledFeaturePatches(IFixActionContext context, Map<String, String> args) throws ZipException, IOException
  {

    String include = FEATURE_FILE_PATTERN; 
    List<String> result = new ArrayList<String>();

    ZipFile zipFile = null;
    try
    {
      // The fix package is opened as a ZipFile and its entries are read in archive order, each
      // name split on "/" and tested against the pattern segment by segment.
      zipFile = new ZipFile(context.getFixPackage());
      Enumeration<? extends ZipEntry> iter = zipFile.entries();
      while (iter.hasMoreElements())
      {
        ZipEntry entry = iter.nextElement();
        if (FileSelectorUtil.matchPath(include.split("/"), entry.getName().split("/"), true))
        {
          result.add(entry.getName());
        }
      }
    }
    finally
    {
      try
      {
        if (zipFile != null)
          zipFile.close();
      }
      catch (IOException ioe)
      {
        // A failure to close is only logged together with the action arguments; the collected
        // entry names are still returned.
        context.getLogger().err(getClass(), "Failed to close resources: \n" + args.toString(), ioe);//$NON-NLS-1$
      }
    }

    return result;
  }

  @Override
  public String getName()
  {
    return MWS_RECORD_FEATURE_PATCHES_ACTION;
  }

  public String getActionMessage(IFixActionContext context, Map<String, String> args)
  {
    return "Recording MWS feature patches"; //$NON-NLS-1$
  }

  public boolean isSingleton()
  {
    return false;
  }
}
