package com.zallador.fixinstall.shared.actions.osgi.util;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.actions.InstallCase;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiActionException;
import com.zallador.fixinstall.shared.actions.osgi.actions.OSGiShutdown;
import org.osgi.framework.Version;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.types.selectors.SelectorUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.ExpressionParseException;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IEvaluationContext;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.metadata.expression.IExpressionParser;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Utility class for SUM OSGi actions.
 */
public class OSGiUtils {

    /**
     * The property in a profile's config.ini which holds the installation
     * root.
     */
    public static final String INSTALL_ROOT_KEY = "com.zallador.install.root";

    public static final String JAVA_CMD = "java";

    public static final String FILE_PREFIX = "file:";

    public static final String LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_";

    public static final String PLATFORM_SUBDIR = "/common/runtime";

    public static final String COMMON_AGENT_PLUGINS_REL_SUBDIR = "/common/runtime/agent";

    public static final String PLATFORM_NEW_REPOSITORY = "/common/runtime/bundles/platform/eclipse/";

    public static final String PLATFORM_TEMPLATES_SUBDIR = "/common/runtime/templates";

    public static final String CONFIGURATION_FOLDER = "/configuration";

    public static final String PLATFORM_CONFIGURATION_SUBDIR = "/common/runtime/configuration";

    public static final String PROFILES_SUBDIR = "profiles";

    public static final String AGENT_P2_PROFILE_NAME = "com.zallador.osgi.platform.agent";

    private static final String INSTALL_LOGS = "/install/logs/";

    private static final String FILE_IS_CREATED = "\nFile is created ";

    private static final String CANNOT_BACKUP_FILE = "Cannot backup file ";

    public static final String CONFIG_DIR_NAME = "configuration";

    public static final String CONFIG_INI_FILE = "config.ini";

    private static final String PROPERTY_SHARED_CONFIG_AREA = "osgi.sharedConfiguration.area";
    
    private static final String PROPERTY_ECLIPSE_P2_PROFILE = "eclipse.p2.profile";

    /**
     * Regex pattern used to parse OSGi product version in the form
     * 'major.minor.micro[.patch[.qualifier]]'.
     */
    private static final Pattern INSTALLER_VERSION_PATTERN = Pattern
	    .compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+)(?:\\.(\\d+))?)?");

    public static final String AGENT_PROFILE_NAME = "*agent*";
    public static final String INSTALLER_PROFILE_NAME = "install/profile";
    
    private static final String OSGI_ACTIONS_P2_DEBUG = "osgi.actions.p2.debug";
    
    private static final String P2_CORE_GENERATOR_PARSING = "org.eclipse.equinox.p2.core/generator/parsing";
    
    private static final String P2_CORE_PLANNER_OPERANDS = "org.eclipse.equinox.p2.core/planner/operands";

    // utility methods for converting paths formatting to something more Ant
    // friendly. Ant does not like the Java way of defining paths

    /**
     * Corrects whatever separator is used to the symbol that identifies it as
     * such in Ant file patterns.
     * 
     * @param strFilename
     *            the String that is currently formatted using whatever file
     *            separator the OS running springPatch uses
     * @return the formatted String
     */
    public static String fixFileSeparatorsUseSlash(String strFilename) {

	if (strFilename != null) {
	    // Both '\' and '/' are matched, so mixed input such as "a\b/c" becomes "a/b/c". A null
	    // input is returned unchanged, unlike fixFileSeparators, which does not accept null.
	    Pattern p = Pattern.compile("[\\\\/]");
	    Matcher m = p.matcher(strFilename);
	    strFilename = m.replaceAll(Matcher.quoteReplacement("/"));
	}
	return strFilename;
    }

    /**
     * Unzips the source into the dest directory. Will overwrite any files
     * already existing.
     * 
     * @param src
     *            the ZipFile to be unpacked
     * @param dest
     *            the directory to contain the uncompressed file
     */
    public static void performExpand(File src, File dest) {
	org.apache.tools.ant.taskdefs.Expand expand = new org.apache.tools.ant.taskdefs.Expand();
	org.apache.tools.ant.Project project = new org.apache.tools.ant.Project();
	expand.setProject(project);
	expand.setSrc(src);
	expand.setDest(dest);
	expand.setOverwrite(true);
	expand.execute();
    }

    /**
     * Unzips the source into the dest directory. Will overwrite any files
     * already existing.
     * 
     * @param src
     *            the ZipFile to be unpacked
     * @param dest
     *            the directory to contain the uncompressed file
     * @param includes
     *            Ant pattern to specify files matching which will be extracted
     *            from archive
     */
    public static void performExpand(File src, File dest, String includes) {
	Project project = new Project();
	PatternSet pattern = new PatternSet();
	pattern.setProject(project);
	pattern.setIncludes(includes);
	org.apache.tools.ant.taskdefs.Expand expand = new org.apache.tools.ant.taskdefs.Expand();
	expand.addPatternset(pattern);
	expand.setProject(project);
	expand.setSrc(src);
	expand.setDest(dest);
	expand.setOverwrite(true);
	expand.execute();
    }

    /**
     * Copies all the contents of src into the specified destination - another
     * directory
     * 
     * @param src
     *            the directory to be copied
     * @param dest
     *            the location where new directory to copy to is created.
     */
    public static void performCopy(File src, File dest) {
	Copy copy = new Copy();
	copy.setVerbose(true);
	copy.setProject(new org.apache.tools.ant.Project());
	copy.setFile(src);
	copy.setTodir(dest);
	copy.setOverwrite(true);
	copy.setPreserveLastModified(true);
	copy.execute();
    }

    /**
     * Copies all the contents of src into the specified destination file
     * renaming it
     * 
     * @param src
     *            the file to be copied
     * @param dest
     *            the location where new file to copy to is created.
     */
    public static void performCopyToFile(File src, File dest) {
	Copy copy = new Copy();
	copy.setVerbose(true);
	copy.setProject(new org.apache.tools.ant.Project());
	copy.setFile(src);
	copy.setTofile(dest);
	copy.setOverwrite(true);
	copy.setPreserveLastModified(true);
	copy.execute();
    }

    /**
     * Deletes a file
     * 
     * @param file
     *            the file to be deleted
     */
    public static void performDelete(File file) {
	Delete delete = new Delete();
	delete.setProject(new org.apache.tools.ant.Project());
	delete.setFile(file);
	delete.execute();
    }

    /**
     * Deletes a directory
     * 
     * @param file
     *            the directory to be deleted
     */
    public static void performDeleteDir(File file) {
	Delete delete = new Delete();
	delete.setProject(new org.apache.tools.ant.Project());
	delete.setDir(file);
	delete.execute();
    }

    /**
     * Matches a path against an ant pattern. Pattern may contain two special
     * characters: '*' means zero or more characters and '?' means one and
     * only one character.
     * 
     * @param pattern
     *            ant pattern
     * @param str
     *            path to match
     * @return true if path matches pattern
     * @see <a href=
     *      "http://ant.apache.org/faq.html#do-wildcards-follow-unix-or-dos-rules"
     *      >Do wildcards follow Unix or DOS rules?</a>
     */
    public static boolean matchPath(String pattern, String str) {
	return SelectorUtils.matchPath(pattern, str);
    }

    /**
     * Creates an ant-pattern set for including and excluding files/directories
     * which match patterns defined in includes and excludes.
     * 
     * @param includes
     * @param excludes
     *            may be null to use default excluded files
     * @return ant-pattern with includes and excludes
     * @see <a href=
     *      "http://ant.apache.org/faq.html#do-wildcards-follow-unix-or-dos-rules"
     *      >Do wildcards follow Unix or DOS rules?</a>
     * @see <a href="http://ant.apache.org/manual/dirtasks.html#defaultexcludes"
     *      >Ant default excluded files</a>
     */
    public static PatternSet createAntPattern(String includes, String excludes) {
	PatternSet pattern = new PatternSet();
	pattern.setProject(new Project());
	pattern.setIncludes(includes);
	if (null != excludes) {
	    pattern.setExcludes(excludes);
	}
	return pattern;
    }

    public static String getCommonLauncher(String commonInstallDir) {
	File pluginsDir = new File(getAgentPluginsDir(commonInstallDir));
	String strAgentLauncherJar = findEquinoxLauncherJar(pluginsDir);
	return strAgentLauncherJar;
    }
    
    public static List<String> getCommonLauncherWithBasicConfig(IFixActionContext context, List<String> javaArgs) {
      return getCommonLauncherWithBasicConfig(context, javaArgs, null);
    }

    /**
     * Returns a launcher command without application and application
     * parameters; the caller adds them, e.g. -installIU XXXX.
     * 
     * @param context
     * @param javaArgs
     *            The arguments for the JVM, may be null
     * @param osgiActionsP2Debug
     *            p2 debug locations (comma separated)
     * @return
     */
    public static List<String> getCommonLauncherWithBasicConfig(IFixActionContext context, List<String> javaArgs, String osgiActionsP2Debug) {
	
	File targetInstallDir;
	targetInstallDir = context.getTargetInstallDir();
	String strJavaCmd = getJavaCmd(targetInstallDir);
	String launcher = getCommonLauncher(targetInstallDir.getAbsolutePath());
	List<String> command = new ArrayList<String>();
	command.add(strJavaCmd);

	// let the framework shut down once the application ends
	command.add("-Dosgi.noShutdown=false");

	if (javaArgs != null) {
	    command.addAll(javaArgs);
	}

	// The JVM system properties for p2 debug must come before -jar; anything after the jar name
	// would reach the launcher as an argument instead.
	enableP2DebugIfNeeded(command, new File(targetInstallDir,"install/fix"), osgiActionsP2Debug);
	
	command.add("-jar");
	command.add(OSGiUtils.surroundWithQuotes(launcher));

	// -consoleLog displays the error messages on the console
	command.add("-consoleLog");

	return command;
    }
    
    /**
     * Adds debug option for running p2 provisioning operations if defined by the user
     * 
     * @param command The command to execute
     * @param parentFolder The parent folder in which the generated debug options file to be stored
     * @param osgiActionsP2Debug p2 debug locations (comma separated)
     */
    private static void enableP2DebugIfNeeded(List<String> command, File parentFolder, String osgiActionsP2Debug) {
      
      // A system property, when set, overrides the caller's value, even when the caller passes
      // null.
      String p2EnableDebugValue = System.getProperty(OSGI_ACTIONS_P2_DEBUG, osgiActionsP2Debug);
      
      String OPTIONS_FILE_NAME = "p2.debug.options";
      File optionsFile = new File(parentFolder, OPTIONS_FILE_NAME);
      // A blank value switches debugging off. The options file left from an earlier run is deleted
      // so it cannot be picked up again.
      if (p2EnableDebugValue == null || p2EnableDebugValue.trim().isEmpty()) {
        
        //we must delete the generated debug options file if not required any more
        if (optionsFile.exists()) {
          CommonFileUtil.delete(optionsFile);
        }
        
        return;
      }
      
      final String P2_ENABLE_DEBUG_VALUE_SEPARATOR = ",";
      final String P2_ENABLE_DEBUG_KEY = "org.eclipse.equinox.p2.core/debug";
      
      String optionsFilePath = surroundWithQuotes(optionsFile.getAbsolutePath());
      
      // The file is rewritten only when it is missing or the recorded value has changed. The raw
      // value is stored under OSGI_ACTIONS_P2_DEBUG so the next run can compare against it.
      if (!optionsFile.exists() || shouldRegenerateDebugOptions(optionsFile, p2EnableDebugValue)) {
        FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "p2 debug options specified by user: " + p2EnableDebugValue);
        String[] p2LocationsToEnableDebug = p2EnableDebugValue.split(P2_ENABLE_DEBUG_VALUE_SEPARATOR);
        
        // generate debug options file
        Properties options = new Properties();
        options.setProperty(P2_ENABLE_DEBUG_KEY, Boolean.TRUE.toString());
        options.setProperty(OSGI_ACTIONS_P2_DEBUG, p2EnableDebugValue);
        
        for (String p2Location : p2LocationsToEnableDebug) {
          // Each location is trimmed before it is stored, but this comparison uses the untrimmed
          // token. A token such as " org.eclipse.equinox.p2.core/debug" with a leading space
          // therefore gets through the check and is written again as true, which has the same
          // effect as the key already set.
          if (!P2_ENABLE_DEBUG_KEY.equals(p2Location)) {
            options.setProperty(p2Location.trim(), Boolean.TRUE.toString());
          }
        }
        
        FileOutputStream outputStream = null;
        
        try {
          outputStream = new FileOutputStream(optionsFile);
          options.store(outputStream, null);
          FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "p2 debug options file generated " + optionsFilePath);
        } catch (FileNotFoundException e) {
          FixFrameworkUtil.getLogger().err(OSGiUtils.class, "Unable to store generated p2 debug options file", e);
          // If the file cannot be written, -Dosgi.debug is not added, and the launched process
          // runs without debug options.
          return;
        } catch (IOException e) {
          FixFrameworkUtil.getLogger().err(OSGiUtils.class, "Unable to store generated p2 debug options file", e);
          return;
        } finally {
          if (outputStream != null) {
            try {
              outputStream.close();
            } catch (IOException e) {
              FixFrameworkUtil.getLogger().err(OSGiUtils.class, "Error while closing output stream to p2 debug options file", e);
            }
          }
        }
        
      }
      
      // The path is quoted on Windows so that a location containing spaces stays a single JVM
      // argument.
      command.add("-Dosgi.debug=" + optionsFilePath);
      FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "-Dosgi.debug system property added. Used file is " + optionsFilePath);
      
    }
    
    private static boolean shouldRegenerateDebugOptions(File existingFile, String currentValue) {
      
      Properties props = new Properties();
      FileInputStream inputStream = null;
      try {
        inputStream = new FileInputStream(existingFile);
        props.load(inputStream);        
        
        String oldValue = props.getProperty(OSGI_ACTIONS_P2_DEBUG);
        // Any change in the raw value, including a change in whitespace or order, causes the file
        // to be regenerated.
        if (oldValue == null || !currentValue.equals(oldValue)) {
          return true;
        }
      } catch (FileNotFoundException e) {
        FixFrameworkUtil.getLogger().err(OSGiUtils.class, "Unable to load generated p2 debug options file", e);
        return true;
      } catch (IOException e) {
        FixFrameworkUtil.getLogger().err(OSGiUtils.class, "Unable to load generated p2 debug options file", e);
        return true;
      } finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      
      return false;
    }
    
    
    public static String spaceCorrectAndSurroundWithQuotes(String line) {
	String outputLine;
	boolean isWindows = SharedUtils.isWindows();
	if (isWindows) {
	    // correct the spaces
	    outputLine = surroundWithQuotes(line);
	    try {
	    	// decode URL-encoded characters such as "%20"
	    	outputLine = URLDecoder.decode(outputLine, "UTF-8"); //$NON-NLS-1$
	    }
	    catch (UnsupportedEncodingException e) {
	    	// fall back to replacing encoded spaces only
	        FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "Error when using method decode(String, String):" + outputLine);
	        outputLine = outputLine.replaceAll("%20", " "); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	} else {
	    outputLine = line;
	}
	return outputLine;
    }

    public static String surroundWithQuotes(String line) {
	String outputLine;
	boolean isWindows = SharedUtils.isWindows();
	if (isWindows) {
	    // correct the spaces
	    outputLine = "\"" + line + "\"";
	} else {
	    outputLine = line;
	}
	return outputLine;
    }

    /**
     * Searches the given directory for equinox launcher jars and returns the
     * path of the latest one.
     * 
     * @param dir
     * @return
     */
    public static String findEquinoxLauncherJar(File dir) {

	File[] equinoxLauncherJars;

	equinoxLauncherJars = dir.listFiles(new FilenameFilter() {
	    public boolean accept(File file, String name) {
		String lcName = name.toLowerCase();
		if (lcName.startsWith(LAUNCHER_PREFIX) && lcName.endsWith(".jar")) {
		    return true;
		} else {
		    return false;
		}
	    }
	});
	if (equinoxLauncherJars != null && equinoxLauncherJars.length > 0) {
	    // find the latest version of eclipse launcher in a directory
	    String latestJar = getLatestVerJar(equinoxLauncherJars);
	    latestJar = fixFileSeparators(latestJar);
	    return latestJar;
	} else {
	    // The file names were lowercased before matching, so a launcher jar whose name has
	    // uppercase letters after the prefix is still found.
	    throw new RuntimeException("Could not find any '" + "org.eclipse.equionox.launcher" + "' jar at location: "
		    + dir.getAbsolutePath());
	}
    }

    /*
     * Find last version in array of files in alphabetical order
     */
    public static String getLatestVerJar(File[] arrJars) {
	// The sort is by path name, so "latest" means lexically last. For example, a launcher
	// versioned 1.10 sorts before one versioned 1.9. This call also reorders the caller's array in
	// place.
	Arrays.sort(arrJars);
	return arrJars[arrJars.length - 1].getAbsolutePath();
    }

    public static String getAgentPluginsDir(String commonInstallDir) {
	String strAgentEquinoxPluginsDir = getAgentDir(commonInstallDir) + File.separator + "plugins" + File.separator;
	strAgentEquinoxPluginsDir = fixFileSeparators(strAgentEquinoxPluginsDir);
	return strAgentEquinoxPluginsDir;
    }

    public static String getAgentDir(String commonInstallDir) {
	String strAgentEquinoxDir = commonInstallDir + COMMON_AGENT_PLUGINS_REL_SUBDIR;
	strAgentEquinoxDir = fixFileSeparators(strAgentEquinoxDir);
	return strAgentEquinoxDir;
    }

    public static String getInstallerProfileDir(String commonInstallDir) {
        String strInstallerProfileDir = commonInstallDir + File.separator + "install/profile";
        strInstallerProfileDir = fixFileSeparators(strInstallerProfileDir);
        return strInstallerProfileDir;
    }
    
    public static String getPlatformDir(String commonInstallDir) {
	String strPlatformDir = commonInstallDir + PLATFORM_SUBDIR;
	strPlatformDir = fixFileSeparators(strPlatformDir);
	return strPlatformDir;
    }

    public static String getTemplatesDir(String commonInstallDir) {
	String strPlatformTemplatesDir = commonInstallDir + PLATFORM_TEMPLATES_SUBDIR;
	strPlatformTemplatesDir = fixFileSeparators(strPlatformTemplatesDir);
	return strPlatformTemplatesDir;
    }

    public static String getConfigDir(String commonInstallDir) {
	String strPlatformTemplatesDir = commonInstallDir + PLATFORM_CONFIGURATION_SUBDIR;
	strPlatformTemplatesDir = fixFileSeparators(strPlatformTemplatesDir);
	return strPlatformTemplatesDir;
    }

    public static String getJavaCmd() {

	String strJavaCmd = System.getProperty("osgi.action.java.home");
	if (strJavaCmd == null || strJavaCmd.trim().length() <= 0) {
	    strJavaCmd = System.getProperty("java.home");
	}
	if (strJavaCmd != null && strJavaCmd.trim().length() > 0) {
	    strJavaCmd = strJavaCmd + File.separator + "bin" + File.separator + "java";
	} else {
	    strJavaCmd = JAVA_CMD;
	}
	FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "Java command to be used:" + strJavaCmd);

	return surroundWithQuotes(strJavaCmd);
    }

    /**
     * Returns a String with the absolute path of Java executable from given
     * index of Software AG installation if it exists and can be executed.
     * Otherwise it looks for one in the jvm* directories under the Java
     * directory. If it fails, exception is thrown.
     * 
     * @param targetInstallDir
     *            Software AG installation index directory
     * @return the absolute path of executable Java command
     */
    public static String getJavaCmd(File targetInstallDir) {

	if (null == targetInstallDir) {
	    throw new NullPointerException("targetInstallDir is null");
	}

	final File jvmDir = new File(targetInstallDir, "jvm");

	if (!jvmDir.isDirectory()) {
	    throw new IllegalStateException(jvmDir.getAbsolutePath() + " is not a directory or does not exist.");
	}

	String javaCmdFileName = null;

	if (DistManUtils.isAnyWindows()) {
	    javaCmdFileName = "java.exe";
	} else {
	    javaCmdFileName = "java";
	}

	File jvmJvmDir = new File(jvmDir, "jvm");
	File javaBinDir = new File(jvmJvmDir, "bin");
	File javaExecFile = new File(javaBinDir, javaCmdFileName);

	// The fixed jvm/jvm/bin location is tried first. Only when it has no executable does the
	// method scan for other "jvm*" entries, stopping at the first one whose bin holds an
	// executable java.
	if (!javaExecFile.canExecute()) {

	    // list() returns null on an I/O error. The isDirectory check above makes that unlikely,
	    // but null is not handled here.
	    final String[] jvmDirFiles = jvmDir.list();
	    if (jvmDirFiles.length == 0) {
		throw new IllegalStateException(jvmDir.getAbsolutePath() + " is empty.");
	    }
	    for (String jvmDirFileName : jvmDirFiles) {
		if (jvmDirFileName.startsWith("jvm")) {
		    File jvmDirFile = new File(jvmDir, jvmDirFileName);
		    javaBinDir = new File(jvmDirFile, "bin");
		    javaExecFile = new File(javaBinDir, javaCmdFileName);
		    if (javaExecFile.canExecute()) {
			break;
		    }
		}
	    }
	}

	// If no candidate is executable, javaExecFile still points at the last candidate tried, so
	// this check fails and the exception is raised.
	if (!javaExecFile.canExecute()) {
	    throw new IllegalStateException("No Java runtime is found under " + jvmDir.getAbsolutePath());
	}

	String javaExecAbsolutePath = javaExecFile.getAbsolutePath();
	FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "Java command to be used:" + javaExecAbsolutePath);
	return surroundWithQuotes(javaExecAbsolutePath);
    }

    /**
     * Corrects whatever separator is used to the one that is used on the
     * system that performs the patch.
     * 
     * @param strFilename
     *            the String that is currently formatted using whatever file
     *            separator the OS running springPatch uses
     * @return the formatted String
     */
    public static String fixFileSeparators(String strFilename) {
	Pattern p = Pattern.compile("[\\\\/]");
	Matcher m = p.matcher(strFilename);
	strFilename = m.replaceAll(Matcher.quoteReplacement(File.separator));
	return strFilename;
    }

    public static String fixFileSeparatorsToForwardSlashes(String strFilename) {
	Pattern p = Pattern.compile("[\\\\/]");
	Matcher m = p.matcher(strFilename);
	strFilename = m.replaceAll(Matcher.quoteReplacement("/"));
	return strFilename;
    }

    /**
     * Execute the command given as parameter using a ProcessBuilder.
     * 
     * @param commands
     *            any system command. Can not be null
     * @param context
     *            the OSGi action's fix action context.
     * @param dir
     *            filepath to use as working directory. Can be null, will revert
     *            to default.
     * @param envParam
     *            the environment parameters to pass to the process. Can be
     *            <code>null</code>, will reverto to default.
     * @return the result of the OS command, should be 0
     */
    public static int executeCommand(List<String> commands, IFixActionContext context, File dir,
	    Map<String, String> envParam) {
      return executeCommand(commands, context, dir, envParam, null);
    }
    
    
    /**
     * Same method as {@link #executeCommand(List, IFixActionContext, File, Map)}) 
     * but with additional parameter for p2 debug options which are passed to the method invoked with different context.
     * 
     *  
     * @param commands
     * @param context
     * @param dir
     * @param envParam
     * @param osgiActionsP2Debug p2 debug locations (comma separated)
     * @return
     */
    public static int executeCommand(List<String> commands, IFixActionContext context, File dir,
        Map<String, String> envParam, String osgiActionsP2Debug) {
      ProcessOutputConsumer consumer = null;

      // This resolves the debug value the same way enableP2DebugIfNeeded does, so output is sent
      // to the debug log exactly when the launcher was given debug options.
      String p2EnableDebugValue = System.getProperty(OSGI_ACTIONS_P2_DEBUG, osgiActionsP2Debug);
      boolean p2DebugEnabled = false;
      if (p2EnableDebugValue != null && !p2EnableDebugValue.trim().isEmpty()) {
        p2DebugEnabled = true;
      }

      int result = -1;

      try {
          ProcessBuilder processBuilder = new ProcessBuilder(commands);
          if (dir != null) {
              processBuilder.directory(dir);
          }

          if (envParam != null) {
              processBuilder.environment().putAll(envParam);
          }

          Process process = processBuilder.start();

          consumer = new ProcessOutputConsumer(process, true, context.getLogger());

          // wait for the command to finish
          consumer.waitFor();

          // extract the result
          result = consumer.getExitCode();

          // A failed exit dumps the whole child environment, one entry per line, to the error log.
          if (result != 0) {
              StringBuilder command = new StringBuilder();
              for (String commandEntry : commands) {
                command.append(commandEntry).append(" ");
              }
              printError(OSGiUtils.class, "The result from execution of '" + command.toString()
                + "' is different than zero - " + result, context);
              printError(OSGiUtils.class, "The environment for execution of '" + command.toString()
                  + "' is:", context);

              for (Map.Entry<String, String> envEntry : processBuilder.environment().entrySet()) {
                printError(OSGiUtils.class, envEntry.getKey() + "='" + envEntry.getValue() + "'", context);
              }
          }

      } catch (IOException ioe) {
          String message = "The execution of " + commands + " failed because of an exception: " + ioe.getMessage();
          printError(OSGiUtils.class, message, context);
      } finally {
          if (consumer != null) {
              String errorData = consumer.getErrorData();
              if (errorData.length() > 0) {
                // Standard error from the reconciler application is dropped entirely, whether or
                // not debugging is on.
                if (!commands.contains("org.eclipse.equinox.p2.reconciler.application")) {
                  if (p2DebugEnabled) {
                    appendToP2DebugLog(commands, context, errorData);
                  } else {
                    printError(OSGiUtils.class, errorData, context);
                  }
                }
              }
              String outputData = consumer.getOutputData();
              if (outputData.length() > 0) {
                // With debug enabled, normal output goes only to p2Debug.log, if SUM.HOME points
                // to an existing directory, and not to the fix log. If SUM.HOME is unset, the
                // output is lost.
                if (p2DebugEnabled) {
                  appendToP2DebugLog(commands, context, outputData);
                } else {
                printInfo(OSGiUtils.class, consumer.getOutputData(), context);
                }
              }
          }
      }

      return result;
    }

    /**
     * Execute the command given as parameter using Runtime.
     * 
     * @param command
     *            any system command. Can not be null
     * @param context
     *            the OSGi action's fix action context.
     * @param dir
     *            filepath to use as working directory. Can be null, will revert
     *            to default.
     * 
     * @return the result of the OS command, should be 0
     */
    public static int executeCommand(StringBuilder command, IFixActionContext context, File dir) {
	Process p = null;
	Runtime runtime = Runtime.getRuntime();
	ProcessOutputConsumer consumer = null;

	int result = -1;

	try {
	    if (null == dir) {
		// Runtime.exec(String) splits the command on whitespace only, so a quoted path containing
		// spaces is not kept together as one argument.
		p = runtime.exec(command.toString());
	    } else {
		p = runtime.exec(command.toString(), null, dir);
	    }
	    consumer = new ProcessOutputConsumer(p, true, context.getLogger());

	    // wait for the command to finish
	    consumer.waitFor();

	    // extract the result from p
	    result = consumer.getExitCode();

	    if (result != 0) {
		printError(OSGiUtils.class, "The result from execution of '" + command.toString()
			+ "' is different than zero - " + result, context);
		printError(OSGiUtils.class, "The output from execution of '" + command.toString()
			+ "' is " + consumer.getOutputData(), context);
		printError(OSGiUtils.class, "The error from execution of '" + command.toString() + "' is "
			+ consumer.getErrorData(), context);
	    }

	} catch (IOException ioe) {
	    printError(OSGiUtils.class,
		    "Execution of '" + command.toString() + "' failed with exception " + ioe.getMessage(), context);

	} finally {
	    if (p != null && consumer != null) {

		String errorData = consumer.getErrorData();
		if (null != errorData && !errorData.equals("")) {
		  // Here the check looks for the reconciler name anywhere in the command string, whereas
		  // the list-based overload checks for an exact element.
		  if (command.indexOf("org.eclipse.equinox.p2.reconciler.application") == -1) {
                printError(OSGiUtils.class, consumer.getErrorData(), context);
		  }
		}

		String outputData = consumer.getOutputData();
		if (null != outputData && !outputData.equals("")) {
		    printInfo(OSGiUtils.class, consumer.getOutputData(), context);
		}
	    }
	}

	return result;
    }

    /**
     * Appends the given p2 output data to the p2 debug log
     * 
     * @param commands
     *            The command being executed
     * @param context
     *            The fix action context
     * @param outputData
     *            The output data to log
     */
    private static void appendToP2DebugLog(List<String> commands, IFixActionContext context, String outputData) {

      String sumHomeProp = System.getProperty("SUM.HOME");
      if (sumHomeProp != null) {
        File sumHome = new File(sumHomeProp);
        if (sumHome.exists()) {

          File sumP2DebugLog = new File(sumHome, "logs/debug/p2Debug.log");
          Writer out = null;
          try {
            out = new BufferedWriter(new FileWriter(sumP2DebugLog, true));
            out.append(outputData);
          } catch (IOException e) {
            // Failing to write to p2 debug log should not cause the fix to
            // fail. Log an error instead.
            String message =
                "The execution of " + commands + " failed because of an exception: " + e.getMessage();
            printError(OSGiUtils.class, message, context);
          } finally {
            if (out != null) {
              try {
                out.close();
              } catch (IOException e) {
                // Failing to write to p2 debug log should not cause the fix to
                // fail. Log an error instead.
                String message =
                    "The execution of " + commands + " failed because of an exception: " + e.getMessage();
                printError(OSGiUtils.class, message, context);
              }
            }
          }
        }
      }
    }

    /**
     * Utility method to support logging a bit better in case of error
     * 
     * @param data
     *            the data to append to the log file
     * @param context
     *            the fix actions context
     * @param error
     *            <code>true</code> if log is to be written in the .err file,
     *            <code>false</code> if to .out
     */
    public static void logEvent(String data, IFixActionContext context, boolean error) {
	String logPathStr = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + INSTALL_LOGS
		+ context.getFixId() + "_" + context.getFixVersion() + "_" + context.getPhaseId();
	if (error) {
	    logPathStr += ".err";
	} else {
	    logPathStr += ".out";
	}
	logPathStr = fixFileSeparators(logPathStr);
	File f = null;
	Writer out = null;
	try {
	    f = new File(logPathStr);
	    context.getLogger().info(OSGiUtils.class, FILE_IS_CREATED + f.getAbsolutePath());
	    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF8"));
	    out.append(data);
	} catch (IOException ioe) {
	    context.getLogger().warn(
		    OSGiUtils.class,
		    "There is a problem logging process events for product ["
			    + context.getTargetProduct().getId() + "]", ioe);

	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException ioe) {
		    context.getLogger().warn(OSGiUtils.class, ioe.getMessage(), ioe);
		}
	    }
	}
    }

    public static void printError(Class<?> classArg, String message, IFixActionContext context) {
	context.getLogger().error(classArg, context.getTargetProduct().getId() + "> " + message);
    }

    public static void printWarning(Class<?> classArg, String message, IFixActionContext context) {
	context.getLogger().warn(classArg, context.getTargetProduct().getId() + "> " + message);
    }

    public static void printInfo(Class<?> classArg, String message, IFixActionContext context) {
	context.getLogger().info(classArg, context.getTargetProduct().getId() + "> " + message);
    }

    public static void printDebug(Class<?> classArg, String message, IFixActionContext context) {
	context.getLogger().debug(classArg, context.getTargetProduct().getId() + "> " + message);
    }

    /**
     * Adds the given files to the zip archive, keeping the entries the archive
     * already contains.
     * 
     * @param zipFile
     * @param basePath
     * @param filenames
     * @param logger
     */
    public static void addFilesToExistingZip(File zipFile, String basePath, List<String> filenames, IFixLogger logger) {
	final int size = 1024;
	byte[] buf = new byte[size];
	InputStream in = null;
	FileOutputStream fout = null;
	ZipOutputStream out = null;
	try {
	    boolean ifArchiveExists = zipFile.exists();
	    // If archive exists, we have to move it out of the destination
	    // before
	    // creating /unzipping
	    if (ifArchiveExists && zipFile.length() != 0) {
		File dest = new File(basePath, zipFile.getName());
		expandBackupArchive(zipFile, dest);
		CommonFileUtil.delete(zipFile);
		fout = new FileOutputStream(zipFile);
		out = new ZipOutputStream(fout);
		addDirectory(out, dest, dest.getAbsolutePath(), logger);
		performDeleteDir(dest);
	    }
	    if (out == null) {
		fout = new FileOutputStream(zipFile);
		out = new ZipOutputStream(fout);
	    }

	    for (String filename : filenames) {

		in = new FileInputStream(basePath + File.separatorChar + filename);
		out.putNextEntry(new ZipEntry(filename));

		int len;

		while ((len = in.read(buf)) > 0) {
		    out.write(buf, 0, len);
		}
		out.closeEntry();
		in.close();
	    }
	    out.close();
	} catch (IOException ie) {
	    logger.error(OSGiUtils.class, CANNOT_BACKUP_FILE, ie);
	    // The RuntimeException is thrown out of this try and reaches the caller. The inner catch
	    // handles only a failure of getCanonicalPath while the message is being built.
	    try {
		throw new RuntimeException(CANNOT_BACKUP_FILE + " with base path ["
			+ basePath + "] and zip file ["
			+ (zipFile != null ? zipFile.getCanonicalPath() : zipFile) + "]", ie);
	    } catch (IOException ioe) {
		logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
	    }
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException ioe) {
		    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
		}
	    }
	    if (fout != null) {
		try {
		    fout.close();
		} catch (IOException ioe) {
		    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
		}
	    }
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException ioe) {
		    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
		}
	    }

	}
    }

    /**
     * Unpacks provided jar/zip file into given directory
     * 
     * @param zipFile
     *            File object pointing to jar/zip file
     * @param src
     *            File object pointing to directory where file will be expanded
     */
    public static void expandBackupArchive(File zipFile, File src) {
	performExpand(zipFile, src);
    }

    /**
     * Adds files recursively into the archive
     * 
     * @param zout
     *            zipoutputstream
     * @param fileSource
     *            file to be added
     * @param basePath
     *            path to the root directory added to the zip
     */
    public static void addDirectory(ZipOutputStream zout, File fileSource, String basePath, IFixLogger logger) {
	final int bufferSize = 1024;
	File[] files = fileSource.listFiles();
	logger.debug(OSGiUtils.class, "Adding directory " + fileSource.getName());
	for (File file : files) {
	    // if directory call recursively
	    if (file.isDirectory()) {
		addDirectory(zout, file, basePath, logger);
		continue;
	    } else {
		FileInputStream fin = null;
		try {
		    logger.debug(OSGiUtils.class, "Adding file " + file.getName());
		    byte[] buffer = new byte[bufferSize];
		    fin = new FileInputStream(file);
		    // Relative path of file to add
		    String filePathToZip = file.getAbsolutePath();
		    // Entry names are the file paths with basePath stripped. With basePath "/t/a.zip" and
		    // file "/t/a.zip/x/y.txt", the entry is "x/y.txt".
		    filePathToZip = filePathToZip.replace(basePath + File.separator, "");
		    zout.putNextEntry(new ZipEntry(filePathToZip));
		    int length;
		    while ((length = fin.read(buffer)) > 0) {
			zout.write(buffer, 0, length);
		    }
		    zout.closeEntry();
		    fin.close();
		} catch (IOException ioe) {
		    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
		} finally {
		    if (fin != null) {
			try {
			    fin.close();
			} catch (IOException ioe) {
			    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
			}
		    }
		    if (zout != null) {
			try {
			    zout.closeEntry();
			} catch (IOException ioe) {
			    logger.error(OSGiUtils.class, ioe.getMessage(), ioe);
			}
		    }

		}
	    }
	}
    }

    /**
     * Get the list of all profiles for all instances for this platform
     * 
     * @param commonInstallDir
     *            the base install dir for the Platform component
     * @return the list of profile ids
     */
    public static List<String> getInstanceProfiles(String commonInstallDir) {

	File profilesDir = new File(getProfilesDir(commonInstallDir));
	List<String> profiles = new ArrayList<String>();

	if (profilesDir.exists()) {
	    File[] instanceProfiles = profilesDir.listFiles();

	    // listFiles returns null when the directory cannot be read; only existence is checked
	    // before the loop.
	    for (File instanceProfile : instanceProfiles) {
		if (instanceProfile.isDirectory()) {
		    profiles.add(instanceProfile.getName());
		}
	    }
	}
	return profiles;
    }

    public static String getProfilesDir(String commonInstallDir) {

	String strProfilesDir = commonInstallDir + File.separator + PROFILES_SUBDIR;
	strProfilesDir = fixFileSeparators(strProfilesDir);
	return strProfilesDir;
    }

    /**
     * returns the installation case
     * 
     * @param patchEverything
     *            the value of the PatchEverything property
     * @param isReinstall
     *            whether this is a fix re-installation
     * @return a case defining a sum phase
     */
    public static InstallCase computeInstallationCase(boolean patchEverything, boolean isReinstall) {
	InstallCase installCase;
	if (patchEverything && isReinstall) {
	    installCase = InstallCase.PATCH_ALL_REINSTALL;
	} else if (patchEverything && !isReinstall) {
	    installCase = InstallCase.PATCH_ALL_FIRST_INSTALL;
	} else if (!patchEverything && isReinstall) {
	    installCase = InstallCase.PATCH_LIST_REINSTALL;
	} else {
	    installCase = InstallCase.PATCH_LIST_FIRST_INSTALL;
	}
	return installCase;
    }

    /**
     * Extracts the collection of profiles to be installed to following the
     * current installation case
     * 
     * @param patchedProfiles
     *            list of profiles already patched by this fix
     * @param installedProfiles
     *            list of all SUM profile resources defined within the product
     * @param targetedProfiles
     *            list of profiles specified by the fix
     * @param installCase
     *            one of the installation strategies defined in
     *            {@link InstallCase}
     * @param profileRepo
     *            name of the location of the defined profiles
     * @return collection of identifications strings for the profiles which are
     *         targeted by this installation
     */
    public static Collection<String> computeProfiles(Collection<String> patchedProfiles,
	    Collection<String> installedProfiles, Collection<String> targetedProfiles, InstallCase installCase,
	    String profileRepo) {
	Collection<String> profilesNotPatched = null;

	FixFrameworkUtil.getLogger().debug(OSGiUtils.class, "installCase: " + installCase);

	switch (installCase) {
	case PATCH_ALL_FIRST_INSTALL:
	    profilesNotPatched = installedProfiles;
	    break;

	case PATCH_LIST_FIRST_INSTALL:

	    StringTokenizer profiles = new StringTokenizer(profileRepo, "|");
	    profilesNotPatched = new ArrayList<String>();
	    while (profiles.hasMoreTokens()) {
		String nextProfile = profiles.nextToken();

		// A repo entry such as "profiles/default/" becomes "default": the profiles prefix and the
		// slashes turn into spaces and are trimmed away. Note that replace() removes the word
		// "profiles" anywhere in the entry, not only at the start.
		nextProfile = nextProfile.replace(PROFILES_SUBDIR, " ").replace('/', ' ').trim();

		FixFrameworkUtil.getLogger().debug(OSGiUtils.class,
			"Case : " + installCase + "nextProfile : " + nextProfile);

		profilesNotPatched.add(fixFileSeparators(nextProfile));

	    }

	    // Each remaining entry is used as a full-match regular expression against the installed
	    // profile names. A "*" entry selects all installed profiles.
	    profilesNotPatched = compileProfilesFromCollection(profilesNotPatched, installedProfiles);

	    break;

	case PATCH_LIST_REINSTALL:
	    StringTokenizer profilesInRepo = new StringTokenizer(profileRepo, "|");

	    List<String> profilesInRepoList = new ArrayList<String>();

	    while (profilesInRepo.hasMoreTokens()) {
		String nextProfile = profilesInRepo.nextToken();

		nextProfile = nextProfile.replace(PROFILES_SUBDIR, " ").replace('/', ' ').trim();
		FixFrameworkUtil.getLogger().debug(OSGiUtils.class,
			"Case : " + installCase + "nextProfile : " + nextProfile);
		profilesInRepoList.add(fixFileSeparators(nextProfile));
	    }

	    // The reinstall case overwrites the caller's targetedProfiles with the profiles matched
	    // from the repo string, then keeps installed profiles that are targeted and not yet
	    // patched.
	    targetedProfiles = compileProfilesFromCollection(profilesInRepoList, installedProfiles);
	    profilesNotPatched = new ArrayList<String>(installedProfiles);

	    profilesNotPatched.retainAll(targetedProfiles);

	    if (null != patchedProfiles) {
		profilesNotPatched.removeAll(patchedProfiles);
	    }

	    break;

	case PATCH_ALL_REINSTALL:
	    profilesNotPatched = new ArrayList<String>(installedProfiles);
	    if (null != patchedProfiles) {
		profilesNotPatched.removeAll(patchedProfiles);
	    }
	    break;

	case UNDEFINED:
	    targetedProfiles = compileProfilesFromCollection(targetedProfiles, installedProfiles);
	    profilesNotPatched = new ArrayList<String>(installedProfiles);
	    profilesNotPatched.retainAll(targetedProfiles);

	    if (null != patchedProfiles) {
		profilesNotPatched.removeAll(patchedProfiles);
	    }
	    break;

	// Any other case returns null, so callers must handle a null result.
	default:
	    // operation not defined
	    break;
	}
	return profilesNotPatched;
    }

    /*
     * Using the given regular expressions, this method determines which of the
     * installed profiles are targeted by the fix.
     */
    public static Collection<String> compileProfilesFromCollection(Collection<String> targetedProfiles,
	    Collection<String> installedProfiles) {
	// An empty target list selects nothing, while a literal "*" selects everything. In that case
	// the installed collection itself is returned rather than a copy.
	if (targetedProfiles.isEmpty()) {
	    return new ArrayList<String>();
	}
	if (targetedProfiles.contains("*")) {
	    FixFrameworkUtil.getLogger().info(OSGiUtils.class,
		    "This fix was either not installed previously, or it targets all existing profiles");
	    return installedProfiles;
	}
	Collection<Pattern> targetProfilePattern = new ArrayList<Pattern>();

	for (String profile : targetedProfiles) {
	    // Entries are compiled as regex, so an entry such as "inst.*" matches "instance1", while a
	    // malformed entry throws PatternSyntaxException.
	    targetProfilePattern.add(Pattern.compile(profile));
	}
	Collection<String> targetedProfilesCompiled = new ArrayList<String>();

	for (String profile : installedProfiles) {
	    for (Pattern pattern : targetProfilePattern) {

		if (pattern.matcher(profile).matches()) {
		    targetedProfilesCompiled.add(profile);
		    FixFrameworkUtil.getLogger().debug(OSGiUtils.class,
			    "Profile " + profile + " matches input pattern " + pattern);
		    // The break adds each installed profile at most once, even when several patterns match
		    // it.
		    break;
		} else {
		    FixFrameworkUtil.getLogger().debug(OSGiUtils.class,
			    "Profile " + profile + " does not match input pattern " + pattern);
		}
	    }

	}

	return targetedProfilesCompiled;
    }

    /**
     * Returns P2 profile name by profile name.
     * 
     * @param context
     *            SUM's shared context.
     * @param profileName
     *            profile name (as it is defined in SUM's resource.xml file)
     * @param isAgentProfile
     *            whether the agent profile is meant
     * @return p2 profile name
     */
    public static String getP2ProfileName(ISharedContext context, String profileName, boolean isAgentProfile) {

	String p2Profile = null;
	
	//Detect shared configuration
	String profileConfigDir = null;
	String sharedConfigurationDir = null;

	if (isAgentProfile) {
		profileConfigDir = getAgentDir(context.getTargetInstallDir().getAbsolutePath())+File.separator+CONFIG_DIR_NAME;
	}
	else if(profileName.contains(INSTALLER_PROFILE_NAME)) {
	    profileConfigDir = getInstallerProfileDir(context.getTargetInstallDir().getAbsolutePath())+File.separator+CONFIG_DIR_NAME;
	}
	else {
		profileConfigDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + File.separator + 
			PROFILES_SUBDIR + File.separator + profileName + File.separator + CONFIG_DIR_NAME;
	}
	File profileConfigIniFile = new File(profileConfigDir, CONFIG_INI_FILE);
	
	InputStream templateConfigIni = null;
	  try {
	    templateConfigIni = new FileInputStream(profileConfigIniFile);

	    Properties templateConfigIniProps = new Properties();
	    templateConfigIniProps.load(templateConfigIni);

	    // The profile's own config.ini wins. The shared configuration area is consulted only when
	    // the key is absent there, and null is returned when neither file gives a value.
	    if (templateConfigIniProps.containsKey(PROPERTY_ECLIPSE_P2_PROFILE)) {
	      return templateConfigIniProps.getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
	    } else {
	      sharedConfigurationDir = templateConfigIniProps.getProperty(PROPERTY_SHARED_CONFIG_AREA);
	    }
	    
	  } catch (FileNotFoundException e) {
	    context.getLogger().warn(OSGiUtils.class, CONFIG_INI_FILE + " is not found in " + profileConfigDir + " Message is " + e.getMessage());
	  } catch (IOException e) {
	    context.getLogger().error(OSGiUtils.class, "Error reading " + profileConfigDir + CONFIG_INI_FILE + " Message is " + e.getMessage());
	  } finally {
	    if (null != templateConfigIni) {
	      try {
	        templateConfigIni.close();
	      } catch (IOException e) {
		      context.getLogger().error(OSGiUtils.class, e.getMessage());
	      }
	    }
	    
	  }
	  
	File sharedConfigIniFile = null;
	if(sharedConfigurationDir != null){
		// The shared configuration area is read as a URI, for example "file:/opt/...". A plain
		// path without a scheme makes the File constructor throw IllegalArgumentException.
		File sharedConfigurationDirFile = new File(URI.create(sharedConfigurationDir));
		sharedConfigIniFile = new File(sharedConfigurationDirFile, CONFIG_INI_FILE);
		
		 InputStream sharedConfigIni = null;
		  try {
			sharedConfigIni = new FileInputStream(sharedConfigIniFile);
	
		    Properties sharedConfigIniProps = new Properties();
		    sharedConfigIniProps.load(sharedConfigIni);
	
		      p2Profile = sharedConfigIniProps.getProperty(PROPERTY_ECLIPSE_P2_PROFILE);
		      
		  } catch (FileNotFoundException e) {
		    context.getLogger().warn(OSGiUtils.class, CONFIG_INI_FILE + " is not found in " + sharedConfigurationDirFile + " Message is " + e.getMessage());
		  } catch (IOException e) {
		    context.getLogger().error(OSGiUtils.class, "Error reading " + sharedConfigurationDirFile + CONFIG_INI_FILE + " Message is " + e.getMessage());
		  } finally {
		    if (null != sharedConfigIni) {
		      try {
			        sharedConfigIni.close();
		      } catch (IOException e) {
		    	  context.getLogger().error(OSGiUtils.class, e.getMessage());
		      }
		    }
		    
		  }
		}
	  
	  return p2Profile;
	}
    
    public static String getP2ProfileName(ISharedContext context, String profileName) {
      return getP2ProfileName(context, profileName, false);
    }

    /**
     * The method returns the P2 profile id for the given profile directory.
     * 
     * @param context
     *            shared context
     * @param profileName
     *            profile name (as defined in SUM's resources.xml)
     * @param isAgentProfile
     *            whether the agent profile is meant
     * @return the p2 profile id
     * @throws OSGiActionException
     *             on error
     */
    public static String getP2ProfileId(IFixActionContext context, String profileName, boolean isAgentProfile) throws OSGiActionException {
        String p2ProfileID = getP2ProfileName(context, profileName, isAgentProfile);
        if (p2ProfileID == null) {
          throw new OSGiActionException("Failed to identify p2 profile id for profile at "
              + getProfileDir(profileName, isAgentProfile, context).getAbsolutePath());
        }
        return p2ProfileID;
    }

    /**
     * Parse a list of strings separated by whitespace and/or the given
     * delimiter and return it as a list.
     * 
     * @param list
     *            list of strings to parse
     * @param delimiter
     *            string delimiter, "|" if empty
     * @return parsed list
     */
    public static List<String> parseList(String list, String delimiter) {
	// A blank string is rejected here as well as null, despite the message.
	if (isEmpty(list)) {
	    throw new IllegalArgumentException("List argument must not be null");
	}
	if (isEmpty(delimiter)) {
	    delimiter = "|";
	}
	List<String> res = new ArrayList<String>();
	// The delimiter is placed inside a character class, so each of its characters splits tokens on
	// its own, and so do whitespace and '^'. For example, "a, b|c" with "," gives [a, b|c]. A
	// delimiter containing ']' or '\' changes the class.
	Matcher match = Pattern.compile("[^\\s^" + delimiter + "]+").matcher(list);
	while (match.find()) {
	    res.add(match.group());
	}
	return res;
    }

    public static boolean isEmpty(String str) {
	return str == null || str.trim().isEmpty();
    }

    /**
     * Queries installable units available in a given P2 repository.
     * 
     * @param context
     *            bundle context
     * @param repository
     *            p2 repository location
     * @param query
     *            p2 query, may be null (all IUs will then be returned)
     * @return query result
     * @throws ProvisionException
     *             if loading the repository fails
     */
    public static IQueryResult<IInstallableUnit> queryRepository(BundleContext context, File repository,
	    IQuery<IInstallableUnit> query) throws ProvisionException {

	if (context == null) {
	    throw new IllegalArgumentException("Bundle context must not be null");
	}

	if (repository == null) {
	    throw new IllegalArgumentException("p2 repository must not be null");
	}

	IQueryResult<IInstallableUnit> result;

	ServiceReference p2AgentProviderRef = context.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
	IProvisioningAgentProvider p2AgentProvider = (IProvisioningAgentProvider) context.getService(p2AgentProviderRef);
	try {
	    IProvisioningAgent p2Agent = p2AgentProvider.createAgent(null);

	    IMetadataRepositoryManager metadataRepoManager = (IMetadataRepositoryManager) p2Agent
		    .getService(IMetadataRepositoryManager.SERVICE_NAME);
	    URI repoUri = repository.toURI();
	    IMetadataRepository metadataRepo = metadataRepoManager.loadRepository(repoUri, null);
	    try {
		if (query == null) {
		    query = QueryUtil.createIUAnyQuery();
		}
		result = metadataRepo.query(query, null);
	    } finally {
		// The repository is removed from the manager even when the query fails, so repeated calls
		// do not accumulate loaded repositories.
		metadataRepoManager.removeRepository(metadataRepo.getLocation());
	    }
	} finally {
	    context.ungetService(p2AgentProviderRef);
	}
	return result;
    }

    /**
     * Filters latest versions of installable units identified by their IDs from
     * given collection.
     * 
     * @param iuIds
     *            installable unit IDs
     * @return query result containing latest versions of IUs
     */
    public static IQueryResult<IInstallableUnit> getLatestInstallableUnits(IQueryable<IInstallableUnit> queryable,
	    Collection<String> iuIds) {
	Collection<IQuery<IInstallableUnit>> iuIdQueries = new ArrayList<IQuery<IInstallableUnit>>(iuIds.size());
	for (String iuId : iuIds) {
	    iuIdQueries.add(QueryUtil.createIUQuery(iuId));
	}
	IQuery<IInstallableUnit> latestIUsQuery = QueryUtil.createLatestQuery(QueryUtil.createCompoundQuery(iuIdQueries,
		false));
	return queryable.query(latestIUsQuery, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T withProfile(BundleContext context, File profileDir, String p2ProfileName,
	    Function<IProfile, T, ProvisionException> profileAction) throws ProvisionException {

	if (context == null) {
	    throw new IllegalArgumentException("bundle context must not be null");
	}

	if (profileDir == null) {
	    throw new IllegalArgumentException("profile directory must not be null");
	}

	if ((p2ProfileName == null) || (p2ProfileName.length() == 0)) {
	    throw new IllegalArgumentException("p2 profile name must not be null or empty");
	}

	if (profileAction == null) {
	    throw new IllegalArgumentException("profile action must not be null");
	}

	ServiceReference p2AgentProviderRef = context.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
	IProvisioningAgentProvider p2AgentProvider = (IProvisioningAgentProvider) context.getService(p2AgentProviderRef);
	try {
	    File profileP2Dir = new File(profileDir, "p2");
	    IProvisioningAgent agent = p2AgentProvider.createAgent(profileP2Dir.toURI());
	    IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
	    IProfile p2Profile = profileRegistry.getProfile(p2ProfileName);
	    if (p2Profile == null) {
		throw new ProvisionException(String.format(
			"Cannot find p2 profile '%s' in profile registry at: %s", p2ProfileName,
			profileP2Dir.getAbsolutePath()));
	    }
	    return profileAction.apply(p2Profile);
	} finally {
	    context.ungetService(p2AgentProviderRef);
	}
    }

    /**
     * Returns array with URIs of metadata repositories known to provided p2
     * profile.
     * 
     * @param profile
     *            p2 profile
     * @return local metadata repositories
     */
    public static URI[] getLocalMetadataRepositories(IProfile profile) {
	if (profile == null) {
	    throw new IllegalArgumentException("profile must not be null");
	}
	IProvisioningAgent agent = profile.getProvisioningAgent();
	IMetadataRepositoryManager metadataRepoManager = (IMetadataRepositoryManager) agent
		.getService(IMetadataRepositoryManager.SERVICE_NAME);
	// The flag value 4 is passed through as given to both managers.
	return metadataRepoManager.getKnownRepositories(4);
    }

    /**
     * Returns array with URIs of artifact repositories known to provided p2
     * profile.
     * 
     * @param profile
     *            p2 profile
     * @return local artifact repositories
     */
    public static URI[] getLocalArtifactRepositories(IProfile profile) {
	if (profile == null) {
	    throw new IllegalArgumentException("profile must not be null");
	}
	IProvisioningAgent agent = profile.getProvisioningAgent();
	IArtifactRepositoryManager artifactRepoManager = (IArtifactRepositoryManager) agent
		.getService(IArtifactRepositoryManager.SERVICE_NAME);
	return artifactRepoManager.getKnownRepositories(4);
    }

    /**
     * Returns collection of IU updates determined by p2 planner for given p2
     * profile and metadata repository. Updates rejected by the given filter
     * are skipped.
     * 
     * @param profile
     *            p2 profile
     * @param metadataRepository
     *            repository to take updates from
     * @param updateFilter
     *            filter for updates, may be null
     * @return updates
     */
    public static Collection<Update> getUpdates(IProfile profile, URI metadataRepository, UpdateFilter updateFilter) {

	if (profile == null) {
	    throw new IllegalArgumentException("profile must not be null");
	}

	if (metadataRepository == null) {
	    throw new IllegalArgumentException("metadata repository uri must not be null");
	}

	IProvisioningAgent agent = profile.getProvisioningAgent();

	ProvisioningContext provContext = new ProvisioningContext(agent);
	provContext.setMetadataRepositories(new URI[] { metadataRepository });

	IQueryResult<IInstallableUnit> profileIus = profile.query(QueryUtil.createIUAnyQuery(), null);

	Collection<Update> updates = new LinkedList<Update>();

	IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);

	for (IInstallableUnit iu : profileIus) {
	    IQueryResult<IInstallableUnit> replacements = planner.updatesFor(iu, provContext, null);
	    for (IInstallableUnit replacementIU : replacements) {

		// skip already installed IU replacements
		IQueryResult<IInstallableUnit> alreadyInstalled = profile.query(
			QueryUtil.createIUQuery(replacementIU), null);
		// A replacement is skipped when that exact IU and version is already in the profile, so
		// repeated runs report only outstanding updates.
		if (alreadyInstalled.isEmpty()) {

		    Update update = new Update(iu, replacementIU);
		    if (updateFilter != null && !updateFilter.accept(update)) {
			continue;
		    }
		    updates.add(update);
		}
	    }
	}

	return updates;
    }

    // helper map function to group items in collections
    public static <K, T> Map<K, Collection<T>> groupBy(Collection<T> items, Function<T, K, RuntimeException> classifier) {
	final Map<K, Collection<T>> itemsByKey = new HashMap<K, Collection<T>>(items.size());
	for (T item : items) {
	    K key = classifier.apply(item);
	    Collection<T> itemsForKey = itemsByKey.get(key);
	    if (itemsForKey == null) {
		itemsForKey = new LinkedList<T>();
		itemsByKey.put(key, itemsForKey);
	    }
	    itemsForKey.add(item);
	}
	return itemsByKey;
    }

    /**
     * Collect results from running a collector function for each item of given
     * collection.
     * 
     * @param items
     *            collection of items
     * @param collector
     *            function to apply on the collection
     * @return collection of results from running given collector function for
     *         each item of given collection
     */
    public static <R, T> Collection<R> collect(Collection<T> items, Function<T, R, RuntimeException> collector) {
	Collection<R> result = new ArrayList<R>(items.size());
	for (T item : items) {
	    R collected = collector.apply(item);
	    result.add(collected);
	}
	return result;
    }

    public static final Function<IInstallableUnit, String, RuntimeException> IU_ID_VERSION_COLLECTOR = new Function<IInstallableUnit, String, RuntimeException>() {
	@Override
	public String apply(IInstallableUnit iu) {
	    return iu.getId() + "/" + iu.getVersion();
	}
    };

    public static final Function<IInstallableUnit, String, RuntimeException> IU_ID_COLLECTOR = new Function<IInstallableUnit, String, RuntimeException>() {
	@Override
	public String apply(IInstallableUnit iu) {
	    return iu.getId();
	}
    };

    public static final Function<IInstallableUnit, IQuery<IInstallableUnit>, RuntimeException> IU_TO_QUERY_COLLECTOR = new Function<IInstallableUnit, IQuery<IInstallableUnit>, RuntimeException>() {
	@Override
	public IQuery<IInstallableUnit> apply(IInstallableUnit iu) {
	    return QueryUtil.createIUQuery(iu);
	}
    };

    public static final Function<Update, IInstallableUnit, RuntimeException> UPDATE_REPLACEMENT_IU_COLLECTOR = new Function<Update, IInstallableUnit, RuntimeException>() {
	@Override
	public IInstallableUnit apply(Update update) {
	    return update.replacement;
	}
    };

    public static final Function<File, String, RuntimeException> REPOSITORY_FILE_COLLECTOR = new Function<File, String, RuntimeException>() {
	@Override
	public String apply(File repo) {
	    return FILE_PREFIX + repo.getAbsolutePath();
	}
    };

    public static final Function<String, String, RuntimeException> PROFILES_PREFIX_STRIPPER = new Function<String, String, RuntimeException>() {
	@Override
	public String apply(String profileName) {
	    profileName = profileName.trim();
	    // The length checks keep a bare "/" or "profiles/" from being stripped to an empty string.
	    // For example, "/profiles/CTP/" becomes "CTP".
	    if (profileName.startsWith("/") && profileName.length() > 1) {
		profileName = profileName.substring(1);
	    }
	    if (profileName.endsWith("/") && profileName.length() > 1) {
		profileName = profileName.substring(0, profileName.length() - 1);
	    }
	    final String PREFIX = PROFILES_SUBDIR + "/";
	    if (profileName.startsWith(PREFIX) && profileName.length() > PREFIX.length()) {
		profileName = profileName.substring(PREFIX.length());
	    }
	    return profileName;
	}
    };

    /**
     * Join string representations of items from given collection, separating
     * items with a separator.
     * 
     * @param items
     *            collection of items
     * @param separator
     *            separator
     * @return string containing string representations of items from given
     *         collection separated by a separator
     */
    public static <T> String join(Collection<T> items, String separator) {
	final StringBuilder builder = new StringBuilder();
	for (T item : items) {
	    if (builder.length() > 0) {
		builder.append(separator);
	    }
	    builder.append(item);
	}
	return builder.toString();
    }

    /**
     * Join string representations of items from given iterator, separating
     * items with a separator.
     * 
     * @param items
     *            iterator of items
     * @param separator
     *            separator
     * @return string containing string representations of items from given
     *         iterator separated by a separator
     */
    public static <T> String join(Iterator<T> items, String separator) {
	final StringBuilder builder = new StringBuilder();
	while (items.hasNext()) {
	    T item = items.next();
	    if (builder.length() > 0) {
		builder.append(separator);
	    }
	    builder.append(item.toString());
	}
	return builder.toString();
    }

    /**
     * Sort given collection of items.
     * 
     * @param items
     * @return
     */
    public static <T extends Comparable<? super T>> Collection<T> sort(Collection<T> items) {
	List<T> sorted = new ArrayList<T>(items);
	Collections.sort(sorted);
	return sorted;
    }

    /**
     * Evaluate given expression on given input of type queryable of IUs. The
     * use case for this method is to evaluate an expression returning either a
     * boolean or an iterator of IUs on a list of IUs.
     * 
     * @param expression
     *            expression to evaluate
     * @param ius
     *            queryable containing IUs, i.e. input for the expression
     * @return result of evaluating {@link IExpression} - either a boolean or an
     *         Iterator of IU query results
     */
    public static Object evaluateExpression(IExpression expression, IQueryable<IInstallableUnit> ius) {
	IExpressionFactory factory = ExpressionUtil.getFactory();
	IExpression thisVar = factory.thisVariable();
	// The single variable is created with a null value and then bound to the queryable, which the
	// expression sees as "this".
	IEvaluationContext ctx = factory.createContext(new IExpression[] { thisVar }, new Object[] { null });
	ctx.setValue(thisVar, ius);
	return expression.evaluate(ctx);
    }

    /**
     * Invokes p2 director. Supports installation and removal of artifacts to a
     * given p2 profile.
     * 
     * @param context
     *            fix action context
     * @param profileDir
     *            p2 profile directory
     * @param p2ProfileName
     *            p2 profile name
     * @param iusToInstall
     *            list of installable units (separated by commas) to be
     *            installed
     * @param iusToUninstall
     *            list of installable units (separated by commas) to be
     *            uninstalled
     * @param metadataRepositories
     *            p2 metadata repositories to use
     * @param artifactRepositories
     *            p2 artifact repositories to use
     * @param addCacheExtAndDestinationArgs
     *            if <code>true</code> cache ext, destination and repository
     *            paths will be added as arguments to the p2 director
     *            invocation
     * @throws OSGiActionException
     *             thrown on error running p2 director
     */
    public static void invokeP2Director(IFixActionContext context, File profileDir, String p2ProfileName,
	    String iusToInstall, String iusToUninstall, Set<File> metadataRepositories, Set<File> artifactRepositories,
	    boolean addCacheExtAndDestinationArgs) throws OSGiActionException 
    {
      invokeP2Director(context, profileDir, p2ProfileName, iusToInstall, iusToUninstall, metadataRepositories, artifactRepositories, addCacheExtAndDestinationArgs, null);
    }
    
    
    /**
     * Same as {@link #invokeP2Director(IFixActionContext, File, String, String, String, Set, Set, boolean)} 
     * but with additional parameter for enabling P2 debug for specific locations.
     * 
     * @param context
     * @param profileDir
     * @param p2ProfileName
     * @param iusToInstall
     * @param iusToUninstall
     * @param metadataRepositories
     * @param artifactRepositories
     * @param addCacheExtAndDestinationArgs
     * @param osgiActionsP2Debug p2 debug locations (comma separated)
     * @throws OSGiActionException
     */
    public static void invokeP2Director(IFixActionContext context, File profileDir, String p2ProfileName,
        String iusToInstall, String iusToUninstall, Set<File> metadataRepositories, Set<File> artifactRepositories,
        boolean addCacheExtAndDestinationArgs, String osgiActionsP2Debug) throws OSGiActionException {

      printDebug(OSGiUtils.class, "invokeP2Director: ENTER", context);
      if (context == null) {
        throw new IllegalArgumentException("Fix action context must not be null");
      }

      if (profileDir == null) {
        // Null checks come after the debug log call at the top of the method. That call already
        // dereferences context, so a null context fails there, before this explicit check is
        // reached.
        throw new IllegalArgumentException("Profile directory must not be null");
      }

      if (p2ProfileName == null) {
        throw new IllegalArgumentException("P2 profile name must not be null");
      }

      if ((metadataRepositories == null) || (metadataRepositories.size() == 0)) {
        throw new IllegalArgumentException("P2 metadata repositories must not be null or empty");
      }

      if ((artifactRepositories == null) || (artifactRepositories.size() == 0)) {
        throw new IllegalArgumentException("P2 artifact repositories must not be null or empty");
      }

      // The validation runs before any launcher command is built, so a mismatch between the
      // installation root in a profile's config.ini and the SUM base directory aborts the call
      // before anything is provisioned.
      validateInstalationPath(context);

      // Do we have valid destionation for this director operation
      // Check if apply in uninstall phase
      String sumPhase = context.getPhaseId();
      FixFrameworkUtil.getLogger().debug(OSGiUtils.class, String.format("invokeP2Director is invoked in phase %s", sumPhase));
      // A missing destination stops the call only when -destination would actually be passed. In
      // an uninstall phase the director step is skipped silently; in any other phase it fails with
      // an exception.
      if (!p2DestinationExists(profileDir) && addCacheExtAndDestinationArgs) {
        if (context.getPhaseId().startsWith("uninstall.phase")) {
          FixFrameworkUtil.getLogger().debug(
              OSGiUtils.class,
              String
                  .format(
                      "Cannot perform p2 director operation in SUM %s phase! Value: %s of parameter [-destination] is not-existing directory!Cannot perform OSGIUtil#invokeP2Director!",
                      sumPhase, profileDir));
          return;
        } else {
          throw new OSGiActionException(
              String
                  .format(
                      "Cannot perform p2 director operation in SUM %s phase! Value: %s of parameter [-destination] is not-existing directory!",
                      sumPhase, profileDir));
        }
      }
      boolean anythingToInstall = (iusToInstall != null) && (iusToInstall.length() > 0);
      boolean anythingToUninstall = (iusToUninstall != null) && (iusToUninstall.length() > 0);

      if (!anythingToInstall && !anythingToUninstall) {
        throw new IllegalArgumentException(
            "Both iusToInstall and iusToUninstall are empty, at least one of these must be set");
      }
      String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

      File platformAgentDir = new File(getAgentDir(commonInstallDir));

      List<String> command = getCommonLauncherWithBasicConfig(context, null, osgiActionsP2Debug);

      command.add("-install");
      command.add(surroundWithQuotes(platformAgentDir.getAbsolutePath()));
      File platformAgentConfigDir = new File(getAgentDir(commonInstallDir), CONFIG_DIR_NAME);
      command.add("-configuration");
      command.add(surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));

      command.add("-application");

      Collection<Object> appArgs = new ArrayList<>(15);

      appArgs.add("-profile");
      appArgs.add(p2ProfileName);

      if (anythingToUninstall) {
        appArgs.add("-uninstallIU");
        appArgs.add(iusToUninstall);
      }

      if (anythingToInstall) {
        appArgs.add("-installIU");
        appArgs.add(iusToInstall);
      }

      // This call mutates both sets passed in. Every repository present in both sets is removed
      // from each of them and returned in repoSet. The later -metadataRepository and
      // -artifactRepository flags therefore list only repositories that appear in one set, and a
      // set that ends up empty drops its flag.
      Set<File> repoSet = removeDuplicateRepositories(artifactRepositories, metadataRepositories);
      if (repoSet.size() > 0) {
        appArgs.add("-repository");
        appArgs.add(new Quotable(join(collect(repoSet, REPOSITORY_FILE_COLLECTOR), ",")));
      }

      if (metadataRepositories.size() > 0) {
        appArgs.add("-metadataRepository");
        appArgs.add(new Quotable(join(collect(metadataRepositories, REPOSITORY_FILE_COLLECTOR), ",")));
      }

      if (artifactRepositories.size() > 0) {
        appArgs.add("-artifactRepository");
        appArgs.add(new Quotable(join(collect(artifactRepositories, REPOSITORY_FILE_COLLECTOR), ",")));
      }

      if (addCacheExtAndDestinationArgs) {
        appArgs.add("-destination");
        appArgs.add(new Quotable(profileDir.getAbsolutePath()));

        appArgs.add("-addCacheExt");
        // both metadata and artifact repositories are used to perform cache
        // extension
        repoSet.addAll(artifactRepositories);
        appArgs.add(new Quotable(join(collect(repoSet, REPOSITORY_FILE_COLLECTOR), ",")));
      }

      // For OSGi 9.9 and higher use the custom director application and
      // pass the application arguments through an options file. The
      // -consoleLog parameter stays on the command line. If the options
      // file cannot be written, the standard director application is used
      // with the arguments on the command line.
      boolean isUseSAGDirectorApp = false;
      // The custom director with an options file is chosen only when the installed "OSGI" product
      // reports major >= 9 and minor >= 9. Because each part is tested separately, 10.5 fails the
      // minor test and runs the standard director with arguments on the command line. A null
      // version, when the product is missing or its version string does not parse, also keeps the
      // standard director.
      final Version osgiVersion = getOSGiProductVersion(context);
      if (osgiVersion != null) {
        if (osgiVersion.getMajor() >= 9) {
          if (osgiVersion.getMinor() >= 9) {
            File optionsFile = null;
            try {
              optionsFile = File.createTempFile("p2_director_options_", ".txt", context.getTempStore());
              FileWriter writer = null;
              try {
                writer = new FileWriter(optionsFile);
                for (Object arg : appArgs) {
                  // Each argument goes on its own line using its plain toString form. Quotable
                  // entries are not quoted here, because a whole line is one argument and needs no
                  // shell quoting.
                  writer.append(arg.toString()).append('\n');
                }
              } finally {
                if (writer != null) {
                  writer.close();
                }
              }
              isUseSAGDirectorApp = true;
              // appArgs is cleared only after the options file has been fully written and closed.
              // If writing fails, the IOException leaves appArgs intact, so the standard director
              // still receives every argument directly.
              appArgs.clear();
              // pass path to options file using file URI
              appArgs.add("-optionsFile");
              appArgs.add(optionsFile.getAbsoluteFile().toURI().toString());
            } catch (IOException e) {
              context.getLogger().warn(
                  String.format("Failed to create/write options file '%s'"
                      + ", will NOT use options file to pass p2 director application arguments.", optionsFile), e);
            }
          }
        }
      }

      // Call SAG director app or P2 director app
      command.add(isUseSAGDirectorApp ? "com.zallador.eclipse.equinox.p2.director" : "org.eclipse.equinox.p2.director");
      for (Object appArg : appArgs) {
        if (appArg instanceof Quotable) {
          command.add(((Quotable) appArg).toQuotedString());
        } else {
          command.add(appArg.toString());
        }
      }

      context.getLogger().info(command.toString());
      int result = executeCommand(command, context, null, null);
      context.getLogger().info("Normal exit is 0. We recieved [" + result + "]");
      // A non-zero exit turns into an exception here. revertP2Profile, by contrast, only logs its
      // exit code and never fails.
      if (result != 0) {
        throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_"
            + context.getPhaseId() + ":Error occurred while installing or uninstalling artifacts. Please check the log for more details.");
      }
    }

    /**
     * @see #invokeP2Director(IFixActionContext, File, String, String, String, Set, Set, boolean)
     * @param context
     * @param profileDir
     * @param p2ProfileName
     * @param iusToInstall
     * @param iusToUninstall
     * @param metadataRepositories
     * @param artifactRepositories
     * @param addCacheExtAndDestinationArgs
     * @throws OSGiActionException
     */
	public static void invokeP2Director(IFixActionContext context,
			File profileDir, String p2ProfileName, String iusToInstall,
			String iusToUninstall, File[] metadataRepositories,
			File[] artifactRepositories, boolean addCacheExtAndDestinationArgs)
			throws OSGiActionException 
	{
		invokeP2Director(context, profileDir, p2ProfileName, iusToInstall,
				iusToUninstall, metadataRepositories, artifactRepositories,
				addCacheExtAndDestinationArgs, null);
	}
	
	/**
     * @see #invokeP2Director(IFixActionContext, File, String, String, String, Set, Set, boolean, String)
     * 
     * @param context
     * @param profileDir
     * @param p2ProfileName
     * @param iusToInstall
     * @param iusToUninstall
     * @param metadataRepositories
     * @param artifactRepositories
     * @param addCacheExtAndDestinationArgs
     * @param osgiActionsP2Debug p2 debug locations (comma separated)
     * @throws OSGiActionException
     */
	public static void invokeP2Director(IFixActionContext context,
			File profileDir, String p2ProfileName, String iusToInstall,
			String iusToUninstall, File[] metadataRepositories,
			File[] artifactRepositories, boolean addCacheExtAndDestinationArgs, String osgiActionsP2Debug)
			throws OSGiActionException 
	{
		Set<File> metadataRepositoriesSet = new HashSet<File>();
		Collections.addAll(metadataRepositoriesSet, metadataRepositories);
		Set<File> artifactRepositoriesSet = new HashSet<File>();
		Collections.addAll(artifactRepositoriesSet, artifactRepositories);
		invokeP2Director(context, profileDir, p2ProfileName, iusToInstall,
				iusToUninstall, metadataRepositoriesSet,
				artifactRepositoriesSet, addCacheExtAndDestinationArgs, osgiActionsP2Debug);
	}

    private static Set<File> removeDuplicateRepositories(Set<File> artifactRepos, Set<File> metadataRepos) {
	Set<File> repos = new HashSet<File>();

	// The iterator's own remove is used because the loop deletes from artifactRepos while walking
	// it; removing through the set directly would throw ConcurrentModificationException.
	for (Iterator<File> it = artifactRepos.iterator(); it.hasNext();) {
	    File artifactRepo = it.next();

	    if (metadataRepos.contains(artifactRepo)) {
		repos.add(artifactRepo);
		it.remove();
		metadataRepos.remove(artifactRepo);
	    }
	}

	return repos;
    }

    /**
     * revert the p2 profile
     * 
     * @param context
     * @param profileDir
     * @param p2ProfileName
     * @param profileTimestamp
     * @param repository
     * @throws OSGiActionException
     */

    public static void revertP2Profile(IFixActionContext context, File profileDir, String p2ProfileName,
	    Long profileTimestamp, File repository) throws OSGiActionException {

	printDebug(OSGiUtils.class, "revertP2Profile: ENTER", context);

	if (context == null) {
	    throw new IllegalArgumentException("Fix action context must not be null");
	}

	if (profileDir == null) {
	    throw new IllegalArgumentException("Profile directory must not be null");
	}

	if (p2ProfileName == null) {
	    throw new IllegalArgumentException("P2 profile name must not be null");
	}

	if (repository == null) {
	    throw new IllegalArgumentException("P2 repository must not be null");
	}

	validateInstalationPath(context);

	List<String> command = getCommonLauncherWithBasicConfig(context, null);
	String commonInstallDir = context.getTargetInstallDir().getAbsolutePath();
	File platformAgentDir = new File(getAgentDir(commonInstallDir));
	command.add("-install");
	command.add(surroundWithQuotes(platformAgentDir.getAbsolutePath()));
	File platformAgentConfigDir = new File(platformAgentDir, CONFIG_DIR_NAME);
	command.add("-configuration");
	command.add(surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));

	command.add("-application");

	command.add("org.eclipse.equinox.p2.director");

	command.add("-repository");
	command.add(surroundWithQuotes(FILE_PREFIX + repository.getAbsolutePath()));

	command.add("-destination");
	command.add(surroundWithQuotes(profileDir.getAbsolutePath()));

	command.add("-profile");
	command.add(p2ProfileName);

	command.add("-revert");

	// Without a timestamp, -revert is passed with no value after it.
	if (profileTimestamp != null) {
	    command.add(profileTimestamp.toString());
	}

	context.getLogger().debug(command.toString());
	int result = executeCommand(command, context, null, null);
	context.getLogger().debug("Normal exit is 0. We recieved [" + result + "]");
    }

    /**
     * Invokes p2 publisher application.
     * 
     * @param context
     *            fix action context
     * @param sourceDir
     *            source directory, e.g. in fix package
     * @param metadataRepository
     *            p2 metadata repository target location
     * @param artifactRepository
     *            p2 artifact repository target location
     * @throws OSGiActionException
     *             thrown on error running p2 publisher application
     */
    public static void invokeP2Publisher(IFixActionContext context, File sourceDir, File metadataRepository,
	    File artifactRepository) throws OSGiActionException {

	if (context == null) {
	    throw new IllegalArgumentException("Fix action context must not be null");
	}

	if (sourceDir == null) {
	    throw new IllegalArgumentException("Source directory must not be null");
	}

	if (metadataRepository == null) {
	    throw new IllegalArgumentException("P2 metadata repository must not be null");
	}

	if (artifactRepository == null) {
	    throw new IllegalArgumentException("P2 artifact repository must not be null");
	}

	validateInstalationPath(context);

	String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

	File platformAgentDir = new File(getAgentDir(commonInstallDir));

	File platformAgentConfigDir = new File(platformAgentDir, CONFIG_DIR_NAME);

	List<String> command = getCommonLauncherWithBasicConfig(context, null);

	command.add("-install");
	command.add(surroundWithQuotes(platformAgentDir.getAbsolutePath()));

	command.add("-configuration");
	command.add(surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));

	command.add("-application");

	command.add("org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher");

	command.add("-metadataRepository");
	command.add(surroundWithQuotes(FILE_PREFIX + metadataRepository.getAbsolutePath()));

	command.add("-artifactRepository");
	command.add(surroundWithQuotes(FILE_PREFIX + artifactRepository.getAbsolutePath()));

	command.add("-source");
	command.add(surroundWithQuotes(sourceDir.getAbsolutePath()));

	command.add("-append");

	command.add("-publishArtifacts");

	context.getLogger().debug(command.toString());

	int result = executeCommand(command, context, null, null);
	context.getLogger().debug("Normal exit is 0. We recieved [" + result + "]");
	if (result != 0) {
	    throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_"
		    + context.getPhaseId() + ":Error occurred while publishing artifacts.Please check the log for more details.");
	}
    }

    /**
     * Invokes {@literal org.eclipse.equinox.p2.artifact.repository.mirrorApplication}
     * and {@literal org.eclipse.equinox.p2.metadata.repository.mirrorApplication}
     * applications to populate artifact and metadata repositories from source.
     * 
     * @param context
     *            fix action context
     * @param sourceDir
     *            source directory, e.g. fix package directory
     * @param artifactRepo
     *            p2 artifact repository target location
     * @param metadataRepo
     *            p2 metadata repository target location
     * @throws OSGiActionException
     *             thrown on error running p2 mirror application
     */
    public static void invokeP2MirrorApplication(IFixActionContext context, File sourceDir, File artifactRepo,
	    File metadataRepo) throws OSGiActionException {

	if (context == null) {
	    throw new IllegalArgumentException("Fix action context must not be null");
	}

	if (sourceDir == null) {
	    throw new IllegalArgumentException("Source directory must not be null");
	}

	if (metadataRepo == null) {
	    throw new IllegalArgumentException("P2 metadata repository must not be null");
	}

	if (artifactRepo == null) {
	    throw new IllegalArgumentException("P2 artifact repository must not be null");
	}

	validateInstalationPath(context);

	String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
	File platformAgentDir = new File(getAgentDir(commonInstallDir));
	File platformAgentConfigDir = new File(platformAgentDir, CONFIG_DIR_NAME);

	List<String> launcherJavaArgs = new ArrayList<String>();
	launcherJavaArgs.add("-verbose");
	List<String> command = getCommonLauncherWithBasicConfig(context, launcherJavaArgs);

	command.add("-install");
	command.add(surroundWithQuotes(platformAgentDir.getAbsolutePath()));

	command.add("-configuration");
	command.add(surroundWithQuotes(platformAgentConfigDir.getAbsolutePath()));

	command.add("-source");
	command.add(surroundWithQuotes(sourceDir.getAbsolutePath()));

	// Both mirror commands share the common prefix including -source. The artifact mirror runs
	// first, and a failure there stops the method before the metadata mirror runs.
	List<String> artifactAplCommand = new ArrayList<>(command);
	artifactAplCommand.add("-application");
	artifactAplCommand.add("org.eclipse.equinox.p2.artifact.repository.mirrorApplication");
	artifactAplCommand.add("-destination");
	artifactAplCommand.add(surroundWithQuotes(FILE_PREFIX + artifactRepo.getAbsolutePath()));

	List<String> metadataAplCommand = new ArrayList<>(command);
	metadataAplCommand.add("-application");
	metadataAplCommand.add("org.eclipse.equinox.p2.metadata.repository.mirrorApplication");
	metadataAplCommand.add("-destination");
	metadataAplCommand.add(surroundWithQuotes(FILE_PREFIX + metadataRepo.getAbsolutePath()));

	context.getLogger().debug("p2 mirror application executed for artifacts: " + artifactAplCommand);
	int commandExecutionExitCode = executeCommand(artifactAplCommand, context, null, null);
	context.getLogger().debug(
		"Execution of " + artifactAplCommand + " returned exit code [" + commandExecutionExitCode
		+ "]. Normal exit is 0.");
	if (commandExecutionExitCode != 0) {
	    throw new OSGiActionException("Error occurred while mirroring artifacts. Please check the log for more details. Fix ID:"
		    + context.getFixId() + ", Fix version: " + context.getFixVersion() + ", Phase ID: "
		    + context.getPhaseId() + " p2 artifact mirroring command: " + artifactAplCommand);
	}

	context.getLogger().debug("p2 mirror application executed for metadata: " + metadataAplCommand);
	commandExecutionExitCode = executeCommand(metadataAplCommand, context, null, null);
	context.getLogger().debug(
		"Execution of " + metadataAplCommand + " returned exit code [" + commandExecutionExitCode
		+ "]. Normal exit is 0.");
	if (commandExecutionExitCode != 0) {
	    throw new OSGiActionException("Error occurred while mirroring metadata. Please check the log for more details. Fix ID:"
		    + context.getFixId() + ", Fix version: " + context.getFixVersion() + ", Phase ID: "
		    + context.getPhaseId() + " p2 metadata mirroring command: " + metadataAplCommand);
	}
    }

    /**
     * Converts p2 {@link IQueryResult} to {@link Set}.
     * 
     * @param queryResult
     *            p2 query result to convert
     * @return query result's set or <code>null</code> (if called with
     *         <code>null</code> argument)
     */
    public static <T> Set<T> toSet(IQueryResult<T> queryResult) {
	if (queryResult == null) {
	    return null;
	}
	Collector<T> collector = new Collector<T>();
	collector.addAll(queryResult);
	return collector.toSet();
    }

    public static boolean shutdownProfile(IFixActionContext context, String profileName, IFixActionResponse response) {
	if (OSGiShutdown.SHUTDOWN_EXEMPT_PROFILES.contains(profileName)) {

	    response.addOSGIProfilesToStart(Collections.singleton(profileName));
	    // Only profiles in the exempt set are shut down here, with a timeout of 300. They are
	    // first recorded as profiles to start again.
	    IFixActionResponse shutdown = OSGiShutdown.shutdown(context, profileName, 300L);
	    if (!shutdown.getStatus().isOK()) {

		context.getLogger().warn("Could not stop service for '" + profileName + "' profile.");
		response.setStatus(Status.CANCEL_STATUS);
		return false;
	    }
	}
	return true;

    }

    /**
     * Unzips and validates the contents of the fix install package and
     * specified folder
     * 
     * @param context
     *            the fix context
     * @param repository
     *            source folder for installation
     * @return the working repository
     * @throws OSGiActionException
     */
    public static File expandFixRepository(IFixActionContext context, String repository) throws OSGiActionException {
	// Unpack the fix
	OSGiUtils.performExpand(context.getFixPackage(), context.getTempStore());

	String fixRepoPath = context.getTempStore().getAbsolutePath() + File.separator + repository;
	File fixRepoDir = new File(fixRepoPath);

	// The whole fix package is expanded into the temp store before the named repository is
	// checked, so a missing repository is reported only after extraction.
	if (!fixRepoDir.exists()) {

	    throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_"
		    + context.getPhaseId() + ": Missing source repository: '" + repository + "'. You have to include that repository in your fix/CD. "
		    + "Please check the log for more details.");
	}
	return fixRepoDir;
    }

    /**
     * Depending on the location where the update is published to, the artifact
     * and metadata IUs will be placed in different repositories.
     * 
     * The {@literal publishPatchTo} property defines the location where the
     * platform update will be placed. If platform will be the target, and
     * <ul>
     * <li>{@code core} or {@code minimal} profile is configured in the fix
     * installation instruction, then a specific feature will be installed into
     * its own repository;</li>
     * <li>any other profile is configured, the feature will be installed in the
     * Platform's artifact repository, so metadata repository will be the same.</li>
     * </ul>
     * 
     * @param context
     *            fix action context
     * @param publishPatchTo
     *            pulished patch location.
     * @param p2ProfileName
     *            the highest priority profile name! It is used only if
     *            publishPatchTo is platform.
     * @return the corresponding artifact and metadata repositories.
     */
    public static Repository getRepository(IFixActionContext context, File publishPatchTo, String p2ProfileName) {

	boolean isOSGi = (context.getTargetProduct() instanceof OSGiProduct);

	File artifactRepository = publishPatchTo;
	File metadataRepository = artifactRepository;

	// depending on the platform configuration the needed instructions feature is built into its own repo.
	if (isOSGi) {
	    File platformAgentDir = new File(getAgentDir(context.getTargetInstallDir().getAbsolutePath()));
	    File platformAgentRepositoryDir = new File(platformAgentDir, "repository");
	    File platformBundlesRepositoryDir = new File(context.getTargetInstallDir(),
		    OSGiUtils.fixFileSeparators(PLATFORM_NEW_REPOSITORY));

	    // The per-profile metadata repository is used only when publishing into the agent
	    // repository or the platform bundles repository, for the "core" or "minimal" profile, and
	    // only when its subfolder exists. In every other case, metadata shares the artifact
	    // repository.
	    if (artifactRepository.equals(platformAgentRepositoryDir)
		    || artifactRepository.equals(platformBundlesRepositoryDir)) {

		if (("core").equals(p2ProfileName) || ("minimal").equals(p2ProfileName)) {
		    String featureId = "com.zallador.osgi.platform." + p2ProfileName;
		    metadataRepository = new File(artifactRepository, featureId);
		    if (!metadataRepository.isDirectory()) {
			metadataRepository = artifactRepository;
		    }
		} else {
		    context.getLogger().error(String.format(
			    "Found a non-supported p2 profile name of '%s'. Falling back to Platform artifact " +
			    "repository as metadata repository.", p2ProfileName));
		}

	    }
	}

	return new Repository(artifactRepository, metadataRepository);
    }
    
    
    /**
     * Matches p2 profile IUs against a profile IU matching expression.
     * 
     * Example:
     * 
     * <pre>
     * iu.profileId == 'ABCD' && iu.version ~= [3.0.0, 3.2.1]
     * </pre>
     * 
     * The example above identifies any IU in the context (i.e. profile IUs) that
     * has id 'ABCD' and a version complying with OSGi version range definition
     * specified as '[3.0.0, 3.2.1]', meaning the IU is required if version is at
     * least 3.0.0 and less or equal to 3.2.1.
     * 
     * @param context
     *            SUM shared context
     * @param iusMatchingExpression
     *            configured IU matching expression
     * @param profileName
     * @param profileIUs
     *            installable units set of profile being processed
     * @return <code>true</code> if the expression evaluates to true or has any
     *         matches on the profile's IU set
     * @throws ProvisionException
     *             if the expression cannot be evaluated or does not yield a
     *             boolean or an iterator
     */
    public static boolean matchProfileIUs(ISharedContext context, IExpression iusMatchingExpression, String profileName, IQueryable<IInstallableUnit> profileIUs) throws ProvisionException {
      
      boolean matchesExpression = false;
      try {
        Object value = evaluateExpression(iusMatchingExpression, profileIUs);
        
        if (value instanceof Boolean) {
          // An expression yields either a boolean or an iterator. Any other result type, and any
          // evaluation error, is rethrown as a ProvisionException.
          matchesExpression = (Boolean) value;
        } else if (value instanceof Iterator<?>) {
          // For an iterator result, only whether it has at least one element decides the match;
          // the rest is read only for the debug log.
          Iterator<IQueryResult<IInstallableUnit>> matchIterator = (Iterator<IQueryResult<IInstallableUnit>>) value;
          matchesExpression = matchIterator.hasNext();
          if (matchesExpression) {
            context.getLogger().debug(
                String.format("Expression '%s' matched a list of items: \n%s", iusMatchingExpression.toString(),
                    join(matchIterator, "\n")));
          }
        } else {
          throw new ProvisionException(
              String
                  .format(
                      "Failed to evaluate expression '%s' on list of installable units of profile '%s'."
                          + " Expression is expected to yield a boolean result but actual result is: %s",
                      iusMatchingExpression.toString(), profileName, value));
        }
      } catch (Exception e) {
        // This catch also wraps the ProvisionException thrown just above, so that message ends up
        // as the cause.
        throw new ProvisionException(
            String.format("Failed to evaluate expression '%s' on list of installable units of profile '%s'.",
                iusMatchingExpression.toString(), profileName), e);
      }
      
      return matchesExpression;
    
    }
    
    /**
     * Parses profile IU matching expression.
     * 
     * Expression example:
     * 
     * <pre>
     * iu.profileId == 'ABCD' && iu.version ~= [3.0.0, 3.2.1]
     * </pre>
     * 
     * The example above identifies any IU in the context (i.e. profile IUs) that
     * has id 'ABCD' and a version complying with OSGi version range definition
     * specified as '[3.0.0, 3.2.1]', meaning the IU is required if version is at
     * least 3.0.0 and less or equal to 3.2.1.
     * 
     * @param context
     * @param iuMatchingExpression
     * @return IU matching expression or <code>null</code> if no expression is
     *         configured
     */
    public static IExpression parseIuMatchingExpression(ISharedContext context, String iuMatchingExpression) throws OSGiActionException {
      
      // A null expression means no filter. Only null counts here: an empty string is passed to the
      // parser.
      if (iuMatchingExpression == null) {
        context.getLogger().info("No profile IU matching expression configured, selecting all installed profile for provisioning.");
        return null;
      }
      try {
        IExpressionParser parser = ExpressionUtil.getParser();
        return parser.parse(iuMatchingExpression);
      } catch (ExpressionParseException e) {
        throw new OSGiActionException(String.format("Failed to parse profile IU matching expression: %s", iuMatchingExpression), e);
      }
    
    }   
    
    /**
     * Strips profile directory name (i.e. "profiles/" prefix from given
     * strings).
     * 
     * @param profileDirNames
     *            profile directory names in form of "profiles/..."
     * @return stripped profile directory names
     */
    public static Collection<String> stripProfilesDirName(Collection<String> profileDirNames) {
      return collect(profileDirNames, PROFILES_PREFIX_STRIPPER);
    }
    
    /**
     * Retrieves OSGi product version from current installation.
     * 
     * @param context
     *            fix action context
     * @return The OSGi version.
     */
    public static Version getOSGiProductVersion(IFixActionContext context) {

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        String osgiVersion = null;
        for (IInstalledProduct product : context.getTargetInstallation().getAllInstalledProducts()) {
            if ("OSGI".equals(product.getId())) {
                osgiVersion = product.getVersion();
                break;
            }
        }
        
        if (osgiVersion == null) {
            context.getLogger().warn(
                String.format("No '%s' product found in installation: %s ", "OSGI", context
                    .getTargetInstallDir().getAbsolutePath()));
            return null;
        }

        Matcher versionMatcher = INSTALLER_VERSION_PATTERN.matcher(osgiVersion);
        // The version must match the whole pattern. Only major, minor and micro are kept; any
        // patch or qualifier part is dropped.
        if (!versionMatcher.matches()) {
            context.getLogger().error(
                String.format("Found invalid '%s' product version (does not match '%s' pattern): %s",
                    "OSGI", INSTALLER_VERSION_PATTERN.toString(), osgiVersion));
            return null;
        }

        int major = Integer.parseInt(versionMatcher.group(1));
        int minor = Integer.parseInt(versionMatcher.group(2));
        int micro = Integer.parseInt(versionMatcher.group(3));
        
        return new Version(major, minor, micro);
    }
    
    static class Quotable {
        
        private final String string;
        
        public Quotable(String string) {
            super();
            if (string == null) {
                throw new IllegalArgumentException("argument must not be null");
            }
            this.string = string;
        }
        
        @Override
        public String toString() {
            return string;
        }
        
        public String toQuotedString() {
            return surroundWithQuotes(string);
        }
        
    }

	public static Collection<String> getProfileNames(String profiles, IFixActionContext context) {
        Collection<String> profileNames = new ArrayList<String>();
        Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profiles, null));
        // This is a substring check on the raw input: any mention of "*agent*" or of the installer
        // profile path wins over every other entry listed with it.
        if (profiles.contains(AGENT_PROFILE_NAME)) {
            profileNames.add(AGENT_PROFILE_NAME);
        } else if (profiles.contains(INSTALLER_PROFILE_NAME)) {
            profileNames.add(INSTALLER_PROFILE_NAME);
        } else {
            final Collection<String> installedProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(context);
            profileNames = OSGiUtils.compileProfilesFromCollection(strippedProfilesDirNameList, installedProfiles);
        }
        return profileNames;
      }
	
	public static String getVersionedInstallableUnits(IQueryResult<IInstallableUnit> queryResult) {

	    StringBuilder versionedInstallableUnits = new StringBuilder("");
	    for(IInstallableUnit iu: queryResult) {
	    	versionedInstallableUnits.append(iu.getId());
	    	versionedInstallableUnits.append("/");
	    	versionedInstallableUnits.append(iu.getVersion());
	    	versionedInstallableUnits.append(",");
	    }
	    
	    // delete the last appended comma sign
	    if (versionedInstallableUnits.length() > 0) {
	    	versionedInstallableUnits.deleteCharAt(versionedInstallableUnits.length()-1);
	    }
	    
	    return versionedInstallableUnits.toString();
	}
	
    /**
     * Creates a p2 query based on a expression that contains the information
     * about the profile and version of IU that is being intalled/uninstalled.
     * 
     * @param installableUnitIds comma separated list of ID and version of p2 installable unit separated via /: e.g. "id1/1.0.0,id2/2.0.0.1,idn/versionOfIdn".
     * @return query expression created from the list o pairs.
     */
    public static IQuery<IInstallableUnit> createIUSelectQuery(String installableUnitIds) {
	IQuery<IInstallableUnit> iuQuery;

	// The cast relies on parseList returning an ArrayList.
	ArrayList<String> iuIdsList = (ArrayList<String>)parseList(installableUnitIds, ",");
	StringBuilder querryText = new StringBuilder( "select(x | " );//$NON-NLS-1$
	int iuListSize = iuIdsList.size();
	for(int i=0; i < iuListSize; i++) {
	    String item = iuIdsList.get(i);
	    int slashIdx = item.indexOf('/');
	    // An entry with a slash after its first character is matched on both id and version. An
	    // entry with no slash, or one that starts with a slash, is matched on id alone. For
	    // example, "a/1.0,b" gives "select(x |  (x.id =='a' && x.version == '1.0')  || x.id
	    // =='b')".
	    if(slashIdx > 0) {
		querryText.append( " (x.id =='" ); //$NON-NLS-1$
		querryText.append( item.substring(0, slashIdx) );
		querryText.append( "' && x.version == '" ); //$NON-NLS-1$
		querryText.append( item.substring(slashIdx+1, item.length()) );
		querryText.append( "') " ); //$NON-NLS-1$
	    }else {  
		querryText.append( "x.id =='" );//$NON-NLS-1$
		querryText.append( item );
		querryText.append( "'" );//$NON-NLS-1$
	    }
	    if((i+1) == iuListSize) {
		querryText.append(")");//$NON-NLS-1$
		break;
	    }else {  
		querryText.append(" || ");//$NON-NLS-1$
	    }
	}

	iuQuery = QueryUtil.createQuery(querryText.toString(), new Object[] {});
	return iuQuery;
    }

    /**
     * Gets p2Profile data for the specified agent or instance.
     * 
     * @param p2ProfileId
     *            p2 profile name.
     * @param profileDir
     *            p2 profile's directory path.
     * @return the found profile.
     * @throws OSGiActionException
     * @throws ProvisionException
     */
    public static IProfile getP2Profile(String p2ProfileId, File profileDir) throws OSGiActionException, ProvisionException {

	ServiceReference p2AgentProviderRef = Activator.getContext().getServiceReference(
		IProvisioningAgentProvider.SERVICE_NAME);
	if (p2AgentProviderRef == null) {
	    throw new OSGiActionException(IProvisioningAgentProvider.SERVICE_NAME
		    + " reference is not available. Can not proceed.");
	}

	IProvisioningAgentProvider p2AgentProvider = (IProvisioningAgentProvider) Activator.getContext().getService(
		p2AgentProviderRef);

	if (p2AgentProvider == null) {
	    throw new OSGiActionException(IProvisioningAgentProvider.SERVICE_NAME
		    + " service is not available. Can not proceed.");
	}

	final File profileP2Dir = new File(profileDir, "p2");
	IProvisioningAgent agent = p2AgentProvider.createAgent(profileP2Dir.toURI());
	IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
	// Returns null when the registry has no such profile, unlike withProfile, which throws.
	return profileRegistry.getProfile(p2ProfileId);
    }


    /**
     * Returns p2 profile directory.
     * 
     * @param profileName
     *            profile name (as defined in SUM's resources.xml)
     * @param isAgentProfile
     *            specified whether external agent will be returned
     * @param context
     *            shared context
     */
    public static File getProfileDir(String profileName, boolean isAgentProfile, IFixActionContext context) {

	File profileDir = null;
	
	if (isAgentProfile) {
	    profileDir = new File(OSGiUtils.getAgentDir(context.getTargetInstallDir().getAbsolutePath()));
	}
	else if (profileName.contains(OSGiUtils.INSTALLER_PROFILE_NAME)) {
	    profileDir = new File(OSGiUtils.getInstallerProfileDir(context.getTargetInstallDir().getAbsolutePath()));
	} else {
	    profileDir = new File(OSGiUtils.getProfilesDir(context.getTargetInstallDir().getAbsolutePath()), profileName);
	}

	return profileDir;
    }
    
    public static boolean validateInstalationPath(IFixActionContext context) throws OSGiActionException {
	
	if(context == null) {
	    throw new OSGiActionException("Context is not available. Unable to proceed.");
	}
	//Validate _install
	final String installRootSumValue = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
	if(installRootSumValue == null) {
	    throw new OSGiActionException("Cannot find instalation dir parameter passed from SUM");
	}
	//Get profiles dir from SUM
	final String profilesDir = getProfilesDir(installRootSumValue);
	if (profilesDir == null) {
	    throw new OSGiActionException("Cannot find profiles dir in installation.");
	}
	
	//Check all profiles if has valid and identical installation path
	Collection<String> installationProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(context);
	for(String profile : installationProfiles) {
	    File configIniFile = new File(profilesDir+File.separator+profile+CONFIGURATION_FOLDER+File.separator+CONFIG_INI_FILE);
	    
	    // Every installed profile must have a config.ini whose install root exists and matches the
	    // SUM base directory. The first one that fails aborts the check.
	    if(!configIniFile.exists()) { throw new OSGiActionException(String.format("Cannot find config.ini file: %s", configIniFile)); }
	    
	    FileReader fileReader = null;
	    Properties confgiIniProperties; 
	    try {
		fileReader = new FileReader(configIniFile);
		confgiIniProperties = new Properties();
		confgiIniProperties.load(fileReader);
	    } catch (IOException e) {
		throw new OSGiActionException(String.format("I/O Exception accoured!config.ini file cannot loaded from destionation:%s", configIniFile));
	    } finally  {
		if(fileReader != null) {
		    try {
			fileReader.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	    final String installRootConfigValue  = confgiIniProperties.getProperty(INSTALL_ROOT_KEY);

	    if(installRootConfigValue == null) { throw new OSGiActionException("com.zallador.install.root value in config.ini is missing. Check manually if the property exists."); }
	    
	    File configIniFileDir = new File(installRootConfigValue);
	    if(!configIniFileDir.exists()) { throw new OSGiActionException(String.format("Install root folder:%s from config.ini file does not exist", configIniFileDir.getAbsolutePath())); }
	    
	    if (!checkFilesSamePath(installRootSumValue, installRootConfigValue))
	    	throw new OSGiActionException(String.format("Root Installation path mismatch! Expected %s but recieved %s. Verify that you are installing through the original installation and not throught soft link or hard link!", installRootConfigValue, installRootSumValue));

	    FixFrameworkUtil.getLogger().debug(String.format("Root Installation path is matching SUM path: %s", installRootConfigValue));

	}
	return true;
    }
    
	private static boolean checkFilesSamePath(String filePath1, String filePath2) {
		
    	String correctedPath1 = filePath1;
    	String correctedPath2 = filePath2;
		// On Windows, both paths are lowercased before comparison, so a difference only in letter
		// case does not count as a mismatch.
		if(DistManUtils.isAnyWindows()) {
			correctedPath1 = filePath1.toLowerCase(Locale.ENGLISH);
			correctedPath2 = filePath2.toLowerCase(Locale.ENGLISH);
			FixFrameworkUtil.getLogger().debug(String.format("Detected Windows: paths to lower case will be used for validating %s and %s.", filePath1, filePath2));
		}

		String normalizedPath1 = normalizeURIPath(correctedPath1);
		String normalizedPath2 = normalizeURIPath(correctedPath2);

		return normalizedPath1.equals(normalizedPath2);
	}
    
	private static String normalizeURIPath(String filePath) {
		File fileDir1 = new File(filePath);
		// normalize() resolves "." and ".." segments, and the trailing slash is removed. For
		// example, "/opt/x/../sag/" becomes "/opt/sag". Symbolic links are not resolved, so a
		// linked path still counts as a mismatch.
		String normalizedPath = fileDir1.toURI().normalize().getPath();
		if (normalizedPath.endsWith("/")) {
			normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        	FixFrameworkUtil.getLogger().debug(String.format("Remove trailing slash from %s.", filePath));
		}
		return normalizedPath;
	}
    
    public static boolean p2DestinationExists(File profileDir) {
	if(profileDir.isDirectory()) { return true;}
	FixFrameworkUtil.getLogger().debug(String.format("Profile dir %s does not exist. Skipping director p2 provisioning operation!", profileDir.getPath()));
	return false;
    }
    
    /**
     * Get the File URI of a bundle resource
     * 
     * @param bundle the bundle that contains the resource
     * @param resourceFile the full name of the file, as it is packed inside the bundle
     * @return the File URI
     * @throws IOException
     * @throws URISyntaxException
     */
    public static URI getResourceFile(Bundle bundle, String resourceFile) throws IOException, URISyntaxException {
        URL bFile = bundle.getResource(resourceFile);
        return FileLocator.toFileURL(bFile).toURI();
    }

    public static void requireIUs(File profileDir, String p2ProfileName, final Collection<IInstallableUnit> requiredIUs) throws ProvisionException {
	Collection<IInstallableUnit> availableIUs = withProfile(Activator.getContext(), profileDir, p2ProfileName, new Function<IProfile, Collection<IInstallableUnit>, ProvisionException>() {
	    @Override
	    public Collection<IInstallableUnit> apply(IProfile p2Profile) {
		List<IQuery<IInstallableUnit>> iuQueries = new ArrayList<IQuery<IInstallableUnit>>();
		for (IInstallableUnit unit : requiredIUs) {
		    iuQueries.add(QueryUtil.createIUQuery(unit));
		}
		return p2Profile.query(QueryUtil.createCompoundQuery(iuQueries, false), null).toUnmodifiableSet();
	    } 
	});
	// Compares counts first; the per-unit membership check runs only when fewer IUs were found
	// than were required.
	if(availableIUs.size() < requiredIUs.size()) {
	    Collection<String> notAvailable = new ArrayList<String>();
	    for (IInstallableUnit unit: requiredIUs){
		if (!availableIUs.contains(unit)) {
		    notAvailable.add(unit.getId() + " " + unit.getVersion());
		}
	    }
	    throw new UnitNotInstalledException(String.format("\"%s\" units not installed: %s", profileDir.getName(), notAvailable));
	}
    }

    public static void requireIUsAndRetryWithDebug(IFixActionContext context, File profileDir, String p2ProfileName, String iusToInstall,
    		String iusToUninstall, Repository repository, boolean addCacheExtAndDestinationArgs,
    		Collection<IInstallableUnit> requiredIUs) throws ProvisionException, OSGiActionException {
        try {
            requireIUs(profileDir, p2ProfileName, requiredIUs);
        } catch (UnitNotInstalledException e) {
        	// A single retry re-runs the director with p2 parsing and planner debugging enabled,
        	// then checks again; a second UnitNotInstalledException propagates.
        	invokeP2Director(context, profileDir, p2ProfileName, iusToInstall, iusToUninstall,
        			new File[] {repository.getMetadataRepository()},
        			new File[] {repository.getArtifactRepository()},
        			addCacheExtAndDestinationArgs,
        			"org.eclipse.equinox.p2.core/generator/parsing," +
        			"org.eclipse.equinox.p2.core/planner/operands");
        	
        	requireIUs(profileDir, p2ProfileName, requiredIUs);
        }
    }
    
}
