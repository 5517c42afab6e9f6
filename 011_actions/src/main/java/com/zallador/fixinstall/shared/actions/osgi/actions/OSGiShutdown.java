/*
 * Stops OSGi profiles by running each selected profile's shutdown script through StartScript. In
 * install mode, execute first records this same action, with the same profile and timeout
 * arguments, as an uninstall instruction, so uninstalling the fix repeats the shutdown. Without a
 * profile argument, every installed profile except SPM and CCE is chosen; with one, only the named
 * profiles that are installed are chosen. Profiles are stopped in order, and the first failure
 * cancels the action, leaving later profiles running.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;

public class OSGiShutdown implements IFixAction
{
    /**
     * Argument names read from the action's input and copied into the uninstall instruction it
     * records.
     */
    public static final String ARG_PROFILE = "profile";
    public static final String ARG_TIMEOUT = "timeout";

    /* @formatter:off */
    /**
     * This set of profiles will be exempt from the mass shutdown of all installed OSGi profiles.
     * To stop them, explicitly specify the profile name for the fix action:
     * 
     * <pre>
     * {@code <add action="osgiShutdown"><arg name="profile" value="SPM"/></add>}
     * </pre>
     * 
     */
    /* @formatter:on */
    public static final Set<String> SHUTDOWN_EXEMPT_PROFILES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("SPM", "CCE")));

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> params) throws Exception
    {
        String profileParam = params.get(OSGiShutdown.ARG_PROFILE);
        String timeoutParam = params.get(OSGiShutdown.ARG_TIMEOUT);

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        
        // The instruction is recorded before the profile check below, so it is added even when
        // this run finds nothing to stop.
        if (context.isInstall())
        {
            /*
             * Create the undo action only if we're on the install mode.
             */
            IInstruction instruction = FixFrameworkUtil.createInstruction(getName());
            // Only non-empty arguments are copied, so the undo run falls back to the same
            // defaults.
            if (!isEmpty(profileParam))
                instruction.addArg(ARG_PROFILE, profileParam);
            if (!isEmpty(timeoutParam))
                instruction.addArg(ARG_TIMEOUT, timeoutParam);
            response.addUnInstallInstruction(instruction);
        }

        // Skip action if there are no OSGi profiles available
        if (!OSGiProduct.hasInstalledProfiles(context))
        {
            context.getLogger().warn("Skipping shutdown as there are no OSGi profiles available.");
            response.setStatus(Status.OK_STATUS);

            return response;
        }

        // Default timeout, overridden by a numeric timeout argument
        int timeout = 90;

        // An empty timeout string passes this null check, but parseInt throws on it, so the
        // default 90 is kept as for any other non-numeric value.
        if (timeoutParam != null)
            try
            {
                timeout = Integer.parseInt(timeoutParam);
                context.getLogger().info("Using given timeout:" + timeoutParam);
            }
            catch (NumberFormatException nfex)
            {
                context.getLogger().warn("Ignoring timeout parameter, not numeric: " + timeoutParam + " use default " + timeout);
            }

        // Get a list with all the installed profiles
        Collection<String> installedProfileNames = OSGiProduct.getInstalledProfileNamesAsCollection(context);

        List<String> profilesToShutdown = new ArrayList<String>();

        // isEmpty treats null and "" alike, so an empty profile argument also triggers the mass
        // shutdown that honours SHUTDOWN_EXEMPT_PROFILES.
        if (isEmpty(profileParam))
        {
            for (String cInstalledProfileName : installedProfileNames)
            {
                if (SHUTDOWN_EXEMPT_PROFILES.contains(cInstalledProfileName))
                {
                    context.getLogger().info("The following profile is excempt from mass shutdown. Skipping: " + cInstalledProfileName);
                }
                else
                {
                    profilesToShutdown.add(cInstalledProfileName);
                }
            }
        }
        else
        {
            // Extract the profile names from the action's profile argument
            Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profileParam, null));

            // Putting together the list of profiles to shutdown
            profilesToShutdown.addAll(OSGiUtils.compileProfilesFromCollection(strippedProfilesDirNameList, installedProfileNames));
        }

        // log the profiles selected for shutdown
        if (!profilesToShutdown.isEmpty())
        {
            context.getLogger().info("The following profiles are added for shutdown: " + OSGiUtils.join(profilesToShutdown, ","));
        }
        else
        {
            context.getLogger().info("No profiles were added for shutdown for 'profile' argument value:" + profileParam);
        }

        // Profiles are handled one after another. The first non-OK script result returns
        // CANCEL_STATUS immediately, so profiles later in the list are not stopped.
        for (String cProfileToShutdown : profilesToShutdown)
        {
            IFixActionResponse scriptResult = shutdown(context, cProfileToShutdown, timeout);
            if (!scriptResult.getStatus().isOK())
            {
                OSGiUtils.printWarning(OSGiShutdown.class, "Could not stop service for '" + cProfileToShutdown + "' profile.", context);
                response.setStatus(Status.CANCEL_STATUS);
                return response;
            }
        }

        // This is also reached when no profile was selected, which still counts as success.
        OSGiUtils.printInfo(OSGiShutdown.class, "All profiles successfully stopped.", context);

        response.setStatus(Status.OK_STATUS);
        return response;
    }

    /**
     * Runs the shutdown script of the given profile via StartScript.
     *
     * @param context action context
     * @param name profile name
     * @param timeout script timeout
     * @return execution response
     */
    public static IFixActionResponse shutdown(IFixActionContext context, String name, long timeout)
    {
        // The script path is relative: for name X it is profiles/X/bin/shutdown.bat on Windows and
        // profiles/X/bin/shutdown.sh elsewhere. StartScript receives it together with the Windows
        // flag and the timeout, both as strings.
        StartScript scriptStarter = new StartScript();

        boolean isWindows = SharedUtils.isWindows();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("script", "profiles/" + name + "/bin/" + (isWindows ? "shutdown.bat" : "shutdown.sh"));
        params.put("windows", Boolean.toString(isWindows));
        params.put("timeout", Long.toString(timeout));

        return scriptStarter.execute(context, params);
    }

    /**
     * Whitespace-only strings count as non-empty here, unlike the blank checks in OSGiPublish.
     */
    private static boolean isEmpty(String str)
    {
        return str == null || str.isEmpty();
    }

    @Override
    public String getName()
    {
        return "osgiShutdown";
    }

    @Override
    public boolean isSingleton()
    {
        return false;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        return null;
    }
}
