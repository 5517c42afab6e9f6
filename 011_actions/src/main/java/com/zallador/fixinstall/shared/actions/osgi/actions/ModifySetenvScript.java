package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;

/**
 * Replaces/modify strings in setenv.bat or setenv.sh depending on the operating system the method is executed. 
 * When calling the method, the following parameters are used:
 * <br> profiles: A list of full profile names. OSGi profile names should start with "profiles/". 
 * Modify: An instruction holding key (jar name) value (new jar name) pairs split by =. Pairs are separated by the '|' character.
 * Below an example instruction:
 * <pre>
 * <code>
 * <action type="modifySetenvScript"> 
 * 		<param name="profiles" values="Broker, MWS_default"/>
 * 		<param name="modifyJarName" value="portal-jmx-impl.jar=portal-jmx-impl1.3.jar"/>
 *  </action>
 *  </code>
 *  </pre>
 */
public class ModifySetenvScript implements IFixAction {
 
	/**
	 * Context and response are kept in fields for the helpers, so one instance should not run two
	 * executions at once.
	 */
	private IFixActionContext context = null;
	private IFixActionResponse response = null;

	/** Instruction name for profiles parameter. It is mandatory for the script to hold this parameter.*/
	private static final String INSTRUCTION_PROFILES_NAME = "profiles";
	/** Instruction name for updateJavaSystemClasspath parameter.*/
	@Deprecated
	private static final String INSTRUCTION_UPDATE_JAVA_CLASSPATH_JAR_NAME = "updateJavaSystemClasspathJar";
	/** Modify jar name instruction name */
	private static final String INSTRUCTION_MODIFY_JAR_NAME = "modifyJarName";
	/** Profile bin directory  */
	private static final String PROFILE_BIN_DIRECTORY = "bin";
	/** Directory for profiles - included for setenvs.bat files or setenvs.sh.
	 *  The constant will be used as a prefix like: profiles/profileName
	 */
	private static final String PROFILES_DIRECTORY = "profiles";
	/** Key for Java System classpath line.*/
	@Deprecated
	private static final String KEY_JAVA_SYSTEM_CLASSPATH = "JAVA_SYSTEM_CLASSPATH";
	
	/** REGEXP pattern for split parameter into key value pairs depending if more than one jar is passed. 
	  * Extracts several groups:
	  * group - .[^=]+		 - group -> jar name to be replaced
	  * group - (.[^=\\|]*)\\|?  - group -> jar name to use as replacement
	  * Each pair is divided by | character.
	 */
	private static final Pattern PATTERN_SPLIT_PARAMETERS = Pattern.compile("(.[^=]+)=(.[^=\\|]*)\\|?");
	/**
	 * An empty line filter tells modifyJarName to consider every non-empty line.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * The signature of the action, how it should be called in the descriptor.txt file of the fix This is the
	 * signature that the user will enter in the descriptor file so it better be user friendly
	 */
	@Override
	public String getName() {
		return "modifySetenvScript";
	}

	/**
	 * This action is not a singleton and can be executed more than once.
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/*
	 * Main method of action. Parses the profiles and modifies the jar names in the setenv script of each
	 * profile. Script details: - profiles - full profile names (OSGi profile names start with "profiles/"
	 * prefix) - updateJavaSystemClasspathJar - deprecated; jar name pairs applied only to lines holding
	 * JAVA_SYSTEM_CLASSPATH - modifyJarName - key=value pairs separated by '|': key - the jar name to replace,
	 * value - the new jar name. For example: B=A means that all occurrences of 'B' as a jar name are replaced
	 * with 'A'.
	 */
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {

		final String fileSeparator = System.getProperty("file.separator");
		this.context = context;

		// Parse parameters that will be needed.
		String profiles = args.get(INSTRUCTION_PROFILES_NAME);
		if (profiles != null) {
			profiles = profiles.trim();
		}
		
		//get the deprecated updateJavaSystemClasspathJar instruction
		String updateJars = args.get(INSTRUCTION_UPDATE_JAVA_CLASSPATH_JAR_NAME);

		// get the modifyJarName instruction
		String modifyJarName = args.get(INSTRUCTION_MODIFY_JAR_NAME);

		// pick the setenv script for the current operating system

		 String setenvScriptName = null;
		 if (SharedUtils.isWindows())
		 {
		 setenvScriptName = "setenv.bat";
		 }
		 else {
		 setenvScriptName = "setenv.sh";
		 }

		// A missing or blank profiles argument cancels the action without touching any script.
		if (profiles != null && !profiles.isEmpty()) {
			this.response = FixFrameworkUtil.createFixActionResponse();
 
			//will hold one or more profiles
			Collection<String> profilesToPatch = getProfilesToPatch(profiles);

			// The list starts empty; backupFile appends one restore instruction per changed
			// script.
			response.setUnInstallInstruction(new ArrayList<>());

			for (String profile : profilesToPatch) {

				//Process looks like: profiles/profile_name/bin/setenv

				// build path to profile directory - example profiles/Broker
				String profileDirPathName = fileSeparator + PROFILES_DIRECTORY + fileSeparator + profile;

				File profileRepoFile = new File(context.getTargetInstallDir(), profileDirPathName);

				// build path to setenv script from the profile directory
				String scriptFilePath = profileRepoFile.getPath() + fileSeparator + PROFILE_BIN_DIRECTORY	+ fileSeparator + setenvScriptName;

				File scriptFile = new File(scriptFilePath);

				//will hold the script content after the deprecated JAVA_SYSTEM_CLASSPATH update.
				StringBuilder updatedScript = new StringBuilder();

				//will hold the script content after the jar name modification.
				StringBuilder modifiedScript = new StringBuilder();

				boolean isJarUpdated = false;
				boolean isJarModified = false;

				//////////////////////////////////////////////////////////////////////////
				//								DEPRECATED								//
				//////////////////////////////////////////////////////////////////////////
				if (updateJars != null) {
					addInfoLog("Used instruction " + updateJars+ " is deprecated. Please use " + INSTRUCTION_MODIFY_JAR_NAME + " instruction!");

					// Both the deprecated and the current instruction read the original file, each
					// building its own full copy of the content.
					updateJars = updateJars.trim();
					//modify stings for this file
					isJarUpdated = modifyJarName(scriptFilePath, updateJars, KEY_JAVA_SYSTEM_CLASSPATH, updatedScript);
				}

				if (modifyJarName != null) {
					modifyJarName = modifyJarName.trim();

					isJarModified = modifyJarName(scriptFilePath, modifyJarName, modifiedScript);
				}

				//////////////////////////////////////////////////////////////////////////

				//if the jar was not modified, the script content must not be over writen
				if(!isJarUpdated && !isJarModified) {
					continue;
				}

				// The backup precedes any write so the uninstall instruction restores the
				// unmodified script.
				backupFile(scriptFile, profile);

				if(updatedScript.length()>0) {
					overideFile(scriptFile, updatedScript);
				}
				
				// When both builders hold content, this second write replaces the first, so the
				// deprecated update is lost.
				if(modifiedScript.length()>0) {
					overideFile(scriptFile, modifiedScript);
				}
			}

			response.setStatus(Status.OK_STATUS);
		} else {
			addInfoLog("Setenv script is empty! Update skipped!");
			this.response = FixFrameworkUtil.createFixActionResponse();
			response.setStatus(Status.CANCEL_STATUS);
		}

		return response;
	}

	/**
	 * We return null because there must be no context sensitive message we can print at this point in the
	 * cycle.
	 */
	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	/**
	 * Method which parses the script param profiles and returns collection with profiles dir name. All of the
	 * profiles are stripped from the "profiles/" prefix.
	 * 
	 * @param profileRepo
	 *            - profiles dir names
	 * 
	 * @return the installed profiles to patch
	 */
	private Collection<String> getProfilesToPatch(String profileRepo) {

		// list all installed profiles
		Collection<String> installedProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(this.context);

		// split the profile names and strip the profiles dir prefix
		Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profileRepo, null));

		// build the list of profiles to be patched
		Collection<String> profilesToPatch = OSGiUtils.compileProfilesFromCollection(strippedProfilesDirNameList, installedProfiles);

		return profilesToPatch;
	}

	/*
	 * Before the modifications are applied to the script, the method copies it to the backup folder and adds
	 * an uninstall instruction that restores it.
	 */
	private void backupFile(File filePath, String profileName) throws IOException {

		// backup directory next to the backup store + profileName
		File backupFolder = new File(context.getBackupStore().getParentFile().getCanonicalPath().toString()
				+ System.getProperty("file.separator") + profileName);

		if (!backupFolder.exists()) {
			backupFolder.mkdir();
		}

		File backupFile = new File(backupFolder, filePath.getName());
		OSGiUtils.performCopyToFile(filePath, backupFile);

		// uninstall instruction that transfers the backup back to the script location
		IInstruction instruction = FixFrameworkUtil.createInstruction("transferFile");
		instruction.addArg("source", backupFile.getCanonicalPath());
		instruction.addArg("target", filePath.getCanonicalPath());

		// Uninstalling copies the backup back over the script.
		response.getUnInstallInstructions().add(instruction);
	}

	/**
	 * Retrieve options from instruction entered in modifyJarName string and builds a map with key values for
	 * processing as a pairs. Below figures a possible value of modify string instruction (key=value pairs
	 * separated by '|').
	 * <p>
	 * Example string instruction with keys values pairs:
	 * 
	 * <pre>
	 *   value="portal-jmx-impl.jar=portal-jmx-impl1.3.jar"
	 * </pre>
	 * 
	 * </p>
	 * <p>
	 * The output variable contains key=value sequence pattern. Another one example is:
	 * 
	 * <pre>
	 *  value=' traderUtil  = T-T '
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param instruction
	 *            - the instruction for replacing
	 * @return - a map with jar values to be replaced
	 */
	private Map<String, String> extractOptions(String instruction) {
		// A repeated old jar name keeps the last replacement given, and map order decides the
		// order in which names are tried.
		Map<String, String> optionsMap = new HashMap<String, String>();

		// Retrieve options from instruction entered in modifyOption string.
		Matcher splitModifyMatcher = PATTERN_SPLIT_PARAMETERS.matcher(instruction);

		// pairs are delimited by '|'
		while (splitModifyMatcher.find()) {
			// Only the key is trimmed; the value keeps surrounding spaces, so " T-T " is inserted
			// with its spaces.
			optionsMap.put(splitModifyMatcher.group(1).trim(), splitModifyMatcher.group(2));
		}
		return optionsMap;
	}

	/**
	 * method which mods jar name in setenv.sh or setenv.bat scripts for all lines holding correct jar name.
	 * 
	 * @param scriptPath
	 *            - path to the script to be updated
	 * @param modifyJarNameInstruction
	 *            - the modification instruction
	 * @param scriptBuilder
	 *            - a string builder instance which will hold script content after modification
	 * @return - true if the jar was modified false otherwise
	 * @throws FileNotFoundException
	 */
	private boolean modifyJarName(String scriptPath, String modifyJarNameInstruction, StringBuilder scriptBuilder)
			throws FileNotFoundException {
		return modifyJarName(scriptPath, modifyJarNameInstruction, EMPTY_STRING, scriptBuilder);
	}

	/**
	 * 
	 * method which mods jar name in setenv.sh or setenv.bat scripts for lines holding specific lineToModify
	 * string.
	 * 
	 * @param scriptPath
	 *            - path to the script to be updated
	 * @param modifyJarNameInstruction
	 *            - the modification instruction
	 * @param lineToModify
	 *            - a variable name to search in the corresponding script line in order to determine that the
	 *            line must be changed
	 * @return - true if the jar was modified false otherwise
	 * @throws FileNotFoundException
	 */
	private boolean modifyJarName(String scriptPath, String modifyJarNameInstruction, String lineToModify,
			StringBuilder scriptBuilder) throws FileNotFoundException {

		String newJarName;

		boolean isLineValid;
		boolean classpathUpdated = false;

		File script = new File(scriptPath);

		// A missing script stops the action with an exception instead of being skipped.
		if (!script.exists()) {
			throw new FileNotFoundException("Cannot find setenv script at: " + scriptPath);
		}

		// fetch old and new jar names
		Map<String, String> jarNamesPairs = extractOptions(modifyJarNameInstruction);

		Scanner scriptScanner = new Scanner(script);
		String currentLine = null;

		try {

			while (scriptScanner.hasNextLine()) {
				currentLine = scriptScanner.nextLine();

				if (lineToModify.isEmpty()) {
					// need to modify all lines which contains old values to replace
					isLineValid = !currentLine.isEmpty();

				} else {
					isLineValid = !currentLine.isEmpty() && currentLine.contains(lineToModify);
				}

				if (isLineValid) {
					for (String jarName : jarNamesPairs.keySet()) {
						if (currentLine.contains(jarName)) {

							//example filename: portal-jmx-impl1.4.1.jar
							String replacePattern = String.format("(?=\\Q%s\\E(?:_|-|\\.jar(?:[^a-zA-Z0-9_\\.]|\\Z))).*?(?=\\.jar(?:[^a-zA-Z0-9_\\.]|\\Z))", jarName);
							newJarName = jarNamesPairs.get(jarName);

							addInfoLog("Found line: " + currentLine);

							// The replacement is passed as a regex replacement string, so a '$' or
							// '\' in the new name is interpreted rather than copied.
							currentLine = currentLine.replaceAll(replacePattern, newJarName);

							addInfoLog("Jar file name will be modified to " + currentLine);

							// This is set whenever the line contains the name, even if the pattern
							// matched nothing and the line is unchanged.
							classpathUpdated = true;

						}

					}

				}

				scriptBuilder.append(currentLine);
				// Each line, changed or not, is rebuilt with the platform line separator, so the
				// rewritten file may end lines differently and always ends with a separator.
				scriptBuilder.append(System.getProperty("line.separator"));
			}

		} finally {
			scriptScanner.close();
		}

		return classpathUpdated;

	}

	/**
	 * method which writes the new content to target file.
	 * 
	 * @param file
	 *            - target file
	 * @param content
	 *            - new content
	 * @throws IOException
	 */
	private void overideFile(File file, StringBuilder content) throws IOException {

		// A script that vanished after reading cancels the response instead of writing, while
		// earlier profiles stay modified.
		if (!file.exists()) {
			addErrorLog("Script file does not exist at location " + file.getAbsolutePath()
					+ "! Changes introduced by the update will not be applied to the file!");
			this.response.setStatus(Status.CANCEL_STATUS);
			return;
		}

		FileWriter scriptWriter = null;
		try {

			// Writing uses the platform default encoding and truncates the file before writing.
			scriptWriter = new FileWriter(file, false);
			scriptWriter.write(content.toString());

		} finally {
			if (scriptWriter != null) {
				scriptWriter.close();
			}
		}

	}

	/**
	 * method for adding information message to logger.
	 * 
	 * @param message
	 *            - information message
	 */
	private void addInfoLog(String message) {
		this.context.getLogger().info(message);
	}

	/**
	 * method for adding error message to logger.
	 * 
	 * @param message
	 *            - error message
	 */
	private void addErrorLog(String message) {
		this.context.getLogger().error(message);
	}

}
