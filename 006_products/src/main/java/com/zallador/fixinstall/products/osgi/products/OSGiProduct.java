package com.zallador.fixinstall.products.osgi.products;

import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.products.SimpleProduct;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class OSGiProduct extends SimpleProduct
{

    public static final String PRODUCT_ID = "OSGI";

    @Override
    public String getId()
    {
        return PRODUCT_ID;
    }

@Override
public String getShutdownAction()
{
	return "osgiShutdown";
}

/**
     * This method is used for determining if there are installed OSGi profiles.
     * @param context Shared Context
     * @return true if there is a profile of OSGi installed, false otherwise
     */
    public static boolean hasInstalledProfiles(final ISharedContext context) {

        final File baseDir = context.getTargetInstallation().getBaseDirectory();
    	final File profiles = new File(baseDir, "profiles");
        boolean containsOSGiProfiles = false;
        if (profiles.exists() && profiles.isDirectory())
        {
                // A profile counts only if it is a directory holding configuration/config.ini;
                // plain files in profiles are skipped.
                FilenameFilter filter = new FilenameFilter() {
                    @Override
					public boolean accept(File current, String name) {
                        File child = new File(current, name);
        				if (!child.isDirectory())
        				{
        					return false;
        				}
                        return new File(child, "/configuration/config.ini").exists();
                    }

                };
                // File.list returns null on an I/O error, so the length check below would throw in
                // that case.
                String[] osgiProfiles = profiles.list(filter);
                return (osgiProfiles.length > 0);
        }
        return containsOSGiProfiles;
    }
    
    
    
    
    /**
     * Method that return all the uninstallable OSGI profiles of the target installation.
     * 
     * @param context - shared context
     * @return - List<File> - the list that contains all the uninstallable profiles of the target installation.
     */
    public static List<File> getInstalledProfiles(final ISharedContext context)
    {
    	final List<File> uninstallableProfiles = new ArrayList<File>();
    	final File baseDir = context.getTargetInstallation().getBaseDirectory();
    	final File profiles = new File(baseDir, "profiles");
    	// The null test cannot fail here because a constructor never returns null.
    	if (profiles != null && profiles.exists() && profiles.isDirectory())
    	{
    		final File[] profileDirectories = profiles.listFiles();
    		if (profileDirectories != null)
    		{
    			final int profileDirectoriesCount = profileDirectories.length;
    			for (int i = 0; i < profileDirectoriesCount; i++)
    			{
    				final File profile = profileDirectories[i];
    				// Every entry is tested, files included; a plain file has no listing and is
    				// rejected by the check.
    				final boolean isUninstallable = assertProfileIsUninstallable(profile); 
    				if (isUninstallable)
    				{
    					uninstallableProfiles.add(profile);
    					context.getLogger().debug(context.getTargetInstallDir() + "> Profile is uninstallable: " + profile.getName());
    				}
    			}
    		}
    	}
    	context.getLogger().debug(context.getTargetInstallDir() + "> Number of profiles: " + uninstallableProfiles.size());
    	return uninstallableProfiles;
    }
    
    /**
     * Method that return all the uninstallable OSGI profile names of the target installation.
     * 
     * @param context - shared context
     * @return - Collection<String> - the names of all the uninstallable profiles of the target installation.
     */
    public static Collection<String> getInstalledProfileNamesAsCollection(final ISharedContext context)
    {
    	final List<File> installedProfilesAsList = getInstalledProfiles(context);
    	final Collection<String> uninstallableProfiles = new ArrayList<String>();
    	for (File profile : installedProfilesAsList)
    	{
    		uninstallableProfiles.add(profile.getName());
    	}
    	return uninstallableProfiles;
    }
    
    /**
     * Method that checks if a profile can be uninstalled (has the right files).
     * 
     * @param profile - the current profile to be checked if it's uninstallable.
     * @return - true if there are the necessary files and directories to uninstall
     * the profile, false otherwise. 
     */
    public static boolean assertProfileIsUninstallable(File profile)
    {
    	boolean hasShutdownScript = false;
    	boolean hasConfigFile = false;
    	final File[] directoriesForProfile = profile.listFiles();
    	if (directoriesForProfile != null)
    	{
    		final int directoriesForProfileCount = directoriesForProfile.length;
    		for (int i = 0; i < directoriesForProfileCount; i++)
    		{
    			final File insideProfile = directoriesForProfile[i];
    			if (insideProfile != null && insideProfile.isDirectory())
    			{
    				final String currentDirectory = insideProfile.getName();
    				if (currentDirectory.equals("bin"))
    				{
    					// Windows is detected by os.name containing "windows" in lowercase; every
    					// other system is expected to have shutdown.sh.
    					final String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    					final boolean isWindows = os.contains("windows");
    					if (isWindows)
    					{
    						hasShutdownScript = findFileInDir("shutdown.bat", insideProfile);

    					} else
    					{
    						hasShutdownScript = findFileInDir("shutdown.sh", insideProfile);
    					}
    					// A bin directory without the script rejects the profile at once, without
    					// inspecting the rest.
    					if (hasShutdownScript == false)
    					{
    						return false;
    					}
    				} else if (currentDirectory.equals("configuration"))
    				{
    					hasConfigFile = findFileInDir("config.ini", insideProfile);
    					if (!hasConfigFile)
    					{
    						return false;
    					}
    				}
    			}
    		}
    	}
    	// Both flags must be set, so a profile missing bin or configuration entirely is rejected
    	// here rather than in the loop.
    	return hasShutdownScript && hasConfigFile;
    }
    
    /**
     * Looks only at direct children and matches the exact, case-sensitive name; a directory with
     * that name does not count.
     */
    private static boolean findFileInDir(final String fileName, final File insideProfileDir)
    {
    	final File[] insideProfileDirContents = insideProfileDir.listFiles();
    	if (insideProfileDirContents != null)
    	{
    		final int insideProfileDirContentsCount = insideProfileDirContents.length;
    		for (int m = 0; m < insideProfileDirContentsCount; m++)
    		{
    			final File configFile = insideProfileDirContents[m];
    			if (configFile != null && configFile.isFile() && configFile.getName().equals(fileName))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
}
