/*
 * Decides whether a fix unit must be reinstalled on the installed OSGI profiles, while process()
 * returns an empty list whatever it gets. For each installed profile, isReInstallable collects the
 * IU matching expressions of every targeting entry that has a profile pattern matching the profile
 * and has not already patched that profile. It then opens the p2 profile through
 * OSGiUtils.withProfile and returns true on the first expression the profile's units satisfy.
 * Errors for one expression or profile are logged and the search goes on, and false means no
 * profile qualified.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixTreeProcessor;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.util.Function;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class OSGITreeProcessor implements IFixTreeProcessor {

  public static final String PROCESSOR_ID = "OsgiProcessor";

  @Override
  public String getId() {
    return PROCESSOR_ID;
  }

  @Override
  public Collection<IFixUnit> process(Collection<IFixUnit> fixUnits, ISharedContext context) {
    return new ArrayList<>();/* do nothing. */
  }

  /**
   * targetedProfiles maps a key, logged as IU ids, to collections of comma-separated profile name
   * patterns. patchedProfiles maps a profile name to the keys already applied to it, and
   * iusMatchingExpressions maps the same keys to expression strings.
   */
  @Override
  public boolean isReInstallable(final IFixUnit iu, final ISharedContext context) {
    final Collection<String> installedProfileNames = OSGiProduct.getInstalledProfileNamesAsCollection( context );
    final Map<String, Collection<String>> targetedProfiles = iu.getOSGIProfilesTargeted();
    final Map<String, Collection<String>> patchedProfiles = iu.getOSGIProfilesPatched();

    final Map<String, Collection<String>> iusMatchingExpressions = iu.getOSGIIUsMatchingExpressions();

    for (String cInstalledProfileName : installedProfileNames) {
      context.getLogger().debug(String.format("Checking if fix '%s:%s' has to be reinstalled for profile '%s'.",
          iu.getName(), iu.getVersionAsString(), cInstalledProfileName));
      // Created anew for each profile so expressions from one profile never carry over to the
      // next. It is final because the anonymous Function below reads it.
      final Collection<String> matchingExpressions = new ArrayList<String>();
      Iterator<Map.Entry<String, Collection<String>>> targetedProfilesIterator = targetedProfiles.entrySet().iterator();

      while (targetedProfilesIterator.hasNext()) {
        Map.Entry<String, Collection<String>> cTargetedProfileEntry = targetedProfilesIterator.next();
        for (String targetedProfilesCSV : cTargetedProfileEntry.getValue()) {
          for (String cTargetedProfileName : CoreUtil.stringToCollection(targetedProfilesCSV, ",")) {
            // A lone "*" becomes ".*" so it matches any profile name. Every other entry is used
            // unchanged as a Java regular expression.
            if (cTargetedProfileName.equals("*")) {
              cTargetedProfileName = ".*";
            }
            if ("*agent*".equals(cTargetedProfileName)) {
              continue;// fixes are not targeting agent profiles.
            }
            Pattern cTargetedProfilePattern = Pattern.compile(cTargetedProfileName);
            // matches() needs the whole name to match, so "app" does not match "app2" but "app.*"
            // does.
            if (cTargetedProfilePattern.matcher(cInstalledProfileName).matches()) {
              context.getLogger()
                  .debug(String.format("Profile '%s' is targeted by fix '%s:%s' with the following IU ids:%s.",
                      cInstalledProfileName, iu.getName(), iu.getVersionAsString(), cTargetedProfileEntry.getKey()));
              // Lets see if the profile was already patched with all
              // the IUs of this fix
              final Collection<String> profilePatchedWithIUs = patchedProfiles.get(cInstalledProfileName);
              // Only this key is skipped. If a profile was patched with key K1 but is also
              // targeted by K2, the expressions of K2 are still collected.
              if (null != profilePatchedWithIUs && profilePatchedWithIUs.contains(cTargetedProfileEntry.getKey())) {
                context.getLogger().debug(
                    String.format("Profile '%s' will not be proposed for reinstall as it has already been patched"
                        + " with the following set of IUs '%s'.",
                        cInstalledProfileName, cTargetedProfileEntry.getKey()));
                continue;
              }
              // Add all IU matching expressions for current profile from
              // the current profile targeting key.

              final Collection<String> iUsMatchingExpressionList = iusMatchingExpressions
                  .get(cTargetedProfileEntry.getKey());
              if (null != iUsMatchingExpressionList && !iUsMatchingExpressionList.isEmpty()) {
                matchingExpressions.addAll(iUsMatchingExpressionList);
              } else {
                context.getLogger().warn(String.format("No IU matching expressions for '%s' were"
                    + " found while checking profile '%s' for reinstall.",
                    cTargetedProfileEntry.getKey(), cInstalledProfileName));
              }

            }
          }
        }
      }
      // Profiles with nothing to check are passed over without opening their p2 profile.
      if (matchingExpressions.isEmpty()) {
        context.getLogger()
            .debug(String.format("There're no IU matching expressions to check for profile '%s'.",
                cInstalledProfileName));
        continue;
      }
      final File cInstalledProfileDir = new File(OSGiUtils.getProfilesDir(context.getTargetInstallDir().getAbsolutePath()), cInstalledProfileName);
      final String cInstalledP2ProfileName = OSGiUtils.getP2ProfileName( context, cInstalledProfileName );
      try {
        // withProfile hands the opened IProfile to apply() and returns its result. apply() queries
        // all of the profile's units once and reuses that result for each expression.
        Boolean isMatchingIUExpression = OSGiUtils.withProfile(Activator.getContext(),
            cInstalledProfileDir, cInstalledP2ProfileName, new Function<IProfile, Boolean, ProvisionException>() {

              @Override
              public Boolean apply(IProfile p2Profile) throws ProvisionException {
                IQueryResult<IInstallableUnit> profileIUs = p2Profile.query(QueryUtil.createIUAnyQuery(), null);
                for (String cMatchingExpressionString : matchingExpressions) {
                  context.getLogger()
                      .debug(String.format("Checking if IU matching expression '%s' is"
                          + " satisfied for profile '%s'.",
                          cMatchingExpressionString, cInstalledProfileDir.getName()));
                  try {
                    IExpression cMatchingExpressiong = OSGiUtils.parseIuMatchingExpression(context,
                        cMatchingExpressionString);
                    // The expressions act as alternatives: if E1 fails and E2 matches, apply()
                    // returns TRUE at E2 without looking further.
                    if (!OSGiUtils.matchProfileIUs(context, cMatchingExpressiong, cInstalledP2ProfileName, profileIUs)) {
                      context.getLogger().info(String.format("Profile '%s' does not satisfies"
                          + " IU matching expression '%s', skipping it for reinstall.",
                          cInstalledProfileDir.getName(), cMatchingExpressiong.toString()));
                      continue;
                    } else {
                      context.getLogger().info(String.format("Profile '%s' satisfies IU matching expression '%s',"
                          + " selecting it for reinstall.",
                          cInstalledProfileDir.getName(), cMatchingExpressiong.toString()));
                      return Boolean.TRUE;
                    }
                  } catch (Exception e) {
                    // A parse or match failure for one expression is logged and treated like a
                    // non-match, so the loop moves on to the next expression.
                    context.getLogger().error(String.format("Error occurred while checking if IU matching expression"
                        + " '%s' is satisfied for profile '%s'.",
                        cMatchingExpressionString, cInstalledProfileDir.getName()), e);
                  }
                }
                return Boolean.FALSE;
              }
            });
        // TRUE ends the whole method, while FALSE lets the outer loop go on to the next installed
        // profile.
        if (isMatchingIUExpression) {
          return true;
        }
      } catch (Exception e) {
        // A failure to open or query this profile is logged, and the loop continues with the
        // remaining profiles.
        context.getLogger().error(String.format("Error occurred while checking if the IU matching expressions"
            + " are satisfied for profile '%s'.",
            cInstalledProfileName), e);
        context.getLogger().error(String.format("The fix '%s' will not be marked for " + "re-installation.", iu.toString()));
      }
    }
    // Also reached when no profile is installed or none is targeted.
    return false;
  }
}
