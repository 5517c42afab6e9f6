package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;

/**
 * Defines methods which add/modify/remove specified properties to/from the
 * wrapper configuration file.
 */
public class ModifyWrapperConf implements IFixAction
{
	protected IFixActionContext context = null;
	// profiles instruction
	private static final String INSTRUCTION_PROFILES = "profiles";
	private static final String INSTRUCTION_WRAPPER_FILE_NAME = "file";
	protected static final String INSTRUCTION_ADD = "add";
	protected static final String INSTRUCTION_REMOVE = "remove";
	protected static final String INSTRUCTION_MODIFY_KEY = "modifyKey";
	protected static final String INSTRUCTION_MODIFY_VALUE = "modifyValue";
	protected static final String INSTRUCTION_UPDATE_JAR_NAME = "updateJarName";
	
	private static final String WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR = "=";
	private static final String WRAPPER_CONF_COMMENT_CHAR = "#";
	
	private static final String FOLDER_PROFILES = "profiles";
	private static final String FOLDER_PROFILE_CONFIGURATIONS = "configuration";
	private static final String KEY_LINE_SET_PREFIX = "set.";
	/**
	 * Group 1 takes the key and group 2 the value up to the next pipe, so "a=1|b=2" gives a→1 and
	 * b→2. The leading "." in each group lets a key or value start with any one character, so a
	 * key that begins with "=" is kept whole. A value that contains "=" is captured in full, since
	 * only the pipe ends it.
	 */
	private final Pattern patternSplitParameters = java.util.regex.Pattern.compile("(.[^=]+)=(.[^\\|]*)\\|?");
	/**
	 * This placeholder stands in for escaped pipes ("\|") while an instruction is split on bare
	 * pipes, and is turned back into "|" afterwards. An instruction that already holds this exact
	 * text will get a pipe in its place.
	 */
	private static final String ALTERNATION_ESCAPE = "___ALTERNATION_ESCAPE___";
	private static final String PROPERT_NAME_LINE_SEPARATOR = "line.separator";
	
	/**
	 * As a regex, this matches a backslash followed by a pipe, i.e. the two-character escape "\|"
	 * in the instruction text.
	 */
	private static final String REGEX_MATCHING_ESCAPED_PIPE_CHAR = "\\\\\\|";
	private static final String REGEX_MATCHING_PIPE_CHAR = "\\|";
	private static final String PIPE_CHAR = "|";
	
	protected static final String FILE_PATH_SEPARATOR = "/";
	private static final String FILE_EXTENTION_JAR = ".jar";
	/**
	 * As a regex, this matches "\?", an escaped flags marker, so a value can hold a literal "?"
	 * without being read as the start of flags.
	 */
	private static final String REGEX_MATCHING_ESCAPED_FLAGS_MARKER_CHAR = "\\\\\\?";
	private static final String FLAGS_MARKER_CHAR = "?";
	private static final String FLAGS_CONCATENATOR_CHAR = "&";
	private static final String FLAGS_SPLITTER_CHAR = "=";
	private static final String FLAG_OVERWRITE_IF_PROPERTY_EXISTS_KEY = "overwriteIfExists";
	private static final boolean FLAG_OVERWRITE_IF_PROPERTY_EXISTS_DEFAULT_VALUE = true;

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		this.context = context;
		
		String fileName = args.get(INSTRUCTION_WRAPPER_FILE_NAME);
		
		// This only logs; execution continues. A null or empty name then leads to a path that ends
		// at the configuration folder, and reading it fails in getFileContent.
		if (fileName == null || fileName.isEmpty()){
			addInfoLog("Wrapper file name is empty! Update skipped!");
		}
		
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// 1. Get all profiles target folders
		Collection<String> profilesToPatch = getProfilesToPatch(args.get(INSTRUCTION_PROFILES).trim());

		// 2. Get the properties files from each profiles configuration
		//    folder and perform modify operations on it (if the properties exist)
		response.setUnInstallInstruction(new ArrayList<IInstruction>());
		for (String profile : profilesToPatch) {
			this.updateProfile(profile, args, fileName, response);
		}
		
		response.setStatus(Status.OK_STATUS);
		
		return response;
	}
	
	/**
	 * Returns a list of target directories matching the profiles names specified in the instruction's profile parameter
	 * @param profileRepo - name of the profiles to be found; this can be with full name or Ant style name; wildcards are allowed
	 * @return a list of profile target directory names
	 */
	protected Collection<String> getProfilesToPatch(String profileRepo) {
		// 1. Get a collection of all installed profiles
		Collection<String> installedProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(this.context);

		// 2. Compile a dir list of the profiles to be patched
		Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profileRepo, null));

		// 3. Keep the requested profiles which are installed
		Collection<String> profilesToPatch = OSGiUtils.compileProfilesFromCollection(strippedProfilesDirNameList, installedProfiles);

		return profilesToPatch;
	}
	
	/**
	 * Updates the wrapper configuration file according to the instructions.
	 * @param profile - name of the profile to be updated
	 * @param args - update instructions
	 * @param wrapperFileName - name of the wrapper file configuration
	 * @param response - an instance if the fix action response
	 * @throws OSGiActionException - when an error occurrs
	 * @throws IOException - when an error occurrs
	 */
	protected void updateProfile(String profile, Map<String, String> args, String wrapperFileName, IFixActionResponse response) throws OSGiActionException, IOException
	{
		String profileDirPathName = FILE_PATH_SEPARATOR + FOLDER_PROFILES + FILE_PATH_SEPARATOR +  profile;

		File profileRepoFile = new File(this.context.getTargetInstallDir(), profileDirPathName);
		String wrapperFilePath = profileRepoFile.getPath() + FILE_PATH_SEPARATOR  + FOLDER_PROFILE_CONFIGURATIONS + FILE_PATH_SEPARATOR + wrapperFileName;


		List<String> fileContent = getFileContent(wrapperFilePath);
		
		String removeInstruction = args.get(INSTRUCTION_REMOVE);
		String addInstruction = args.get(INSTRUCTION_ADD);
		String modifyKeyInstruction = args.get(INSTRUCTION_MODIFY_KEY);
		String modifyValueInstruction = args.get(INSTRUCTION_MODIFY_VALUE);
		String updateJarNameInstruction = args.get(INSTRUCTION_UPDATE_JAR_NAME);

		boolean propertiesRemoved = false;
		boolean propertiesAdded = false;
		boolean propertiesKeysModified = false;
		boolean propertiesValuesModified = false; 
		boolean jarNamesModified = false; 
		
		// The operations run in a fixed order: remove, add, modifyKey, modifyValue, updateJarName.
		// Each sees the result of the earlier ones, so a key renamed by modifyKey can be matched
		// by modifyValue under its new name.
		if (null != removeInstruction) {
			propertiesRemoved = removeProperties(fileContent, removeInstruction);
		}

		if (null != addInstruction) {
			propertiesAdded = addProperties(fileContent, addInstruction);
		}

		if (null != modifyKeyInstruction) {
			propertiesKeysModified = modifyKey(fileContent, modifyKeyInstruction);
		}

		if (null != modifyValueInstruction) {
			propertiesValuesModified = modifyValue(fileContent, modifyValueInstruction);
		}
		
		if (null != updateJarNameInstruction) {
			jarNamesModified = updateJarName(fileContent, updateJarNameInstruction);
		}
		
		if (propertiesRemoved || propertiesAdded || propertiesKeysModified || propertiesValuesModified || jarNamesModified){
			// Only save the changes if modifications were actually performed
			saveChanges(wrapperFilePath, fileContent, profile, response);
		}
	}
	
	/**
	 * Private method to save the content of an object implementing 
	 * List Collection interface into a file.
	 * @param wrapperFilePath - file path
	 * @param fileContent - content to be written to the file
	 * @param profileName - name of the profile being updated
	 * @param response - the instance of IFixActionResponse
	 * @throws IOException - when an error occurrs
	 */
	protected void saveChanges(String wrapperFilePath,
			List<String> fileContent, String profileName, IFixActionResponse response) throws IOException {
		File wrapperFile = new File(wrapperFilePath);
		
		// The backup is taken before the file is overwritten, so the uninstall instruction
		// restores the pre-update content.
		backupWrapperConfFile(wrapperFile, profileName, response);
		
		StringBuffer content = new StringBuffer();
		for (String line : fileContent ) {
			content.append(line);
			// Every line, including the last, ends with the platform line separator, so the
			// original line endings and a missing final newline are not preserved.
			content.append(System.getProperty(PROPERT_NAME_LINE_SEPARATOR));
		}
		

		overideFile(wrapperFile, content);
	}
	
	protected List<String> getFileContent(String wrapperFilePath)
			throws OSGiActionException {
		Scanner wrapperScanner = null;
		
		List<String> wrapperFileContent = new ArrayList<String>();
		
		try {
			File wrapperFile = new File(wrapperFilePath);
			wrapperScanner = new Scanner(wrapperFile);
			
			// The first Scanner is opened before the charset is known. It is reopened with the
			// declared charset only when the first line is "#encoding=...". An unknown charset
			// name makes the Scanner constructor throw IllegalArgumentException.
			String fileCharset = getFilesCharset(wrapperFile);
			if (fileCharset != null) {
				wrapperScanner.close();
				wrapperScanner = new Scanner(wrapperFile, fileCharset);
			}
			
			// hasNext, not hasNextLine, is the loop test, so reading stops at the last token.
			// Trailing lines holding only whitespace are dropped.
			while(wrapperScanner.hasNext()) {
				wrapperFileContent.add(wrapperScanner.nextLine());
			}
		}
		catch (FileNotFoundException e) {
			addErrorLogAndThrow("File not found!", e);
		}
		finally {
			if (wrapperScanner != null) {
				wrapperScanner.close();
			}
		}
		
		return wrapperFileContent;
	}
	
	/**
	 * Reads the charset from the wrapper file, if a charset line is found at
	 * the beginning of the file. The file will continue to be read using the
	 * default charset, if it doesn't contain a charset line.
	 * 
	 * @param wrapperFile
	 *            - instance of the wrapper file object
	 * @return the charset of the file if present, null otherwise.
	 * @throws FileNotFoundException
	 */
	private String getFilesCharset(File wrapperFile) throws FileNotFoundException {
		Scanner wrapperScanner = null;
		String fileCharset = null;
		String charsetLinePrefix = "#encoding=";
		
		try {
			wrapperScanner = new Scanner(wrapperFile);
			if (wrapperScanner.hasNext()) {
				String charsetLine = wrapperScanner.nextLine();
				if (charsetLine != null && !charsetLine.isEmpty()) {
					charsetLine = charsetLine.trim();
					if (charsetLine.startsWith(charsetLinePrefix)) {
						// Only the first line is examined. Any whitespace between the prefix and
						// the name stays part of the charset name.
						fileCharset = charsetLine.substring(charsetLinePrefix.length());
					} 
				}
			}
		} finally {
			if (wrapperScanner != null) {
				wrapperScanner.close();
			}
		}
		
		return fileCharset;
	}
	
	/**
	 * Adds properties from a set of property/value string pairs separated by a pipe.
	 * @param fileContent - list holding in memory the wrapper configuration file
	 * @param addIntruction - the instruction for adding specified properties to the wrapper configuration file
	 */
	protected boolean addProperties(List<String> fileContent, String addIntruction) {
		boolean isFileContentModified = false;
		Map<String, String> newProperties = extractOptions(addIntruction);
		
		if (newProperties.isEmpty()){
			return isFileContentModified;
		}
		
		// check if the properties already exist in the file
		for (int index = 0; index < fileContent.size(); ++index) {
			String newPropertyValue;
			String currentLine = fileContent.get(index);
			
			if (this.isKeyValuePropertyLine(currentLine)) {
				String propertyKey = currentLine.substring(0, currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR)).trim();
				
				// if the property key is in the list of new properties to add...
				if (newProperties.containsKey(propertyKey)) {
					// The key is removed from the map as it is found, so only keys not already in
					// the file are appended below. A key that appears on several lines is handled
					// only at its first line.
					String newPropertyValueWithFlags = newProperties.remove(propertyKey);
					String propertyFlags;
					boolean isPropertyValueWithFlags = chackIfPropertyValueContainsAppendedFlags(newPropertyValueWithFlags);
					if (isPropertyValueWithFlags) {
						// lastIndexOf is used, so with "a?b?overwriteIfExists=false" only the text
						// after the last "?" is read as flags.
						int indexOfFlagsDelimiter = newPropertyValueWithFlags.lastIndexOf(FLAGS_MARKER_CHAR);
						newPropertyValue = newPropertyValueWithFlags.substring(0, indexOfFlagsDelimiter).trim();
						propertyFlags = newPropertyValueWithFlags.substring(indexOfFlagsDelimiter+1).trim();
					}
					else {
						newPropertyValue = newPropertyValueWithFlags;
						propertyFlags = null;
					}
					String existingPropertyValue = currentLine.substring(currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR)+1).trim();
					// If the existing value equals the requested one, the line is left untouched
					// and nothing counts as modified, so a rerun with the same instruction writes
					// nothing.
					if (!newPropertyValue.equals(existingPropertyValue)) {
						// the property already exists
						Map<String, Boolean> flags = extractFlags(propertyFlags);
						Boolean overwriteIfPropertyExistsValue = flags.get(FLAG_OVERWRITE_IF_PROPERTY_EXISTS_KEY);
						// When no overwriteIfExists flag is given, the default (true) applies, so
						// an existing property is replaced unless the instruction says
						// "?overwriteIfExists=false".
						boolean overwriteIfPropertyExists = overwriteIfPropertyExistsValue != null ? overwriteIfPropertyExistsValue : FLAG_OVERWRITE_IF_PROPERTY_EXISTS_DEFAULT_VALUE;
						if (overwriteIfPropertyExists){
							//... warn and set the new value
							addWarnLog("The property already exist with a different value: "+currentLine+"\n" +
									"Replacing the value with: "+newPropertyValue);
							fileContent.set(index, propertyKey + WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR + newPropertyValue);
							isFileContentModified = true;
						}
						else{
							addWarnLog("The property already exist with a value: "+currentLine+"\n" +
									"It will not be replaced as the "+FLAG_OVERWRITE_IF_PROPERTY_EXISTS_KEY+" flag is not set");
						}
					}
				}
			}
		}
		// add the new properties - copy the properties array where
		// the key value pairs were removed as part of the discovery
		// for already existing properties
		for (Map.Entry<String, String> entry : newProperties.entrySet()) {
			String value = entry.getValue();
		    // New properties are appended at the end of the file in HashMap order, which is not
		    // the order given in the instruction. Any flags are stripped so they never reach the
		    // file.
		    fileContent.add(entry.getKey() + WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR + stripFlagsFromValue(value));
		    isFileContentModified = true;
		}
		
		return isFileContentModified;
	}
	
	/**
	 * @param propertyValueWithFlags - property value appended with flags
	 * @return - property value without flags 
	 */
	private String stripFlagsFromValue(String propertyValueWithFlags) {
		if (chackIfPropertyValueContainsAppendedFlags(propertyValueWithFlags)) {
			int indexOfFlagsDelimiter = propertyValueWithFlags.lastIndexOf(FLAGS_MARKER_CHAR);
			return propertyValueWithFlags.substring(0, indexOfFlagsDelimiter).trim();
		}
		return propertyValueWithFlags;
	}
	
	/**
	 * @param propertyValue - property value to be checked for option flags
	 * @return whether the property value contains an unescaped flags marker
	 */
	private boolean chackIfPropertyValueContainsAppendedFlags(
			String propertyValue) {
		String escapedPropertyValue = propertyValue.replaceAll(REGEX_MATCHING_ESCAPED_FLAGS_MARKER_CHAR, ALTERNATION_ESCAPE);
		// The check is "> 0", not ">= 0", so a "?" at index 0 does not count as a flags marker.
		// The escaped "\?" has already been replaced, so it is never seen here; note that the
		// escape itself is never removed from the value that gets written.
		return escapedPropertyValue.indexOf(FLAGS_MARKER_CHAR) > 0;
	}

	/**
	 * Removes properties stated in the instruction
	 * @param fileContent - list holding in memory the wrapper configuration file
	 * @param removeIntruction - the instruction for removing the specified properties
	 */
	protected boolean removeProperties(List<String> fileContent, String removeIntruction) {
		Set<String> propertiesToBeRemoved = getProperties(removeIntruction);
		
		boolean isFileContentModified = false;
		
		for (Iterator<String> iterator = fileContent.iterator(); iterator.hasNext();) {
			
			// The trimmed line is used only for matching. The iterator removes the original entry,
			// so indentation never affects which line is removed.
			String currentLine = iterator.next().trim();
			
			// property lines - if the line is not a key/value pair proceed safely to its end
			if (!isKeyValuePropertyLine(currentLine)) {
				continue;
			}

			String propertyKey = currentLine.substring(0, currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR)).trim();
			if (propertiesToBeRemoved.contains(propertyKey)) {
				addInfoLog("Property " + propertyKey + " was removed from wrapper file due to modifyWrapperConf method update!");
				iterator.remove();
				isFileContentModified = true;
			}
		}
		
		return isFileContentModified;
	}

	/**
	 * Changes the key of a property to the new value in the key map 
	 * @param fileContent - list holding in memory the wrapper configuration file
	 * @param modifyKeyIntruction - the instruction for renaming the key of specified properties
	 */
	protected boolean modifyKey(List<String> fileContent, String modifyKeyIntruction) {
		Map<String, String> propertiesToBeUpdated = this.extractOptions(modifyKeyIntruction);
		int linesInFile = fileContent.size();
		
		boolean isFileContentModified = false;
		// search for occurrences for each property key to be updated
		for(int index = 0; index < linesInFile; ++index) {
			String currentLine = fileContent.get(index);
			
			// property lines - if the line is not a key/value pair proceed safely to its end
			if (!isKeyValuePropertyLine(currentLine)) {
				continue;
			}
			
			String propertyKey = currentLine.substring(0, currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR)).trim();
			
			if (propertiesToBeUpdated.containsKey(propertyKey)) {
				String propertyValue = currentLine.substring(currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR)+1).trim();
				// The value is trimmed and the line is rebuilt, so any spacing around "=" is lost.
				// The new key comes from the instruction, e.g. "old=new" turns "old=1" into
				// "new=1".
				fileContent.set(index, propertiesToBeUpdated.get(propertyKey) + WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR + propertyValue);
				isFileContentModified = true;
			}
		}
		
		return isFileContentModified;
	}
	
	/**
	 * Modifies the value to of the property keys found to the new value map
	 * @param fileContent - list holding in memory the wrapper configuration file
	 * @param modifyValueInstruction - the instruction for changing the values of the specified properties
	 */
	protected boolean modifyValue(List<String> fileContent, String modifyValueInstruction) {
		Map<String, String> propertiesToBeUpdated = this.extractOptions(modifyValueInstruction);
		int linesSize = fileContent.size();
		
		boolean isFileContentModified = false;
		
		for (int index = 0; index < linesSize; ++index) {
			String currentLine = fileContent.get(index);
			
			// property lines - if the line is not a key/value pair proceed safely to its end
			if (!isKeyValuePropertyLine(currentLine)) {
				continue;
			}
			
			int splitterIndex = currentLine.indexOf(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR);
			String propertyKey = currentLine.substring(0, splitterIndex).trim();
			
			if (propertiesToBeUpdated.containsKey(propertyKey)) {
				String newPropertyValue = propertiesToBeUpdated.get(propertyKey);
				// The current value is compared untrimmed, while the new value was trimmed in
				// extractOptions. So "k= v" differs from "v" and is rewritten as "k=v".
				String currentPropertyValue = currentLine.substring(splitterIndex+1, currentLine.length());
				if (!currentPropertyValue.equals(newPropertyValue)) {
					fileContent.set(index, propertyKey + WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR + newPropertyValue);
					isFileContentModified = true;
				}
			}
		}
		
		return isFileContentModified;
	}
	
	/**
	 * Replaces jar version numbers in set.something properties with the values
	 * from the map jarNamesPairs
	 * @param fileContent - list holding in memory the wrapper configuration file
	 * @param updateJarNameIntruction - the instruction for replacing jar names in the specified properties
	 */
	protected boolean updateJarName(List<String> fileContent, String updateJarNameIntruction){
		int linesSizeInFile = fileContent.size();
		Map<String, String> jarNamesPairs = extractOptions(updateJarNameIntruction);
		
		boolean isFileContentModified = false;
		
		for (int index = 0; index < linesSizeInFile; ++index) {

			String currentLine = fileContent.get(index);
			
			// Only lines starting with "set." are scanned, and a comment never starts that way.
			// The check avoids the prefix test on blank and commented lines.
			if (currentLine.isEmpty() || currentLine.startsWith(WRAPPER_CONF_COMMENT_CHAR)) {
				continue;
			}
			
			// look for 'set.' prefixed lines which contains value of a jar
			if (currentLine.startsWith(KEY_LINE_SET_PREFIX)){
				for (String jarName : jarNamesPairs.keySet()) {
					if (currentLine.contains(jarName)) {
						int currentJarStartIndex = currentLine.indexOf(jarName);
						// The jar end is the first ".jar" after the matched prefix, so with the
						// key "foo_" and a line containing "foo_1.0.jar", currentJarName is
						// "foo_1.0". If there is no ".jar" after the prefix, the index is -1 and
						// substring throws.
						int currentJarEndIndex = currentLine.indexOf(FILE_EXTENTION_JAR, currentJarStartIndex + jarName.length());
						
						String currentJarName = currentLine.substring(currentJarStartIndex, currentJarEndIndex);
						String newJarName = jarNamesPairs.get(jarName);
						if (!currentJarName.equals(newJarName)) {
							// replace changes every occurrence of the old name in the line, not
							// only the one that was located. currentLine is refreshed so that the
							// remaining keys are matched against the updated text.
							String newProperty = currentLine.replace(currentJarName, newJarName);
							addInfoLog("Wraper conf file update! Jar file name was updated. Old name: " + currentJarName + " became " + newJarName);
							fileContent.set(index, newProperty);
							currentLine = newProperty;
							isFileContentModified = true;
						}
					}
				}
			}
		}
		return isFileContentModified;
	}
	
	/**
	 * Backs up the wrapper configuration files to the backup folder specified in the
	 * IFixActionContext instance
	 * @param wrapperConfFilePath - instance of File representing the wrapper conf file path
	 * @param profileName - name of the profile being updated
	 * @param response - an instance of the IFixActionResponse
	 * @throws IOException - when an error occurrs
	 */
	private void backupWrapperConfFile(File wrapperConfFilePath, String profileName, IFixActionResponse response) throws IOException {
		// The backup goes into a folder named after the profile, next to the backup store. A
		// second update of the same file name in the same profile overwrites the earlier backup.
		File backupFolder = new File(context.getBackupStore().getParentFile().getCanonicalPath().toString() + FILE_PATH_SEPARATOR + profileName);
		
		if (!backupFolder.exists()) {
			// mkdir creates only the last folder, so the parent of the backup store must already
			// exist. Its result is not checked.
			backupFolder.mkdir();
		}
		
		File backupFile = new File(backupFolder, wrapperConfFilePath.getName());
		
		OSGiUtils.performCopyToFile(wrapperConfFilePath, backupFile);
		
		IInstruction instruction = FixFrameworkUtil.createInstruction("transferFile");
		instruction.addArg("source", backupFile.getCanonicalPath());
		instruction.addArg("target", wrapperConfFilePath.getCanonicalPath());
		
		response.getUnInstallInstructions().add(instruction);
	}
	
	/**
	 * Returns a map holding the key/value pairs of options received in the instruction. Options are in the format
	 * key1=value1|key2=value2|key3=value3,value4,value5|key4=value6
	 * 
	 * @param instruction to be processed
	 * @return a map with keys as option names and values as option values
	 */
	private Map<String, String> extractOptions(String instruction) {
		Map<String, String> optionsMap = new HashMap<String, String>();

		// escape the alternation char in the instruction with a stub
		String escapedInstruction = instruction.replaceAll(REGEX_MATCHING_ESCAPED_PIPE_CHAR, ALTERNATION_ESCAPE);

		// process the rest of the instruction as usual
		Matcher splitModifyMatcher = patternSplitParameters.matcher(escapedInstruction);

		while (splitModifyMatcher.find()) {
			optionsMap.put(splitModifyMatcher.group(1).trim(), splitModifyMatcher.group(2).replaceAll(ALTERNATION_ESCAPE, "|").trim());
		}

		return optionsMap;
	}
	
	/**
	 * Returns a map holding the key/value pairs of option flags received in the passed string. 
	 * Flag values are converted to Boolean. Flags are in the format
	 * key1=true&key2=false
	 * @param flagsString - appended flags to be processed
	 * @return a map with keys as boolean flag names and values as boolean flag values
	 */
	private Map<String, Boolean> extractFlags(String flagsString) {
		Map<String, Boolean> flagsMap = new HashMap<String, Boolean>();
		
		if (isNullOrEmpty(flagsString)) {
			return flagsMap;
		}
		
		String[] flags = flagsString.split(FLAGS_CONCATENATOR_CHAR);
		for (String flag : flags) {
			String[] keyAndValue = flag.split(FLAGS_SPLITTER_CHAR);
		    // Each flag must have the form key=value. A flag with no "=" makes keyAndValue[1]
		    // throw ArrayIndexOutOfBoundsException. Boolean.valueOf gives false for any text other
		    // than "true", ignoring case.
		    flagsMap.put(keyAndValue[0], Boolean.valueOf(keyAndValue[1]));
		}
		
		return flagsMap;
	}
	
	private boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
	
	/**
	 * Checks whether a string is a key value pair present in a properties file.
	 * 
	 * @param currentLine - the string to be checked
	 * @return true if the string is not empty and it either contains 
	 * the character used to split a properties file property from its value
	 * and it is not a commented line; false otherwise.
	 */
	private boolean isKeyValuePropertyLine(String currentLine){
		// A line with "=" anywhere counts, including one whose key part is empty, such as "=x".
		return !currentLine.isEmpty()
				&& !currentLine.startsWith(WRAPPER_CONF_COMMENT_CHAR)
				&& (currentLine.contains(WRAPPER_CONF_PROPERTIES_SPLITTER_CHAR));
	}

	/**
	 * @param instruction to be processed
	 * @return set of properties separated by the pipe delimiter
	 */
	private Set<String> getProperties(String instruction) {
		Set<String> properties = new HashSet<String>();

		// escape the alternation char in the instruction with a stub
		String escapedInstruction = instruction.replaceAll(REGEX_MATCHING_ESCAPED_PIPE_CHAR, ALTERNATION_ESCAPE);
		// process the rest of the instruction as usual
		String[] propertiesList = escapedInstruction.split(REGEX_MATCHING_PIPE_CHAR);

		for (String property : propertiesList) {
			properties.add(property.replaceAll(ALTERNATION_ESCAPE, PIPE_CHAR).trim());
		}
		return properties;
	}
	
	/**
	 * Overrides the current content of a file with the content in a StringBuffer instance
	 * @param file - the file that should be overriden
	 * @param content - a String buffer holding the content to which the file should be overriden
	 * @throws IOException - when an error occurrs.
	 */
	private void overideFile(File file, StringBuffer content) throws IOException {
		// A file that is missing at write time is skipped with an info log rather than an error.
		if (!file.exists()) {
			addInfoLog("Wrapper configuration file does not exist at location " + file.getAbsolutePath() + "! Changes introduced by the update will not be applied to the file!");
			return;
		}
		
		Writer wrapperWriter = null;
		try {
			// This writes in the charset read from the "#encoding=" line, or in the platform
			// default charset when the file has no such line.
			String fileCharset = getFilesCharset(file);
			wrapperWriter = fileCharset != null ? new OutputStreamWriter(new FileOutputStream(file, false), fileCharset) : new FileWriter(file, false);
			wrapperWriter.write(content.toString());
		}
		finally {
			if (wrapperWriter != null) {
				wrapperWriter.close();
			}
		}
	}
	
	protected void addInfoLog(String message) {
		this.context.getLogger().info(message);
	}
	
	protected void addWarnLog(String message) {
		this.addWarnLog(message, null);
	}
	
	protected void addWarnLog(String message, Throwable e) {
		this.context.getLogger().warn(message, e);
	}
	
	protected void addErrorLogAndThrow(String errorMessage, Throwable e) throws OSGiActionException {
		this.context.getLogger().error(errorMessage, e);
		// The cause is logged but not chained into the thrown exception.
		throw new OSGiActionException(errorMessage);
	}

	@Override
	public String getName() {
		return "modifyWrapperConf";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}
	
	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		return null;
	}

}
