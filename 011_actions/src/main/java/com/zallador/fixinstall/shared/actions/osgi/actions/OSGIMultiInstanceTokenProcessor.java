/*
 * Declares a single repeat token, "osgi.all.profiles", and no single-value tokens. Its repeat
 * expansion is the collection that OSGiUtils.getInstanceProfiles returns for the installation base
 * path, and substitute() returns null for every token.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionTokenProcessor;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class OSGIMultiInstanceTokenProcessor implements IFixActionTokenProcessor {

  @Override
  public String getId() {
    return "OSGIMultiInstanceTokenProcessor";
  }

  @Override
  public Collection<String> getTokensAllowed() {
    return new ArrayList<String>();
  }

  @Override
  public Collection<String> getRepeatTokensAllowed() {
    return Arrays.asList(new String[] { "osgi.all.profiles" });
  }

  @Override
  public String substitute(String token, IFixActionContext context) {
    return null;
  }

  @Override
  public Collection<String> substituteRepeatToken(String token, IFixActionContext context) {
    // Any other token yields null.
    if (token.equals("osgi.all.profiles")) {
      return OSGiUtils
          .getInstanceProfiles(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
    }
    return null;
  }

}
