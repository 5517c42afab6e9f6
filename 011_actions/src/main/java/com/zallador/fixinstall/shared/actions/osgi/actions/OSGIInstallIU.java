/*
 * Installs a list of p2 installable units into one profile of the target installation. execute()
 * first calls validate(), which skips the action with an OK status when no OSGI product version or
 * no installed profile is found, and throws when the installIU, repository or profile argument is
 * empty or a named non-agent profile directory is missing. It then resolves the p2 profile name
 * and directory and opens the repository given relative to the installation base. Through
 * getInstallableUnits() it checks that every requested unit is in that repository, then hands the
 * resulting list to the p2 director.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.Repository;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.osgi.framework.Version;

public class OSGIInstallIU implements IFixAction {

  public static final String ACTION_NAME = "osgiInstallIU";

  public static final String ARG_INSTALLIU = "installIU";

  /**
   * Holds the argument key "repository", the same key OSGIUninstallIU copies into the install
   * instruction it records for reversal.
   */
  private final String argRepository = "repository";

  public static final String ARG_PROFILE_NAME = "profile";

  /**
   * Set at the start of each execute() call, because validate() reads this field rather than
   * taking the context as a parameter.
   */
  private IFixActionContext context = null;

  @Override
  public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
    IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    // Must come before validate(), which would otherwise see a null or stale context.
    this.context = context;
    if (!validate(args, response)) {
      return response;
    }
    String profileName = args.get(ARG_PROFILE_NAME);
    // "*agent*" selects the agent profile: it changes how OSGiUtils resolves the p2 profile name
    // and directory, and it makes the last director argument false.
    boolean isAgentProfile = profileName.equals("*agent*");
    String p2Profile = OSGiUtils.getP2ProfileName(context, profileName, isAgentProfile);

    File installDir = context.getTargetInstallation().getBaseDirectory().getAbsoluteFile();
    // The repository argument is resolved against the absolute installation base after
    // fixFileSeparators, so a value like "repo/fix1" under base /opt/app names /opt/app/repo/fix1.
    File repositoryFile = new File(installDir, OSGiUtils.fixFileSeparators(args.get(argRepository)));

    Repository repository = OSGiUtils.getRepository(context, repositoryFile, p2Profile);
    String installableInits = getInstallableUnits(args.get(ARG_INSTALLIU), repository.getMetadataRepository());
    File profileDir = OSGiUtils.getProfileDir(profileName, isAgentProfile, context);
    // The list goes in the install slot and null in the uninstall slot, the reverse of the call in
    // OSGIUninstallIU; only the metadata and artifact locations of this one repository are
    // offered.
    OSGiUtils.invokeP2Director(context, profileDir, p2Profile, installableInits, null,
        new File[] { repository.getMetadataRepository() },
        new File[] { repository.getArtifactRepository() }, !isAgentProfile);
    response.setStatus(Status.OK_STATUS);
    return response;
  }

  /**
   * Parses the argument into a list, runs one select query built from the raw string against the
   * metadata repository, and turns each matched unit into a string with IU_ID_VERSION_COLLECTOR so
   * the matches can be compared with the request.
   */
  private String getInstallableUnits(String installableUnits, File metadataRepository)
      throws ProvisionException, OSGiActionException {
    Collection<String> iuList = OSGiUtils.parseList(installableUnits, ",|");
    IQuery<IInstallableUnit> query = OSGiUtils.createIUSelectQuery(installableUnits);
    IQueryResult<IInstallableUnit> iuAvailableInRepository = OSGiUtils.queryRepository(Activator.getContext(),
        metadataRepository, query);
    // A null or empty result means none of the requested units were found, so the message names
    // the whole argument.
    if (iuAvailableInRepository == null || iuAvailableInRepository.isEmpty()) {
      throw new OSGiActionException(
          String.format("Unable to continue installation of '%s',"
              + " they are not available in the specified p2 repository(\'%s\')"
              + " with \'%s\' argument!",
              installableUnits, metadataRepository.getAbsolutePath(), argRepository));
    }
    Collection<String> iuInRepository = OSGiUtils.collect(iuAvailableInRepository.toSet(),
        OSGiUtils.IU_ID_VERSION_COLLECTOR);
    // Only the counts are compared. When they differ, removeAll leaves the requested entries with
    // no matching string. For example, a request "a,b,c" where the repository matches a and c
    // gives 3 against 2, and the message names b.
    if (iuInRepository.size() != iuList.size()) {
      iuList.removeAll(iuInRepository);
      throw new OSGiActionException(
          String.format("The \'%s\' installable units specified"
              + " via \'%s\' argument are not available in the repository : %s",
              OSGiUtils.join(iuList, ","), ARG_INSTALLIU, metadataRepository.getAbsolutePath()));
    }
    // Returns the parsed request rather than the repository strings, rejoined with commas, which
    // is the separator the director call receives.
    return OSGiUtils.join(iuList, ",");
  }

  /**
   * Returning false means the action is skipped with the OK status already set, while bad
   * arguments throw. The product and profile checks run first, so argument errors go unreported
   * when no OSGI product or profile is installed.
   */
  private boolean validate(Map<String, String> args, IFixActionResponse response)
      throws OSGiActionException {
    Version osgiVersion = OSGiUtils.getOSGiProductVersion(context);
    if (osgiVersion == null) {
      context.getLogger()
          .warn(String
              .format("Skipping '%s' action execution. \nIt requires '%s' product"
                  + " which is not available in installation: '%s'.",
                  getName(), "OSGI", context.getTargetInstallDir().getAbsolutePath()));
      response.setStatus(Status.OK_STATUS);
      return false;
    }
    
    if ( ! OSGiProduct.hasInstalledProfiles( context ) )
    {
      context.getLogger().info( "The action will not be executed, because no OSGI profile is installed." );
      response.setStatus( Status.OK_STATUS );
      return false;
    }
    
    String installableUnits = args.get(ARG_INSTALLIU);
    if (installableUnits == null || installableUnits.trim().length() == 0) {
      throw new OSGiActionException(
          String.format("The %s action requires a non-empty \'%s\' argument that represents"
              + " a \',\' or \'|\'-separated list of uninstallable unit identifiers to uninstall.",
              getName(), ARG_INSTALLIU));
    }
    String repository = args.get(argRepository);
    if (repository == null || repository.trim().length() == 0) {
      throw new OSGiActionException(
          String.format("The %s action requires a non-empty \'%s\' argument"
              + " that specifies the path to the product p2 repository.", getName(), argRepository));
    }

    String profileName = args.get(ARG_PROFILE_NAME);
    if (profileName == null || profileName.trim().length() == 0) {
      throw new OSGiActionException(
          String.format("The %s action requires a non-empty \'%s\' argument"
              + " that represents path to profile."
              + "The path is relative to the root of the target installation.", getName(), ARG_PROFILE_NAME));
    }

    // This check looks under "<base>/profiles/<name>" and applies only to non-agent profiles, since
    // execute() resolves the agent profile directory separately.
    File profileDir = new File(context.getTargetInstallation().getBaseDirectory().getAbsolutePath() +
        File.separator + "profiles" + File.separator + profileName);
    if (!profileName.equals("*agent*") && !profileDir.exists()) {
      throw new OSGiActionException(
          String.format("The installation does not contain a profile with name %s.", profileName));
    }

    return true;
  }

  @Override
  public String getName() {
    return ACTION_NAME;
  }

  @Override
  public String getActionMessage(IFixActionContext context, Map<String, String> args) {
    return null;
  }

  @Override
  public boolean isSingleton() {
    return false;
  }
}
