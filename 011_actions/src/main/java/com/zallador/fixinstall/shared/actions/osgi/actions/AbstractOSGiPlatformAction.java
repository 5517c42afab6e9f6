/*
 * Rebuilds a p2 profile under the installation's profiles directory after features change, then
 * rewrites that profile's bundles.info to match. updateProfile drives the sequence: refreshProfile
 * (which first merges framework extensions into the profile's config.ini through
 * updateProfileConfiguration and then runs the p2 reconciler), a p2 director install of the
 * changed IUs, a director listing written to a temp file and read by readIUListFile, then
 * filtering, relinking and rewriting of bundles.info with a backup that is restored on failure.
 * getInstallableUnits runs a separate director listing for any p2 profile and destination. All
 * methods read the context field, so init must run before any of them.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * This is an abstract class for all OSGi actions which work with p2 profiles. It provides common
 * methods for refreshing and updating profiles.
 */
abstract class AbstractOSGiPlatformAction {

  /**
   * Template p2 profile name that getFeatureForTemplateP2Profile maps to osgiCoreFeatureID; the
   * comparison is exact and case-sensitive.
   */
  public static final String CORE_PROFILE_TEMPLATE = "core";

  /**
   * Template p2 profile name that getFeatureForTemplateP2Profile maps to osgiMinFeatureID.
   */
  public static final String MIN_PROFILE_TEMPLATE = "minimal";

  /**
   * Root feature IDs for the two templates; updateProfile uses the chosen ID as a subdirectory of
   * the agent repository and passes that directory as the director's metadata repository.
   */
  public String osgiCoreFeatureID = "com.zallador.osgi.platform.core";
  public String osgiMinFeatureID = "com.zallador.osgi.platform.minimal";

  /**
   * Subdirectory of the platform directory holding the p2 agent that runs the director; its
   * configuration and repository directories sit beneath it.
   */
  public static final String AGENT_DIR_NAME = "agent";

  /**
   * this should be changed if repository name is changed.
   */
  public static final String REPOSITORY_DIR_NAME = "repository";

  /**
   * Key read from the profile's config.ini; its value is parsed as a URI and must resolve to the
   * shared configuration directory that holds the platform's config.ini.
   */
  public static final String PROPERTY_SHARED_CONFIG_AREA = "osgi.sharedConfiguration.area";

  /**
   * Comma-separated list that updateProfileConfiguration compares and merges between the profile's
   * and the shared config.ini.
   */
  public static final String PROPERTY_FW_EXTENSIONS = "osgi.framework.extensions";

  /**
   * Versions are compared with Version ordering, so qualifiers such as "v20081206" take part
   * in the comparison.
   */
  public static final Version OLD_STYLE_SIMPLE_CONFIGURATOR_VERSION = new Version(
          "1.0.100.v20081206");

  /**
   * writeBundlesInfo omits the encoding comment when the simpleconfigurator entry's version is at
   * or below this one; a plain "2.0.0" counts as below, because an empty qualifier sorts before
   * any non-empty one.
   */
  public static final Version DEFAULT_ENCODING_SIMPLE_CONFIGURATOR_VERSION = new Version(
          "2.0.0.v20100329");

  /**
   * Written as the first line of a rewritten bundles.info unless the configurator version rules it
   * out.
   */
  public static final String BUNDLES_INFO_ENCODING_COMMENT = "#encoding=UTF-8";

  public static final String CONFIG_DIR_NAME = "configuration";
  public static final String CONFIG_INI_FILE = "config.ini";
  public static final String OSGI_SIMPLE_CONFIGURATOR_ID = "org.eclipse.equinox.simpleconfigurator";
  public static final String BUNDLES_INFO_FILE = "bundles.info";
  public static final String BAK_EXT = ".bak";

  /**
   * Matches a whole line of setenv.bat such as set WORK_DIR="C:\app", with SET and WORK_DIR in any
   * case, capturing C:\app in group 1 without its quotes; trailing blanks inside the group are
   * removed by the trim in getMatchingData.
   */
  private static final Pattern WORK_DIR_WIN = Pattern
          .compile("\\s*(?i:SET)\\s+(?i:WORK_DIR)\\s*=\\s*'?\"?([^\\\"']+)\"?'?");
  /**
   * Unix form with no SET keyword: WORK_DIR='/opt/app' yields /opt/app, while a line that begins
   * with another word, such as export, fails because the whole line must match.
   */
  private static final Pattern WORK_DIR_UNIX = Pattern
          .compile("\\s*(?i:WORK_DIR)\\s*=\\s*'?\"?([^\\\"']+)\"?'?");

  /**
   * Same shape as WORK_DIR_WIN but for IS_DIR; used only when the profile name is IS.
   */
  private static final Pattern IS_DIR_WIN = Pattern
          .compile("\\s*(?i:SET)\\s+(?i:IS_DIR)\\s*=\\s*'?\"?([^\\\"']+)\"?'?");
  /**
   * Unix counterpart of IS_DIR_WIN, read from bin/server.sh under the working directory.
   */
  private static final Pattern IS_DIR_UNIX = Pattern
          .compile("\\s*(?i:IS_DIR)\\s*=\\s*'?\"?([^\\\"']+)\"?'?");

  /**
   * Fix action context. Set this in <code>#init</code> method.
   */
  protected IFixActionContext context = null;

  /**
   * Action's options. Set this in <code>#init</code> method.
   */
  protected Map<String, String> options = null;

  /**
   * Initialization method. This should be always called to set the context and options.
   * 
   * @param context
   *          Action context.
   * @param options
   *          Action's options.
   */
  protected void init(IFixActionContext context, Map<String, String> options) {
    // Neither value is checked; every other method dereferences context directly, so calling them
    // before init fails with a NullPointerException.
    this.context = context;
    this.options = options;
  }

  /**
   * Updates platform profiles with changed bundles (upgraded/new/removed).
   * 
   * @throws OSGiActionException
   */
  protected void updateProfile(final String profileName, List<String> upgradedFeatures)
          throws OSGiActionException {
    // Each step below only runs after the one before it succeeds: refresh, director install,
    // director list, then the bundles.info rewrite.
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "updateProfile: ENTER", context);
    // Returning here also keeps getCSVIUs from returning null, which the replace call further down
    // would dereference.
    if (upgradedFeatures.isEmpty()) {
      // Nothing to install.
      return;
    }

    // The installation path is checked before any external process is launched or any file is
    // deleted.
    OSGiUtils.validateInstalationPath(context);

    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Start update for profile: " + profileName,
            context);
    // The refresh runs before the director install; its exit code is only logged, so a failed
    // refresh does not stop the install.
    refreshProfile(profileName);

    // Paths are derived as platformDir/agent, agent/configuration and agent/repository for the
    // director, and profilesDir/profileName/configuration for the target profile.
    String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    String platformDir = OSGiUtils.getPlatformDir(commonInstallDir);
    File platformAgentDir = new File(platformDir, AGENT_DIR_NAME);
    File platformAgentConfigDir = new File(platformAgentDir, CONFIG_DIR_NAME);
    File platformRepoDir = new File(platformAgentDir, REPOSITORY_DIR_NAME);
    String profilesDir = OSGiUtils.getProfilesDir(context.getTargetInstallation()
            .getBaseDirectory().getAbsolutePath());
    File profileDir = new File(profilesDir, profileName);
    File profileConfigDir = new File(profileDir, CONFIG_DIR_NAME);

    // delete the "org.eclipse.osgi" directory in profile's configuration
    File profileOsgiCacheDir = new File(profileConfigDir, "org.eclipse.osgi");
    // The profile's OSGi cache is removed before the director runs, together with the -clean flag
    // added below.
    if (profileOsgiCacheDir.exists()) {
      CommonFileUtil.delete(profileOsgiCacheDir);
    }

    // The director runs from the agent installation with the agent's configuration, installs into
    // the profile directory under the template's p2 profile name, and takes artifacts from the
    // repository and metadata from repository/<feature ID>.
    List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);
    command.add("-clean");
    command.add("-install");
    command.add(platformAgentDir.getAbsolutePath());
    command.add("-configuration");
    command.add(platformAgentConfigDir.getAbsolutePath());
    command.add("-application");
    command.add("org.eclipse.equinox.p2.director");
    String templateP2Profile = getTemplateP2Profile(profileName);
    command.add("-profile");
    command.add(templateP2Profile);
    command.add("-destination");
    command.add(profileDir.getAbsolutePath());
    command.add("-artifactRepository");
    command.add(platformRepoDir.toURI().toString());
    String templateFeature = getFeatureForTemplateP2Profile(templateP2Profile);
    File templateFeatureDir = new File(platformRepoDir, templateFeature);
    command.add("-metadataRepository");
    command.add(templateFeatureDir.toURI().toString());
    command.add("-installIU");
    // IUs are joined with commas and every ".patch" substring is dropped, so
    // ["x.feature.group=1.0", "y.patch=2.0"] becomes "x.feature.group=1.0,y=2.0".
    command.add(getCSVIUs(upgradedFeatures).replace(".patch", ""));

    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Reloading profile " + profileName + "...",
            context);

    context.getLogger().info(command.toString());
    // The process runs in the profile's bin directory with no extra environment variables.
    int reloadStatus = OSGiUtils.executeCommand(command, context, new File(
            profileDir, "bin"), null);
    context.getLogger().info("Normal exit is 0. We received [" + reloadStatus + "]");
    // A non-zero exit aborts before bundles.info is read or touched.
    if (reloadStatus != 0) {
      throw new OSGiActionException("Failed to do a reload of profile '" + profileName
              + "'.\nCheck error log for more details.");
    }

    // The value is removed by its index before the flag is removed by equality; removing the flag
    // first would shift the value's index.
    command.remove(command.indexOf("-installIU") + 1);
    command.remove("-installIU");

    // The temp file is named after the profile; a creation failure is only logged here and leaves
    // listFile null, which the check below turns into an exception.
    File listFile = null;
    try {
      listFile = File.createTempFile(profileName + "_ius", ".list");
    }
    catch (IOException e1) {
      e1.printStackTrace();
      OSGiUtils.printDebug(OSGiPlatformInstall.class, e1.getMessage(), context);
    }
    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Listing '" + profileName
            + "' profile's installable units ...", context);

    if (listFile == null) {
      throw new OSGiActionException("Temp file does not exist.");
    }
    // The install command is reused for listing: -clean and both repository options (each value
    // before its flag) are dropped, leaving install, configuration, profile and destination, and
    // -list writes symbolicName=version lines to the temp file.
    command.remove("-clean");
    command.remove(command.indexOf("-artifactRepository") + 1);
    command.remove("-artifactRepository");
    command.remove(command.indexOf("-metadataRepository") + 1);
    command.remove("-metadataRepository");

    command.add("-list");
    command.add("-listFile");
    command.add(listFile.getAbsolutePath());
    int status = OSGiUtils.executeCommand(command, context, new File(
            profileDir, "bin"), null);

    if (status != 0) {
      String message = "Failed to list '" + profileName
              + "' profile installable units.\nCheck error log for more details.";
      throw new OSGiActionException(message);
    }

    // Update profile's bundles.info file.
    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Updating '" + profileName
            + "' profile's bundles.info file ...", context);
    // The list is fully read into memory before the temp file is deleted.
    Collection<String> iuLines = readIUListFile(listFile);
    CommonFileUtil.delete(listFile);
    // bundles.info lives at configuration/org.eclipse.equinox.simpleconfigurator/bundles.info; the
    // backup is the same path with .bak appended.
    File bundlesInfoFile = new File(profileConfigDir, OSGI_SIMPLE_CONFIGURATOR_ID + File.separator
            + BUNDLES_INFO_FILE);
    File bakBundlesInfoFile = new File(bundlesInfoFile.getAbsoluteFile() + BAK_EXT);
    // A missing bundles.info only produces a warning, and the method still finishes normally.
    if (!bundlesInfoFile.exists()) {
      OSGiUtils.printWarning(OSGiPlatformInstall.class, "Profile bundles.info file is not present: "
              + bundlesInfoFile, context);
    }
    else {
      // The filter must read the file before the finally block below deletes it, which happens
      // even when the backup fails.
      BundleInfos profileBundles = filterBundlesInfoFile(bundlesInfoFile, iuLines);
      OSGiUtils.printInfo(OSGiPlatformInstall.class, "Backing up profile's bundles.info file: "
              + bundlesInfoFile, context);
      // Controls whether the catch block below tries to restore the original from the backup.
      boolean isBundlesInfoFileBackuped = false;
      try {
        OSGiUtils.performCopyToFile(bundlesInfoFile, bakBundlesInfoFile);
        isBundlesInfoFileBackuped = true;
      }
      catch (Exception e) {
        e.printStackTrace();
        OSGiUtils.printWarning(OSGiPlatformInstall.class, "Failed to backup profile's bundles.info file: "
                + bundlesInfoFile, context);
      }
      finally {
        // Now, delete profile's bundles.info file to be overwritten by new one.
        OSGiUtils.printDebug(AbstractOSGiPlatformAction.class,
                "Delete " + bundlesInfoFile.toString() + ": " + bundlesInfoFile.delete(), context);
      }
      try {
        // The template's own bundles.info, under templatesDir/<template p2 profile>/configuration,
        // is the reference for bundles the platform delivers; a missing or unreadable file throws
        // OSGiActionException and triggers the restore.
        File templateDir = new File(OSGiUtils.getTemplatesDir(commonInstallDir),
                getTemplateP2Profile(profileName));
        File sharedBundleInfo = new File(templateDir, CONFIG_DIR_NAME + File.separator
                + OSGI_SIMPLE_CONFIGURATOR_ID + File.separator + BUNDLES_INFO_FILE);
        HashMap<String, BundleInfo> sharedBundles = readBundlesInfoFile(sharedBundleInfo);
        // Entries absent from the template, or equal to their template entry, are written
        // unchanged; only entries sharing a key but differing elsewhere are modified.
        for (BundleInfo profileBundle : profileBundles.getBundleInfos()) {
          BundleInfo sharedBundle = sharedBundles.get(profileBundle.getKey());
          if (sharedBundle != null) {
            if (!sharedBundle.equals(profileBundle)) {
              String message = "Profile '" + profileName + "' contains bundle "
                      + profileBundle.getKey()
                      + " which is also delivered by platform, switching profile to platform bundle ("
                      + sharedBundle.getLocation() + ")...";
              OSGiUtils.printWarning(OSGiPlatformInstall.class, message, context);
              // Only the location is changed; the profile entry keeps its own remaining fields.
              profileBundle.setLocation(sharedBundle.getLocation());
            }
          }
        }
        // The writer signals failure with IllegalStateException; rewrapping it as
        // OSGiActionException sends it into the restore path below.
        try {
          writeBundlesInfo(bundlesInfoFile, profileBundles);
        }
        catch (IllegalStateException e) {
          throw new OSGiActionException(e.getMessage(), e.getCause());
        }
        // if everything goes OK, we do not need backup, delete is done in finally block.
        OSGiUtils.printInfo(OSGiPlatformInstall.class, "Updaing profile " + profileName
                + " bundles.info finished successfully.", context);
      }
      catch (OSGiActionException e) {
        // Only OSGiActionException leads here; a restore failure is only warned about and the
        // original exception is still rethrown. Other runtime exceptions skip the restore and
        // reach the finally block directly.
        if (isBundlesInfoFileBackuped) {
          try {
            OSGiUtils.performCopyToFile(bakBundlesInfoFile, bundlesInfoFile);
          }
          catch (Exception inner) {
            inner.printStackTrace();
            String message = "Failed to restore backup of bundles.info file: " + bundlesInfoFile;
            OSGiUtils.printWarning(OSGiPlatformInstall.class, message, context);
            // finally block will deal with deletion of the backup.
          }
        }
        // this will bring outer exception to the caller of updateProfile.
        throw e;
      }
      finally {
        // Now, delete backup of profile's bundles.info file.
        OSGiUtils.printDebug(AbstractOSGiPlatformAction.class,
                "Delete " + bakBundlesInfoFile.toString() + ": " + bakBundlesInfoFile.delete(),
                context);
      }
    }
    // The backup has been deleted in every path that reaches this point.
    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Finish update for profile: " + profileName,
            context);
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "updateProfile: EXIT", context);
  }

  /**
   * Format is:
   * 
   * <pre>
   * #encoding=UTF-8
   * #version=1
   * org.eclipse.update.configurator,3.3.0.v20101210-1105,plugins/org.eclipse.update.configurator_3.3.0.v20101210-1105.jar,0,true
   * </pre>
   * 
   * Symbolic name, version, location, start level, and marked as start are expected. Both location
   * and start level can have the value "<code>-1</code>".
   * 
   * @param bundlesInfoFile
   * @param bundlesInfos
   */
  private void writeBundlesInfo(File bundlesInfoFile, BundleInfos bundlesInfos) {
    // Scans for the first simpleconfigurator entry to pick the header: version "1.0.200" or
    // "2.0.0" gives utf8 false, while "2.1.0" keeps it true. A version string that org.osgi
    // Version cannot parse throws IllegalArgumentException.
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "writeBundlesInfo: ENTER", context);
    BufferedWriter writer = null;
    FileOutputStream stream = null;
    boolean utf8 = true;
    for (BundleInfo bundleInfo : bundlesInfos.getBundleInfos()) {
      if (bundleInfo.getSymbolicName().equals(OSGI_SIMPLE_CONFIGURATOR_ID)) {
        Version version = new Version(bundleInfo.getVersion());
        if (version.compareTo(OLD_STYLE_SIMPLE_CONFIGURATOR_VERSION) < 0) {
          // For old style don't care about #version line but utf-8 encoding is still needed.
        }
        if (version.compareTo(DEFAULT_ENCODING_SIMPLE_CONFIGURATOR_VERSION) <= 0) {
          // no encoding comment line is written for this version and older
          utf8 = false;
        }
        break;
      }
    }
    try {
      // Opening the stream truncates the file; lines are written in this order: optional encoding
      // comment, the encoding and version lines preserved by the filter, then one toLine per
      // entry.
      stream = new FileOutputStream(bundlesInfoFile);
      if (utf8) {
        writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
        writer.write(BUNDLES_INFO_ENCODING_COMMENT);
        writer.newLine();
      }
      else {
        // Characters are written as UTF-8 in both branches; the only difference is whether the
        // comment line comes first.
        writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
      }
      if (bundlesInfos.getEncodingLine() != null) {
        writer.write(bundlesInfos.getEncodingLine());
        writer.newLine();
      }
      if (bundlesInfos.getVersionLine() != null) {
        writer.write(bundlesInfos.getVersionLine());
        writer.newLine();
      }
      for (BundleInfo bundleInfo : bundlesInfos.getBundleInfos()) {
        writer.write(bundleInfo.toLine());
        writer.newLine();
      }
      writer.flush();
    }
    catch (IOException e) {
      // updateProfile converts this back into OSGiActionException so the backup can be restored.
      throw new IllegalStateException("Failed to write bundles.info file: "
              + bundlesInfoFile.getAbsolutePath(), e);
    }
    finally {
      if (writer != null) {
        try {
          // Closing the BufferedWriter also closes the OutputStreamWriter and the FileOutputStream
          // beneath it.
          writer.close();
        }
        catch (IOException e) {
          OSGiUtils.printWarning(OSGiPlatformInstall.class,
                  "Failed to close I/O stream to filtered bundles.info file: "
                          + bundlesInfoFile.getAbsolutePath(), context);
        }
      }
    }
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "writeBundlesInfo: EXIT", context);
  }

  private HashMap<String, BundleInfo> readBundlesInfoFile(File bundlesInfoFile)
          throws OSGiActionException {
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "readBundlesInfoFile: ENTER", context);
    if (bundlesInfoFile == null) {
      throw new IllegalArgumentException("Bundles info file must not be null");
    }
    // Keyed by each entry's getKey value; a later line with the same key replaces an earlier one.
    HashMap<String, BundleInfo> bundleInfos = new HashMap<String, BundleInfo>();

    // read
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(bundlesInfoFile), "UTF8"));
      String line = null;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        // Blank and # comment lines are skipped, so encoding and version headers are not kept
        // here, unlike in filterBundlesInfoFile.
        if (line.length() == 0 || line.startsWith("#")) {
          continue;
        }
        // A malformed line throws IllegalArgumentException or NumberFormatException, which passes
        // through uncaught.
        BundleInfo bundleInfo = parseBundleInfoLine(line);
        bundleInfos.put(bundleInfo.getKey(), bundleInfo);
      }
    }
    catch (IOException e) {
      // A missing file arrives here as FileNotFoundException, an IOException, and is wrapped.
      throw new OSGiActionException("Failed to read bundles.info file: "
              + bundlesInfoFile.getAbsolutePath(), e);
    }
    finally {
      if (br != null) {
        try {
          br.close();
        }
        catch (IOException e) {
          OSGiUtils.printWarning(OSGiPlatformInstall.class, "Failed to close I/O stream to IU list file: "
                  + bundlesInfoFile.getAbsolutePath(), context);
        }
      }
    }
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "readBundlesInfoFile: EXIT", context);
    return bundleInfos;
  }

  private BundleInfos filterBundlesInfoFile(File bundlesInfoFile, Collection<String> ius)
          throws OSGiActionException {
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "filterBundlesInfoFile: ENTER", context);
    if (bundlesInfoFile == null) {
      throw new IllegalArgumentException("Bundles info file must not be null");
    }
    // Only the last #version= and last #encoding= line seen are kept; any other comment is
    // dropped.
    String versionLine = null;
    String encodingLine = null;
    // An ArrayList keeps surviving entries in their original file order.
    Collection<BundleInfo> filteredBundlesInfoLines = new ArrayList<BundleInfo>();

    // 1. read
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(bundlesInfoFile), "UTF8"));
      String line = null;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        if (line.startsWith("#")) {
          // This is encoding, version or other comment (keep version and encoding lines)
          if (line.startsWith("#version=")) {
            versionLine = line;
          }
          else if (line.startsWith("#encoding=")) {
            encodingLine = line;
          }
          continue;
        }
        BundleInfo bundleInfo = parseBundleInfoLine(line);
        // Builds the same symbolicName=version form that the p2 list file uses:
        // "org.foo,1.2.0,plugins/org.foo_1.2.0.jar,4,false" gives "org.foo=1.2.0", kept only on an
        // exact string match.
        String iuId = bundleInfo.getSymbolicName() + "=" + bundleInfo.getVersion();
        if (ius.contains(iuId)) {
          filteredBundlesInfoLines.add(bundleInfo);
        }
        else {
          OSGiUtils.printInfo(OSGiPlatformInstall.class, "Removing bundles.info line: " + line
                  + ", such IU is not present in p2 profile.", context);
        }
      }
    }
    catch (IOException e) {
      throw new OSGiActionException("Failed to read bundles.info file: "
              + bundlesInfoFile.getAbsolutePath(), e);
    }
    finally {
      if (br != null) {
        try {
          br.close();
        }
        catch (IOException e) {
          OSGiUtils.printWarning(OSGiPlatformInstall.class, "Failed to close I/O stream to IU list file: "
                  + bundlesInfoFile.getAbsolutePath(), context);
        }
      }
    }
    BundleInfos bundleInfos = new BundleInfos(versionLine, encodingLine,
            filteredBundlesInfoLines);
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "filterBundlesInfoFile: EXIT", context);
    return bundleInfos;
  }

  /**
   * Format is:
   * 
   * <pre>
   * Symbolic name, version, location, start level, and marked as start
   * </pre>
   * 
   * Both location and start level can have the value "<code>-1</code>".
   * 
   * @param line
   */
  private BundleInfo parseBundleInfoLine(String line) {
    // StringTokenizer skips empty tokens, so "a,,b" yields two tokens; tokens past the fifth are
    // ignored.
    StringTokenizer tok = new StringTokenizer(line, ",");
    int numberOfTokens = tok.countTokens();
    if (numberOfTokens < 5) {
      throw new IllegalArgumentException("Line does not contain at least 5 tokens: " + line);
    }
    String symbolicName = tok.nextToken().trim();
    String version = tok.nextToken().trim();
    String location = tok.nextToken().trim();
    // Must parse as an int, so -1 works but an empty or non-numeric value throws
    // NumberFormatException.
    int startLevel = Integer.parseInt(tok.nextToken().trim());
    // The token is not trimmed, so only the exact text "true", in any case, gives true; anything
    // else gives false.
    boolean markedAsStarted = Boolean.valueOf(tok.nextToken());
    return new BundleInfo(symbolicName, version, location, startLevel, markedAsStarted);
  }

  /**
   * Used by both updateProfile and getInstallableUnits to read the director's -listFile output.
   */
  protected Collection<String> readIUListFile(File iuListFile) throws OSGiActionException {
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "readIUListFile: ENTER", context);
    if (iuListFile == null) {
      throw new IllegalArgumentException("List file must not be null");
    }
    Collection<String> ius = new ArrayList<String>();

    // read
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(iuListFile), "UTF8"));
      String line = null;
      while ((line = br.readLine()) != null) {
        // A line is kept only if '=' appears after its first character: "org.foo=1.2.0" is kept,
        // while "=1.0" and empty lines are warned about and skipped. Kept lines are not trimmed.
        if (line.indexOf('=') > 0) {
          ius.add(line);
        }
        else {
          OSGiUtils.printWarning(OSGiPlatformInstall.class, "An invalid line (" + line
                  + ") found in IU list file: " + iuListFile.getAbsolutePath()
                  + ", no equal sign found, skipping it...", context);
        }
      }
    }
    catch (IOException e) {
      throw new OSGiActionException("Failed to read IU list file: "
              + iuListFile.getAbsolutePath(), e);
    }
    finally {
      if (br != null) {
        try {
          br.close();
        }
        catch (IOException e) {
          OSGiUtils.printWarning(OSGiPlatformInstall.class, "Failed to close I/O stream to IU list file: "
                  + iuListFile.getAbsolutePath(), context);
        }
      }
    }
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "readIUListFile: EXIT", context);
    return ius;
  }

  /**
   * Makes {@code StringBuilder} from list of arguments.
   * 
   * @param commandList
   *          List of command arguments
   * @return command in {@code StringBuilder}.
   */
  private StringBuilder listToCommandString(List<String> commandList) {
    StringBuilder commandBuilder = new StringBuilder();
    for (String cArg : commandList) {
      commandBuilder.append(cArg);
      commandBuilder.append(" ");
    }
    return commandBuilder;
  }

  /**
   * Refreshes a profile by launching p2 reconciler application.
   * 
   * @param profileName
   *          Name of profile to be refreshed.
   * @throws OSGiActionException
   *           in case of failure occurred while refreshing the profile or invalid parameters passed
   *           to this method.
   */
  protected void refreshProfile(String profileName) throws OSGiActionException {
    // Also called at the start of updateProfile, so every profile update first refreshes the
    // profile.
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "refreshProfile: ENTER", context);
    if (profileName == null) {
      throw new IllegalArgumentException("Profile name must not be null");
    }
    // The config.ini merge runs before the launch, so the reconciler starts with the merged
    // framework extension list.
    updateProfileConfiguration(profileName);

    List<String> launcherJavaArgs = new ArrayList<String>();
    launcherJavaArgs.add("-XX:MaxPermSize=256m");
    launcherJavaArgs.add("-Dosgi.checkConfiguration=true");
    // The checkConfiguration system property and the PermGen limit are added on top of the
    // launcher's basic configuration.
    List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, launcherJavaArgs);
    command.add("-clean");
    String platformDir = OSGiUtils.getPlatformDir(context.getTargetInstallation()
            .getBaseDirectory().getAbsolutePath());
    command.add("-install");
    // Unlike the director calls, this installs from the platform directory itself and uses the
    // profile's own configuration directory.
    command.add(platformDir);

    // -configuration
    String baseProfileDir = OSGiUtils.getProfilesDir(context.getTargetInstallation()
            .getBaseDirectory().getAbsolutePath());
    File profileDir = new File(baseProfileDir, profileName);
    File profileConfigDir = new File(profileDir, CONFIG_DIR_NAME);
    command.add("-configuration");
    command.add(profileConfigDir.getAbsolutePath());

    // -application
    command.add("-application");
    command.add("org.eclipse.equinox.p2.reconciler.application");

    // Defaults to the profile's bin directory; a WORK_DIR value from the platform's setenv script
    // replaces it only if that path exists.
    File scriptDir = new File(profileDir, "bin");
    File workingDir = scriptDir;
    if (SharedUtils.isWindows()) {
      String workDirPath = getMatchingData(new File(scriptDir, "setenv.bat"), "US-ASCII", WORK_DIR_WIN, 1, true, context.getLogger());
      if (workDirPath != null) {
        workingDir = new File(workDirPath);
      }
    }
    else {
      String workDirPath = getMatchingData(new File(scriptDir, "setenv.sh"), "US-ASCII", WORK_DIR_UNIX, 1, true, context.getLogger());
      if (workDirPath != null) {
        workingDir = new File(workDirPath);
      }
    }
    Map<String, String> envPar = new HashMap<String, String>();
    // Case-insensitive match; for this profile only, IS_DIR is read from bin/server.bat or
    // bin/server.sh under the working directory and passed to the process as an environment
    // variable.
    if ("IS".equalsIgnoreCase(profileName)) {
      if (SharedUtils.isWindows()) {
        String integServerPath = getMatchingData(new File(workingDir, "bin/server.bat"), "US-ASCII", IS_DIR_WIN, 1, true,
                context.getLogger());
        if (integServerPath != null) {
          envPar.put("IS_DIR", integServerPath);
        }
      }
      else {
        String integServerPath = getMatchingData(new File(workingDir, "bin/server.sh"), "US-ASCII", IS_DIR_UNIX, 1, true,
                context.getLogger());
        if (integServerPath != null) {
          envPar.put("IS_DIR", integServerPath);
        }
      }
    }

    context.getLogger().info(command.toString());
    // The exit code is logged; the success message below is printed whatever it is.
    int result = OSGiUtils.executeCommand(command, context, workingDir, envPar);
    context.getLogger().info("Normal exit is 0. We received [" + result + "]");
    OSGiUtils.printInfo(OSGiPlatformInstall.class, "Refreshing profile " + profileName
            + " finished successfully.", context);
    OSGiUtils.printDebug(OSGiPlatformInstall.class, "refreshProfile: EXIT", context);
  }

  /**
   * Before refresh of client-embedded OSGi we have to check fw extensions in shared area and
   * profile's config.ini file.
   * 
   * @param profileName
   * @throws OSGiActionException
   */
  protected void updateProfileConfiguration(String profileName) throws OSGiActionException {
    // read profile config.ini file
    String baseProfileDir = OSGiUtils.getProfilesDir(context.getTargetInstallation()
            .getBaseDirectory().getAbsolutePath());
    File profileDir = new File(baseProfileDir, profileName);
    File profileConfigDir = new File(profileDir, CONFIG_DIR_NAME);
    File configIniFile = new File(profileConfigDir, CONFIG_INI_FILE);
    // With no config.ini, or no framework extensions in it, the profile is left untouched.
    if (!configIniFile.exists()) {
      return;
    }
    String profileFwExtensions = null;
    String sharedConfigArea = null;
    Properties configIniProperties = new Properties();

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(configIniFile));
      configIniProperties.load(in);
      profileFwExtensions = configIniProperties.getProperty(PROPERTY_FW_EXTENSIONS);
      if (null == profileFwExtensions) {
        // There are no framework extensions so we have nothing to do
        return;
      }
      // Required only once the profile declares framework extensions; a missing value throws
      // below.
      sharedConfigArea = configIniProperties.getProperty(PROPERTY_SHARED_CONFIG_AREA);
    }
    catch (Exception e) {
      throw new OSGiActionException(e);
    }
    finally {
      if (null != in) {
        try {
          in.close();
        }
        catch (IOException e) {
          throw new OSGiActionException(e);
        }
      }
    }
    if (null == sharedConfigArea) {
      throw new OSGiActionException("osgi.sharedConfiguration.area is null for profile "
              + profileName);
    }
    // read shared config.ini file
    File sharedConfigAreaDir = new File(URI.create(sharedConfigArea));
    File sharedConfigIni = new File(sharedConfigAreaDir, CONFIG_INI_FILE);
    String sharedFwExtensions = null;
    Properties sharedConfigIniProperties = new Properties();

    try {
      in = new BufferedInputStream(new FileInputStream(sharedConfigIni));
      sharedConfigIniProperties.load(in);
      sharedFwExtensions = sharedConfigIniProperties.getProperty(PROPERTY_FW_EXTENSIONS);
      // With no extensions in the shared config.ini the profile keeps its own list.
      if (null == sharedFwExtensions) {
        // If there are no framework extensions in platform's config. we have nothing to do
        return;
      }
    }
    catch (Exception e) {
      throw new OSGiActionException(e);
    }
    finally {
      if (null != in) {
        try {
          in.close();
        }
        catch (IOException e) {
          throw new OSGiActionException(e);
        }
      }
    }

    // check if both profile and shared extensions are equal
    if (sharedFwExtensions.equals(profileFwExtensions)) {
      return;
    }
    // Shared entries come first, in their order; a profile entry is appended only if it is absent
    // and no list entry starts with its name before the first '_'. Shared "a_2.0,b" and profile
    // "a_1.0,c" give "a_2.0,b,c": a_1.0 is dropped because a_2.0 starts with "a".
    List<String> modifiedProfileFwExtensionsList = new ArrayList<String>();
    // extract all entries only from shared osgi.framework.extensions
    StringTokenizer sharedFwExtensionsTokenizer = new StringTokenizer(sharedFwExtensions, ",");
    while (sharedFwExtensionsTokenizer.hasMoreTokens()) {
      String sharedFwExtension = sharedFwExtensionsTokenizer.nextToken();
      modifiedProfileFwExtensionsList.add(sharedFwExtension);
    }
    StringTokenizer profileFwExtensionsTokenizer = new StringTokenizer(profileFwExtensions, ",");

    while (profileFwExtensionsTokenizer.hasMoreTokens()) {
      String profileExtension = profileFwExtensionsTokenizer.nextToken();
      if (!modifiedProfileFwExtensionsList.contains(profileExtension)) {
        // check if there is an updated version for current extension
        boolean isUpdatedExtension = false;
        // strip off version, if any
        int versionSeparatorIndex = profileExtension.indexOf('_');
        String profileExtensionWithoutVersion = versionSeparatorIndex < 0 ? profileExtension
                : profileExtension.substring(0, versionSeparatorIndex);
        // The prefix check also covers profile entries appended earlier in this loop, not only
        // shared ones.
        for (String fwExtension : modifiedProfileFwExtensionsList) {
          if (fwExtension.startsWith(profileExtensionWithoutVersion)) {
            isUpdatedExtension = true;
            break;
          }
        }
        if (!isUpdatedExtension) {
          modifiedProfileFwExtensionsList.add(profileExtension);
        }
      }
    }
    StringBuffer modifiedProfileFwExtensions = new StringBuffer();

    // join the extensions into a comma-separated list
    for (Iterator<String> iterator = modifiedProfileFwExtensionsList.iterator(); iterator.hasNext();) {
      modifiedProfileFwExtensions.append(iterator.next());
      if (iterator.hasNext()) {
        modifiedProfileFwExtensions.append(',');
      }
    }
    // write new config.ini file
    configIniProperties.put(PROPERTY_FW_EXTENSIONS, modifiedProfileFwExtensions.toString());
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(configIniFile));
      configIniProperties.store(out, null);
    }
    catch (Exception e) {
      throw new OSGiActionException(e);
    }
    finally {
      if (null != out) {
        try {
          out.close();
        }
        catch (IOException e) {
          throw new OSGiActionException(e);
        }
      }
    }
  }

  /**
   * Returns name of P2 profile belonging to s specified template name. If you are using custom
   * templates change this method to return p2 profile name for your templates.
   * 
   * @param profileName
   *          Profile name.
   * @return Corresponding template p2 profile name.
   * 
   * @see OSGiUtils#getP2ProfileName(IFixActionContext, String)
   */
  protected String getTemplateP2Profile(String profileName) {
    // Overridable mapping; updateProfile uses it both for the director's -profile value and for
    // the template directory holding the reference bundles.info.
    return OSGiUtils.getP2ProfileName(context, profileName);
  }

  /**
   * Extract list of IUs form template's p2 profile.
   * 
   * @param p2Profile
   * @return
   * @throws OSGiActionException
   */
  protected Collection<String> getInstallableUnits(String p2Profile, String destination)
          throws OSGiActionException {
    OSGiUtils.printDebug(AbstractOSGiPlatformAction.class, "getInstallableUnits: ENTER", context);
    String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
    // Resolves the agent directory through OSGiUtils.getAgentDir, whereas updateProfile derives it
    // as platformDir/agent.
    String platformAgentDir = OSGiUtils.getAgentDir(commonInstallDir);
    File platformAgentConfigDir = new File(platformAgentDir, CONFIG_DIR_NAME);
    //check if existing destination
    if (!OSGiUtils.p2DestinationExists(new File(destination))) {
      FixFrameworkUtil.getLogger()
              .debug(String.format(
                      "Value: %s of parameter [-destination] is not-existing directory!Cannot complete AbstractOSGIPlatformAction#getInstallableUnits! Return empty list of installable units!",
                      destination));
      return new ArrayList<String>();
    }
    List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);
    command.add("-debug");
    command.add("-install");
    // Path arguments are quoted here, unlike in updateProfile; the list file path is added
    // unquoted.
    command.add(OSGiUtils.surroundWithQuotes(platformAgentDir));
    command.add("-configuration");
    command.add(OSGiUtils.surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));
    command.add("-application");
    command.add("org.eclipse.equinox.p2.director");
    command.add("-profile");
    command.add(p2Profile);
    command.add("-destination");
    command.add(OSGiUtils.surroundWithQuotes(destination));
    File listFile = null;
    try {
      listFile = File.createTempFile(p2Profile + "_ius", ".list");
    }
    catch (IOException e1) {
      e1.printStackTrace();
      OSGiUtils.printDebug(OSGiPlatformInstall.class, e1.getMessage(), context);
    }
    if (listFile == null) {
      // Failing to create the temp file yields an empty list here, whereas updateProfile throws in
      // the same case.
      return new ArrayList<String>();
    }
    command.add("-list");
    command.add("-listFile");
    command.add(listFile.getAbsolutePath());
    context.getLogger().info(command.toString());
    // A null working directory and no extra environment are passed to executeCommand.
    int status = OSGiUtils.executeCommand(command, context, null, null);
    context.getLogger().info("Normal exit is 0. We received [" + status + "]");
    if (status != 0) {
      // The message starts with fixId_fixVersion_phaseId from the context, followed directly by
      // the error text.
      throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_"
              + context.getPhaseId()
              + "Error occurred while checking patched feature containment in platform's "
              + "profiles." + "Please check the log for more details.");
    }
    // Lines come back in symbolicName=version form, filtered by readIUListFile.
    Collection<String> iuLines = readIUListFile(listFile);
    // delete temp file
    CommonFileUtil.delete(listFile);
    OSGiUtils.printDebug(AbstractOSGiPlatformAction.class, "getInstallableUnits: EXIT", context);
    return iuLines;
  }

  /**
   * Get the os specific data from the file
   * 
   * @param file
   * @param encoding
   * @param pattern
   * @param groupNumber
   * @param checkExist
   * @param logger
   * @return
   */
  private String getMatchingData(File file, String encoding, Pattern pattern, int groupNumber, boolean checkExist,
          IFixLogger logger) {
    // A missing file yields null, so callers keep their defaults.
    if (!file.exists()) {
      return null;
    }
    String matchedData;
    String existingData;
    BufferedReader reader = null;
    String line;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
      // Returns group data from the first whole-line match; with checkExist, matches naming a
      // nonexistent path are skipped and scanning continues to later lines.
      while ((line = reader.readLine()) != null) {
        Matcher macher = pattern.matcher(line);
        if (macher.matches()) {
          String data = macher.group(groupNumber).trim();
          if (!checkExist) {
            matchedData = data;
            return matchedData;
          }
          else if (new File(data).exists()) {
            existingData = data;
            return existingData;
          }
        }
      }
    }
    catch (IOException ioe) {
      // A read error is logged and the method falls through to return null.
      logger.warn("Exception occurs, while parsing the \"" + file.getPath() + "\" script.");
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException ce) {
          logger.warn("Couldn't close \"" + file.getPath() + "\".");
        }
      }
    }

    return null;
  }

  /**
   * Returns name of P2 root feature id for a given template profile. If you are using custom
   * templates change this method to return p2 feature id name for your templates.
   * 
   * @param p2Profile
   *          Template
   * @return feature id or null if template is invalid.
   */
  protected String getFeatureForTemplateP2Profile(String p2Profile) {
    // Any template other than core or minimal yields null.
    if (p2Profile.equals(CORE_PROFILE_TEMPLATE)) {
      return osgiCoreFeatureID;
    }
    else if (p2Profile.equals(MIN_PROFILE_TEMPLATE)) {
      return osgiMinFeatureID;
    }
    return null;
  }

  /**
   * Prepares a list of CSV installable units to be used in update/install.
   * 
   * @param ius
   * @return
   */
  protected String getCSVIUs(List<String> ius) {
    // An empty list gives null, not an empty string; ["a=1","b=2"] gives "a=1,b=2".
    if (ius.isEmpty()) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    for (Iterator<String> iterator = ius.iterator(); iterator.hasNext();) {
      result.append(iterator.next());
      if (iterator.hasNext()) {
        result.append(',');
      }
    }
    return result.toString();
  }
}
