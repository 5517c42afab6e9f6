/*
 * Reverts a fix on the OSGi platform by having the p2 director uninstall its feature patches, and
 * install any listed replacements, first in the "minimal" and "core" templates and then in the
 * instance profiles built from them. execute does nothing when no OSGi profile is installed.
 * Otherwise restoreTemplates runs before restoreProfiles, because it fills the two per-template
 * feature lists that restoreProfiles hands to updateProfile. Each template run copies the
 * template's bundles.info and config.ini over the platform's live files, runs the director, and
 * copies the result back to the template. The platform's own files are then restored from backups.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Status;

public class OSGiPlatformUninstall extends AbstractOSGiPlatformAction implements IFixAction
{
    private static final String OSGI_PLATFORM_UNINSTALL_ACTION_NAME     = "osgiPlatformUninstall";
    
    private static final String ARG_UNINSTALL_IU = "uninstallIU";
    private static final String ARG_INSTALL_IU   = "installIU";
    
    /*
     * Need to capture the minimal(SPM) and core(CCE) features of the template 
     * so that the same can be reinstalled into the existing platform profiles
     */
    private List<String> minTemplateRestoredFeatures = null;
    /**
     * Both lists stay null until restoreTemplates runs. After that, each holds the patch ids
     * actually uninstalled from its template, or is empty when nothing matched or the p2
     * destination was missing.
     */
    private List<String> coreTemplateRestoredFeatures = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.fixinstall.framework.IFixAction#execute(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
     */
    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception
    {
        // init comes first because the helpers below read the inherited context and options fields
        // rather than taking them as parameters.
        init(context, options);
        
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        // With no installed profile the action reports success without touching any template or
        // profile.
        if (!OSGiProduct.hasInstalledProfiles(context))
        {
            context.getLogger().info("The action will not be executed, because no OSGI profile is installed.");
            response.setStatus(Status.OK_STATUS);

            return response;
        }

        /*
         * Restore the platform templates
         */
        restoreTemplates();
        
        /*
         * Restore/revert changes for all the installed SPM and CCE profiles
         */
        restoreProfiles();

        response.setStatus(Status.OK_STATUS);
        return response;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.fixinstall.framework.IFixAction#getName()
     */
    @Override
    public String getName()
    {
        return OSGI_PLATFORM_UNINSTALL_ACTION_NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.fixinstall.framework.IFixAction#isSingleton()
     */
    @Override
    public boolean isSingleton()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
     */
    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        return null;
    }

    /**
     * Runs restoreTemplate for minimal and then core, using the platform's live bundles.info and
     * config.ini as scratch space for both runs. Each file is first copied to a .bak file next to
     * it so its original content can be put back afterwards.
     */
    private void restoreTemplates() throws OSGiActionException
    {
        File commonInstallationDir = context.getTargetInstallation().getBaseDirectory();
        
        String platformDir = OSGiUtils.getPlatformDir(commonInstallationDir.getAbsolutePath());
        
        // Create/define config directory file path
        File platformConfigDir = new File(platformDir, "configuration");
        
        // Create/define organization name directory for simple configuration file path
        File platformSimpleConfiguratorDir = new File(platformConfigDir, "org.eclipse.equinox.simpleconfigurator");
        
        File bundlesInfoFile = new File(platformSimpleConfiguratorDir, "bundles.info");
        File bundlesInfoFileBak = new File(platformSimpleConfiguratorDir, "bundles.info.bak");
        OSGiUtils.performCopyToFile(bundlesInfoFile, bundlesInfoFileBak);

        File configIniFile = new File(platformConfigDir, "config.ini");
        File configIniFileBak = new File(platformConfigDir, "config.ini.bak");
        OSGiUtils.performCopyToFile(configIniFile, configIniFileBak);
        
        try
        {
            // minimal runs before core. If the minimal run throws, core is never attempted and
            // coreTemplateRestoredFeatures stays null.
            minTemplateRestoredFeatures = restoreTemplate("minimal", bundlesInfoFile, configIniFile);
            coreTemplateRestoredFeatures = restoreTemplate("core", bundlesInfoFile, configIniFile);
        }
        finally
        {
            // Puts the platform's own configuration back after both templates borrowed the live files;
            // this also runs when restoreTemplate throws.
            OSGiUtils.performCopyToFile(bundlesInfoFileBak, bundlesInfoFile);
            CommonFileUtil.delete(bundlesInfoFileBak);
            
            OSGiUtils.performCopyToFile(configIniFileBak, configIniFile);
            CommonFileUtil.delete(configIniFileBak);
        }
    }

    /**
     * Works out which requested patches the template actually contains, swaps the template
     * configuration into the platform, and runs the p2 director against the template's p2 profile.
     * It returns an empty list both when no requested IU is present and when the p2 destination is
     * missing, so callers cannot tell those cases apart. A nonzero director exit raises
     * OSGiActionException.
     */
    private List<String> restoreTemplate(String template, File bundlesInfoFile, File configIniFile) throws OSGiActionException
    {
        OSGiUtils.printDebug(OSGiPlatformInstall.class, "restoreTemplate: ENTER", context);

        String strPlatformDir = OSGiUtils.getPlatformDir(context.getTargetInstallDir().getAbsolutePath());

        File osgiInstallDir = new File(strPlatformDir);

        List<String> featurePatchesToInstall = new ArrayList<String>();
        List<String> featurePatchesToUninstall = new ArrayList<String>();
        // Only the part of each entry before its first '=' is compared as the IU id.
        Collection<String> iuLines = getInstallableUnits(template, osgiInstallDir.getAbsolutePath());

        // compiling feature patches to uninstall
        String iusToUninstall = options.get(ARG_UNINSTALL_IU);
        // uninstallIU is a '|'-separated list of bare ids and must be present, since the
        // StringTokenizer constructor throws on null. An id is kept only when some template entry
        // matches it exactly. For example, "a.patch|b.patch" against entries "a.patch=1.0" and
        // "c=2" keeps just "a.patch". An id repeated in the argument is kept twice.
        StringTokenizer uninstallTokenizer = new StringTokenizer(iusToUninstall, "|");

        while (uninstallTokenizer.hasMoreTokens())
        {
            String iuToUninstall = uninstallTokenizer.nextToken();
            for (String cLine : iuLines)
            {
                String cIU = cLine.substring(0, cLine.indexOf('='));
                if (iuToUninstall.equals(cIU))
                {
                    featurePatchesToUninstall.add(iuToUninstall);
                    break;
                }
            }
        }

        // compiling feature patches to install
        String iusToInstall = options.get(ARG_INSTALL_IU);
        if (null != iusToInstall)
        {
            StringTokenizer installTokenizer = new StringTokenizer(iusToInstall, "|");

            while (installTokenizer.hasMoreTokens())
            {
                String iuToInstall = installTokenizer.nextToken();
                // installIU tokens take the form name/version, and a token is kept only when its
                // name is being uninstalled. In the example above, "a.patch/2.0" is kept and
                // "c/2.0" is dropped. Each token must contain '/', or substring receives -1 and
                // throws.
                String iuToInstallName = iuToInstall.substring(0, iuToInstall.indexOf('/'));
                if (featurePatchesToUninstall.contains(iuToInstallName))
                {
                    featurePatchesToInstall.add(iuToInstall);
                }
            }
        }

        // Nothing matched, so the director is not invoked and the live files keep whatever they
        // held before.
        if (featurePatchesToUninstall.isEmpty())
        {
            return Collections.emptyList();
        }

        File commonInstallationDir = context.getTargetInstallation().getBaseDirectory();
        String templatesDirStr = OSGiUtils.getTemplatesDir(commonInstallationDir.getAbsolutePath());
        File templateDir = null;

        String platformDir = OSGiUtils.getPlatformDir(commonInstallationDir.getAbsolutePath());
        
        // This check comes after matching, so a missing destination yields an empty list rather
        // than an error.
        if (!OSGiUtils.p2DestinationExists(new File(platformDir)))
        {
            /*
             * Return empty feature list since p2 cannot get the real one.
             */
            OSGiUtils.printDebug(
                OSGiPlatformUninstall.class,
                String.format(
                    "Cannot verify template! Value: %s of parameter [-destination] "
                    + "is not-existing directory! Return empty feature list since p2 cannot"
                    + "get the real one. Cannot perform OSGIPlatformUninstall#restoreTemplate",
                    platformDir),
                context);

            return new ArrayList<String>();
        }
        
        templateDir = new File(templatesDirStr, template);

        // Create/define config directory file path
        File templateConfiguration = new File (templateDir, "configuration");
        
        // Create/define organization name directory for simple configuration file path
        File templateSimpleConfiguratorDir = new File(templateConfiguration, "org.eclipse.equinox.simpleconfigurator");
        
        File bundlesInfo = new File (templateSimpleConfiguratorDir, "bundles.info");
        // The live platform files are overwritten with the template's, so the director runs
        // against the template configuration. restoreTemplates holds the backups that undo this.
        OSGiUtils.performCopyToFile(bundlesInfo, bundlesInfoFile);

        File configIni = new File (templateConfiguration, "config.ini");
        OSGiUtils.performCopyToFile(configIni, configIniFile);

        int result = invokeP2Director(template, platformDir, featurePatchesToUninstall, featurePatchesToInstall);

        // The files are copied back before the exit code is checked, so the template keeps
        // whatever configuration the director left, even on failure.
        OSGiUtils.performCopyToFile(bundlesInfoFile, bundlesInfo);
        OSGiUtils.performCopyToFile(configIniFile, configIni);

        if (result != 0)
        {
            throw new OSGiActionException("Error restoring the state for " + template + " template.\n" + "Please check the log for more details.");
        }

        OSGiUtils.printDebug(OSGiPlatformInstall.class, "restoreTemplate: EXIT", context);

        // Callers get a read-only view of the matched ids.
        return Collections.unmodifiableList(featurePatchesToUninstall);
    }

    // call p2 director to uninstall the update from the profile that is being reverted
    private int invokeP2Director(String profile, String destination, List<String> featurePatchesToUninstall, List<String> featurePatchesToInstall)
    {
        // Prepare the command line
        List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);
        
        // The director runs from the agent installation with the agent's configuration directory,
        // while -destination points at the platform. The artifact repository is the agent's
        // repository directory. The metadata repository is the subdirectory of it that
        // getFeatureForTemplateP2Profile names for this profile.
        String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
        
        File platformAgentDir = new File(OSGiUtils.getAgentDir(commonInstallDir));
        
        command.add("-install");
        command.add(platformAgentDir.getAbsolutePath());
        
        File platformAgentConfigDir = new File(OSGiUtils.getAgentDir(commonInstallDir), "configuration");
        
        command.add("-configuration");
        command.add(platformAgentConfigDir.getAbsolutePath());
        
        command.add("-application");
        command.add("org.eclipse.equinox.p2.director");
        
        String strAgentDir = OSGiUtils.getAgentDir(commonInstallDir);
        File agentRepositoryDir = new File(strAgentDir, "repository");
        String featureId = getFeatureForTemplateP2Profile(profile);
        File agentMetaRepository = new File(agentRepositoryDir, featureId);
        command.add("-artifactRepository");
        command.add(agentRepositoryDir.toURI().toString());

        command.add("-metadataRepository");
        command.add(agentMetaRepository.toURI().toString());
        
        // -installIU is added only when replacements exist, while -uninstallIU is always passed;
        // getCSVIUs joins each list.
        if (!featurePatchesToInstall.isEmpty())
        {
            command.add("-installIU");
            command.add(getCSVIUs(featurePatchesToInstall));
        }

        command.add("-uninstallIU");
        command.add(getCSVIUs(featurePatchesToUninstall));
        
        command.add("-destination");
        command.add(destination);

        // The template name ("minimal" or "core") is used as the p2 profile id, so the director
        // changes that template profile.
        command.add("-profile");
        command.add(profile);

        context.getLogger().debug(command.toString());

        // The exit code is returned unchanged; restoreTemplate treats anything but 0 as failure.
        int result = OSGiUtils.executeCommand(command, context, null, null);

        context.getLogger().debug("Normal exit is 0. We received [" + result + "]");

        return result;
    }

    /**
     * Each subdirectory of the profiles directory is taken as an instance profile.
     * getTemplateP2Profile maps its name to a template, and only minimal- and core-based profiles
     * are updated. Plain files and other templates are skipped, and nothing happens when the
     * directory does not exist.
     */
    private void restoreProfiles() throws OSGiActionException
    {
        File commonInstallDir = context.getTargetInstallation().getBaseDirectory();
        File profilesDir = new File(OSGiUtils.getProfilesDir(commonInstallDir.getAbsolutePath()));

        if (profilesDir.exists())
        {
            File[] instanceProfiles = profilesDir.listFiles();

            for (File instanceProfile : instanceProfiles)
            {
                if (instanceProfile.isDirectory())
                {
                    String profileName = instanceProfile.getName();
                    String templateProfile = getTemplateP2Profile(profileName);

                    if ("minimal".equals(templateProfile))
                    {
                        // The list passed is the one restoreTemplates computed for the same
                        // template, and it may be empty.
                        updateProfile(profileName, minTemplateRestoredFeatures);
                    }
                    else if ("core".equals(templateProfile))
                    {
                        updateProfile(profileName, coreTemplateRestoredFeatures);
                    }
                }
            }
        }
    }
}
