/*
 * Detects the host platform once at class load and decides whether a fix's platform list applies,
 * either to that host or to an explicit set of requested platforms. The static block maps
 * DistManUtils checks to a Platform constant, and the isPlatformMatch overloads funnel into the
 * two-argument version. It also converts bundle resources into file URIs.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.wm.distman.install.DistManUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class EnvironmentUtil {

  /**
   * Filled in the static block with every platform code and every group name defined by the
   * Platform constants.
   */
  private static Collection<String> ALL_PLATFORMS = new HashSet<>();
  private static Collection<String> ALL_PLATFORM_GROUP = new HashSet<>();
  private static Platform currPlatform;

  static {
    // The checks form an else-if chain, so the first check that holds decides the platform; for
    // example, if both Windows checks held, WNT would win over W64.
    if (DistManUtils.isWindows()) {
      currPlatform = Platform.WNT;
    } else if (DistManUtils.isWindows64()) {
      currPlatform = Platform.W64;
    } else if (DistManUtils.isSolaris()) {
      currPlatform = Platform.SOL;
    } else if (DistManUtils.isSolarisAMD64()) {
      currPlatform = Platform.SOLAMD64;
    } else if (DistManUtils.isHPUX()) {
      currPlatform = Platform.HP11;
    } else if (DistManUtils.isHPUXIT()) {
      currPlatform = Platform.HP11IT;
    } else if (DistManUtils.isAIX()) {
      currPlatform = Platform.AIX;
    } else if (DistManUtils.isLinux()) {
      currPlatform = Platform.LNX;
    } else if (DistManUtils.isLinuxAMD64()) {
      currPlatform = Platform.LNXAMD64;
    } else if (DistManUtils.isLinuxS390X()) {
      currPlatform = Platform.LNXS390X;
    } else if (DistManUtils.isMacOSX()) {
      currPlatform = Platform.OSX;
    }
    Arrays.stream(Platform.values()).forEach(pl -> {
      ALL_PLATFORMS.add(pl.getPlatform());
      ALL_PLATFORM_GROUP.addAll(pl.getPlatformGroups());
    });
  }

  /**
   * Each constant has a code and one or more group names; the Linux variants belong to both
   * UNX-ANY and LNX-ANY.
   */
  enum Platform {
    WNT("WNT", "WIN-ANY"),
    W64("W64", "WIN-ANY"),
    SOL("SOL", "UNX-ANY"),
    SOLAMD64("SOLAMD64", "UNX-ANY"),
    HP11("HP11", "UNX-ANY"),
    HP11IT("HP11IT", "UNX-ANY"),
    AIX("AIX", "UNX-ANY"),
    LNX("LNX", "UNX-ANY", "LNX-ANY"),
    LNXAMD64("LNXAMD64", "UNX-ANY", "LNX-ANY"),
    LNXS390X("LNXS390X", "UNX-ANY", "LNX-ANY"),
    OSX("OSX", "UNX-ANY");

    private String platform;
    private Collection<String> platformGroups;


    Platform(String platform, String... platformGroups) {
      this.platform = platform;
      this.platformGroups = Arrays.asList(platformGroups);
    }

    public String getPlatform() {
      return platform;
    }

    public Collection<String> getPlatformGroups() {
      return platformGroups;
    }
  }

  public static boolean isPlatformMatch(String in) {
    // Empty tokens are dropped, so "LNX,,W64" becomes {LNX, W64}, while "" becomes an empty set,
    // which counts as a match.
    return isPlatformMatch(Arrays.stream(in.split(",")).filter(input -> !input.isEmpty()).collect(Collectors.toSet()));
  }

  public static boolean isPlatformMatch(Collection<String> fixPlatforms, Collection<String> requestedPlatforms) {
    boolean result = false;

    Predicate<String> predicate = iu -> false;

    // A fix with no entries, or with only blank entries, matches everywhere.
    if (!fixPlatforms.isEmpty() && !fixPlatforms.stream().allMatch(input -> input.isEmpty())) {
      if (requestedPlatforms == null) {// no requested platforms: match the current environment
        // A blank entry mixed with others also matches. Otherwise an entry matches on the exact
        // code or a group; for example, on LNXAMD64 "LNX-ANY" matches but "WIN-ANY" does not.
        predicate = fixPlt -> fixPlt.isEmpty()
            || fixPlt.equals(currPlatform.getPlatform())
            || currPlatform.getPlatformGroups().contains(fixPlt);
      } else { // match against the requested platforms
        // An empty requested set accepts any fix. Otherwise an entry must appear literally, with
        // no expansion of group names.
        predicate  = fixPlt -> requestedPlatforms.isEmpty() || requestedPlatforms.contains(fixPlt);
      }
    } else {
      //not definition for iu - is matching
      result = true;
    }


    result |= fixPlatforms.stream().anyMatch(predicate);
    return result;
  }

  public static boolean isPlatformMatch(Collection<String> targetPlatforms) {
    return isPlatformMatch(targetPlatforms, null);
  }

  public static boolean isWindows() {
    return DistManUtils.isAnyWindows();
  }

  public static URI getResourceFile(Bundle bundle, String resourceFile) throws IOException, URISyntaxException {
    URL bFile = bundle.getResource(resourceFile);
    // Spaces are escaped as %20 because the single-argument URI constructor rejects raw spaces;
    // the "\\%20" replacement yields a literal "%20".
    return new URI(FileLocator.toFileURL(bFile).toString().replaceAll(" ", "\\%20"));
  }
}
