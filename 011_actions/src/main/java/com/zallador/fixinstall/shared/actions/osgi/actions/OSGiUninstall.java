/*
 * Uninstalls, and optionally installs, installable units in a p2 profile by calling the p2
 * director through OSGiUtils. execute stores the context and options in fields and validates the
 * installation path. It returns OK early when no profile is installed, otherwise requires the
 * profileRepo argument and hands off to restoreProfile. restoreProfile reads those same fields to
 * resolve repository directories under the installation directory, build the mirror sets and run
 * the director. When the forceOsgiUninstall system property is "true", getInstallableUnits first
 * narrows the uninstall list to units the profile actually holds, and profiles named SPM or CCE
 * are flagged in the response to be started afterwards.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.util.Function;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * A fix action implementation responsible for uninstalling IUs from an OSGI profile.
 */
public class OSGiUninstall implements IFixAction {

    /**
     * Returned by getName as the action's identifier.
     */
    public static final String OSGI_UNINSTALL_ACTION_NAME = "osgiUninstall";

    // action arguments
    public static final String ARG_UNINSTALLIU = "uninstallIU";
    /**
     * When set, this single location serves as both artifact and metadata repository, and the two
     * arguments below are ignored.
     */
    public static final String ARG_REPOSITORY = "repository";
    public static final String ARG_ARTIFACT_REPOSITORY = "artifactRepository";
    public static final String ARG_METADATA_REPOSITORY = "metadataRepository";
    public static final String ARG_PROFILE = "profile";
    public static final String ARG_PROFILE_REPO = "profileRepo";
    public static final String ARG_INSTALLIU = "installIU";
    public static final String ARG_USE_ALL_KNOWN_REPOS = "useAllKnownRepos";
    /**
     * Read as a JVM system property rather than from the action options; only the exact string
     * "true" enables it.
     */
    public static final String FORCE_OSGI_UNINSTALL = "forceOsgiUninstall";

    // context variables
    private IFixActionContext context = null;
    /**
     * Set on every execute call before restoreProfile runs, since restoreProfile reads its
     * arguments from here and from context.
     */
    private Map<String, String> options = null;

    /**
     * Any missing required argument raises OSGiActionException; a successful run always reports
     * OK_STATUS.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
        this.context = context;
        this.options = options;

        final IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // check whether the installation path exists and points to a directory
        OSGiUtils.validateInstalationPath(context);

        // don't do anything if no profile is installed
        if (!OSGiProduct.hasInstalledProfiles(context)) {
            // Checked before any argument, so with no installed profile even a missing profileRepo
            // is not an error.
            context.getLogger().info("The action will not be executed, because no OSGI profile is installed.");
            response.setStatus(Status.OK_STATUS);
            return response;
        }

        // profile repo location as path relative to the installation directory
        String profilePath = options.get(ARG_PROFILE_REPO);
        // Validated here although restoreProfile is the method that uses it, so the failure
        // happens before any repository work.
        if (profilePath == null) {
            throw new OSGiActionException(String.format("Missing required '%s' argument, cannot proceed.", ARG_PROFILE_REPO));
        }

        restoreProfile(profilePath);

        // SPM and CCE profiles have to be started again afterwards
        final String profileName = OSGiUtils.PROFILES_PREFIX_STRIPPER.apply(profilePath);
        // Exact, case-sensitive match on the name derived from the profile path.
        if ("SPM".equals(profileName) || "CCE".equals(profileName)) {
            response.addOSGIProfilesToStart(Collections.singleton(profileName));
        }

        response.setStatus(Status.OK_STATUS);
        return response;
    }

    @Override
    public String getName() {
        return OSGI_UNINSTALL_ACTION_NAME;
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Resolves the p2 repositories and argument lists, then invokes the director only when there
     * is something to install or uninstall.
     */
    private void restoreProfile(String relativeProfileRepoPath) throws OSGiActionException {
        OSGiUtils.printDebug(OSGiUninstall.class, "restoreProfile: ENTER", context);

        // installation path
        File installDir = context.getTargetInstallation().getBaseDirectory().getAbsoluteFile();
        
        // Repository location as path relative to the installation directory
        String repository = options.get(ARG_REPOSITORY);

        String artifactRepository;
        String metadataRepository;

        // With no repository argument, both split arguments are required; supplying only one of
        // them still fails.
        if (repository == null) {
            artifactRepository = options.get(ARG_ARTIFACT_REPOSITORY);
            metadataRepository = options.get(ARG_METADATA_REPOSITORY);
            if (artifactRepository == null || metadataRepository == null) {
                throw new OSGiActionException(String.format("Either '%s' argument or both of '%s' and '%s' arguments identifying the p2 repository to use must be specified, but none of them are set, cannot proceed.",
                    ARG_REPOSITORY,
                    ARG_ARTIFACT_REPOSITORY,
                    ARG_METADATA_REPOSITORY));
            }
            
            context.getLogger().debug(String.format("Using p2 artifact repository specified via '%s' argument: %s", ARG_ARTIFACT_REPOSITORY, artifactRepository));
            context.getLogger().debug(String.format("Using p2 metadata repository specified via '%s' argument: %s", ARG_METADATA_REPOSITORY, metadataRepository));
        }
        else {
            context.getLogger().debug(String.format("Using p2 repository specified via '%s' argument: %s", ARG_REPOSITORY, repository));
            artifactRepository = repository;
            metadataRepository = repository;
        }
        
        // profile name (profile.id) via the action arguments
        String profile = options.get(ARG_PROFILE);
        if (profile == null) {
            throw new OSGiActionException(String.format("Missing required '%s' argument specifying the p2 profile name, cannot proceed.", ARG_PROFILE));
        }

        // Each relative argument is joined under installDir after separator fixing, so "repo" with
        // installDir /opt/app becomes /opt/app/repo.
        File artifactRepo = new File(installDir, OSGiUtils.fixFileSeparators(artifactRepository));
        File metadataRepo = new File(installDir, OSGiUtils.fixFileSeparators(metadataRepository));
        
        File profileRepo = new File(installDir, OSGiUtils.fixFileSeparators(relativeProfileRepoPath));

        // Tested on the raw argument, before separator fixing, so the path must be written with
        // forward slashes to be recognised.
        boolean isAgentProfile = relativeProfileRepoPath.contains("/common/runtime/agent");

        // prepare the lists of artifact and metadata repositories
        Set<File> artifactMirrors = new HashSet<>();
        Set<File> metadataMirrors = new HashSet<>();
        Repository repo = new Repository(artifactRepo, metadataRepo);
        artifactMirrors.add(repo.getArtifactRepository());
        metadataMirrors.add(repo.getMetadataRepository());
        
        if (isAgentProfile) {
            // add the Platform repo as a mirror repo
            File agentRepo = new File(installDir, OSGiUtils.fixFileSeparators("/common/runtime/bundles/platform/eclipse/"));
            // If the default platform location is absent, the repository directory under the agent
            // directory is used instead, without checking that it exists.
            if (!agentRepo.exists()) {
                // If the platform repo is not under the default location try the agent directory
                String platformAgentDir = OSGiUtils.getAgentDir(installDir.getAbsolutePath());
                agentRepo = new File(platformAgentDir, "repository");
            }
            artifactMirrors.add(agentRepo);

            File agentMetadataRepo = new File(agentRepo, "com.zallador.osgi.platform.agent");
            // Metadata for the agent platform is looked for in a subdirectory first, falling back
            // to the platform repository itself.
            if (!agentMetadataRepo.exists()) {
                // fall back to the platform repo itself as metadata repository
                agentMetadataRepo = agentRepo;
            }
            metadataMirrors.add(agentMetadataRepo);
        }

        // get the IUs to uninstall via the action arguments
        String uninstallIU = options.get(ARG_UNINSTALLIU);
        if (uninstallIU == null) {
            throw new OSGiActionException(String.format("Missing required '%s' argument, cannot proceed.", ARG_UNINSTALLIU));
        }

        // Units may be separated by '|' in the argument; converting to ',' gives the comma form
        // used below, e.g. "a|b/1.0" becomes "a,b/1.0".
        uninstallIU = uninstallIU.replace('|', ',');

        // get the IUs to install via the action arguments
        String installIU = options.get(ARG_INSTALLIU);
        if (installIU != null) {
            installIU = installIU.replace('|', ',');
        }

        String forceOsgiUninstallValue = System.getProperty(FORCE_OSGI_UNINSTALL);

        // when forced, only uninstall the requested IUs actually present in the profile
        if (forceOsgiUninstallValue != null && forceOsgiUninstallValue.equals("true")) {
            context.getLogger().info(String.format("%s system property is set to true.", FORCE_OSGI_UNINSTALL));
            context.getLogger().info(String.format("Installable units requested for uninstall: %s", uninstallIU));
            // The filtered result replaces the requested list and can be empty when none of the
            // requested units are installed.
            uninstallIU = getInstallableUnits(OSGiUtils.parseList(uninstallIU, ","), profileRepo, profile);
            context.getLogger().info(String.format("Installable units that will be unistalled: %s", uninstallIU));
        }

        // Check whether we have anything to do
        boolean hasInstall = installIU != null && installIU.trim().length() > 0;
        // Blank strings count as nothing to do; if both lists are blank the director is never
        // called.
        boolean hasUninstall = uninstallIU != null && uninstallIU.trim().length() > 0;

        if (hasInstall || hasUninstall) {
            // The final flag is false for the agent profile and true for every other profile.
            OSGiUtils.invokeP2Director(context, profileRepo, profile, installIU, uninstallIU, metadataMirrors, artifactMirrors, !isAgentProfile);
        }

        OSGiUtils.printDebug(OSGiUninstall.class, "restoreProfile: EXIT", context);
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        // Always null, so this action supplies no message.
        return null;
    }

    /**
     * Builds one query per requested entry and returns the matching units found in the profile as
     * a comma-separated string. An entry such as "org.foo/1.2.0", with the slash neither first nor
     * last, queries id "org.foo" at exactly version 1.2.0. Any other entry queries the latest unit
     * whose id is the whole trimmed entry.
     */
    private String getInstallableUnits(Collection<String> iusToFind, File repo, String profileId) throws OSGiActionException {
        Collection<IQuery<IInstallableUnit>> iuIdQueries = new ArrayList<>(iusToFind.size());
        for (String iuId : iusToFind) {
            String id = iuId.trim();
            int slashIdx = iuId.indexOf('/');
            if (slashIdx > 0 && slashIdx < iuId.length() - 1) {
                id = iuId.substring(0, slashIdx);
                Version version = Version.create(iuId.substring(slashIdx + 1));
                iuIdQueries.add(QueryUtil.createIUQuery(id, version));
            } else {
                iuIdQueries.add(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id)));
            }
        }

        // Passing false combines the queries as a union, so a unit matching any single entry is
        // returned.
        final IQuery<IInstallableUnit> iUsQuery = QueryUtil.createCompoundQuery(iuIdQueries, false);

        try {
            // The callback receives the loaded profile; any ProvisionException from loading or
            // querying is caught below.
            return OSGiUtils.withProfile(Activator.getContext(), repo, profileId, new Function<IProfile, String, ProvisionException>() {
                @Override
                public String apply(IProfile p2Profile) throws ProvisionException {
                    // No progress monitor is passed.
                    IQueryResult<IInstallableUnit> profileIUs = p2Profile.query(iUsQuery, null);
                    // Each found unit is turned into a string by the collector and joined with
                    // commas, giving the same form as the uninstallIU argument this result
                    // replaces.
                    return OSGiUtils.join(
                            OSGiUtils.collect(profileIUs.toUnmodifiableSet(), OSGiUtils.IU_ID_VERSION_COLLECTOR),
                            ",");
                }
            });
        } catch (ProvisionException ex) {
            // Wrapped so callers only have to handle OSGiActionException.
            throw new OSGiActionException(ex);
        }
    }
}
