package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.internal.util.EnvironmentUtil;

import java.util.Set;
import java.util.function.Predicate;

/**
 * 
 * <pre>
 * Keeps only fixes whose target platforms match the current platform.
 * </pre>
 */
public class PlatformsFilterAction extends AbstractFilterAction {

  public PlatformsFilterAction(Set<String> fixesForInstall) {
    super();
    this.fixesForInstall = fixesForInstall;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    // Filter method which match platform
    return f -> EnvironmentUtil.isPlatformMatch(f.getTargetPlatforms(), null);
  }

  @Override
  public String getFailureMessage() {
    return "You've selected %s, but it is not available for your platform!";
  }

}
