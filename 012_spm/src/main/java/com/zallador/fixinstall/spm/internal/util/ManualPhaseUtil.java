/*
 * Decides whether an installable unit needs a manual step before or after install or uninstall.
 * hasManualInstructions checks two sources in order: first the phase names listed in the unit's
 * own manualPhases property, then the version ranges that each ManualPhase constant loads from its
 * properties resource. The ranges are read once, when the enum is first initialized, and are then
 * shared by every lookup. A read failure does not fail initialization; it is kept and rethrown on
 * each later lookup for that phase.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * Utility for specific manual actions for a particular fix that SUM executes automatically and the
 * user must be warned about it.
 * 
 */
public class ManualPhaseUtil {

  private static final Logger logger = LoggerFactory.getLogger(ManualPhaseUtil.class);

  private static final String PRE_UNINSTALL_PHASE_FIXES =
      "/com/zallador/fixinstall/manualsteps/pre_uninstall_fixes.properties";
  private static final String PRE_INSTALL_PHASE_FIXES =
      "/com/zallador/fixinstall/manualsteps/pre_install_fixes.properties";
  private static final String POST_UNINSTALL_PHASE_FIXES =
      "/com/zallador/fixinstall/manualsteps/post_uninstall_fixes.properties";
  private static final String POST_INSTALL_PHASE_FIXES =
      "/com/zallador/fixinstall/manualsteps/post_install_fixes.properties";

  /*
   * Manual phases, each backed by a properties file mapping fix ids to version ranges.
   */
  public enum ManualPhase {
    PREINSTALL(PRE_INSTALL_PHASE_FIXES), POSTINSTALL(POST_INSTALL_PHASE_FIXES), PREUNINSTALL(
        PRE_UNINSTALL_PHASE_FIXES), POSTUNINSTALL(POST_UNINSTALL_PHASE_FIXES);

    /**
     * Maps a fix id to its version ranges. It stays null when loading failed, in which case
     * lastException is set instead.
     */
    private transient Map<String, List<VersionRange>> fixMap;

    private RuntimeException lastException;

    /**
     * Catching IOException here keeps enum initialization from failing; the error is stored as an
     * IllegalArgumentException carrying only the message.
     */
    ManualPhase(String id) {
      try {
        URL resourceURL = this.getClass().getResource(id);

        fixMap = loadExistingFixes(resourceURL);
      } catch (IOException e) {
        lastException = new IllegalArgumentException(e.getMessage());
      }
    }

    /**
     * Returns null when the unit's id has no entry in the file. It throws the stored exception on
     * every call while loading has failed.
     */
    public List<VersionRange> getPhase(IInstallableUnit iu) {
      if (lastException != null) {
        throw lastException;
      }

      return fixMap.get(iu.getId());
    }
  }

  private static Map<String, List<VersionRange>> loadExistingFixes(final URL inputFile)
      throws IOException {
    Map<String, List<VersionRange>> result = new HashMap<String, List<VersionRange>>();

    Properties props = new Properties();
    // each entry maps a fix id to version ranges separated by ';'
    try (InputStream in = inputFile.openConnection().getInputStream()) {
      props.load(in);

      for (Map.Entry<Object, Object> entry : props.entrySet()) {
        String fixId = (String) entry.getKey();
        String versionRangeString = (String) entry.getValue();

        // A value such as "[1.0.0,2.0.0);[3.0.0,4.0.0)" yields two ranges; splitting on ';' leaves
        // the comma inside each bracketed range intact.
        String[] rangeArray = versionRangeString.split(";");

        List<VersionRange> rangeList = new ArrayList<VersionRange>();
        for (String range : rangeArray) {
          VersionRange versionRange = null;
          try {
            versionRange = new VersionRange(range);
          } catch (IllegalArgumentException e) {
            logger.error(String.format("Cannot parse version range '%s'.", range), e);
            // A range that cannot be parsed is logged and skipped, so an entry whose ranges are
            // all invalid maps to an empty list and matches no version.
            continue;
          }
          rangeList.add(versionRange);
        }

        result.put(fixId, rangeList);
      }
    }

    return result;
  }

  /**
   * Reads the manual steps from the Eclipse installable unit.
   * 
   * @param iu the {@link IInstallableUnit} for which the steps should be returned.
   * @return the manual steps as uppercase strings, possibly empty.
   */
  public static Collection<String> getManualPhases(IInstallableUnit iu) {
    Collection<String> result = new ArrayList<String>();
    String manualPhasesStr = iu.getProperty("com.zallador.wm.fix.manualPhases");
    if (manualPhasesStr != null) {
      // Both commas and spaces separate tokens, so "postInstall, preUninstall" gives POSTINSTALL
      // and PREUNINSTALL, which match the enum constant names.
      StringTokenizer tokenizer = new StringTokenizer(manualPhasesStr, ", ");
      while (tokenizer.hasMoreTokens()) {
        result.add(tokenizer.nextToken().toUpperCase());
      }
    }
    return result;
  }


  public static boolean hasPostInstallSteps(IInstallableUnit iu) {
    return hasManualInstructions(iu, ManualPhase.POSTINSTALL);
  }

  public static boolean hasPostUninstallSteps(IInstallableUnit iu) {
    return hasManualInstructions(iu, ManualPhase.POSTUNINSTALL);
  }

  public static boolean hasPreInstallSteps(IInstallableUnit iu) {
    return hasManualInstructions(iu, ManualPhase.PREINSTALL);
  }

  public static boolean hasPreUninstallSteps(IInstallableUnit iu) {
    return hasManualInstructions(iu, ManualPhase.PREUNINSTALL);
  }

  public static boolean hasManualInstructions(IInstallableUnit iu, ManualPhase phase) {
    Collection<String> manualPhases = getManualPhases(iu);
    // A phase that the unit names explicitly counts regardless of the unit's version.
    if (manualPhases.contains(phase.toString())) {
      return true;
    }

    Version version = iu.getVersion();

    boolean result = false;
    List<VersionRange> versionRanges = phase.getPhase(iu);

    // The list is null when the fix id is not in the phase's file, so the result stays false.
    if (versionRanges != null) {
      for (VersionRange range : versionRanges) {
        if (range.isIncluded(version)) {
          result = true;
          break;
        }

      }
    }

    return result;
  }
}
