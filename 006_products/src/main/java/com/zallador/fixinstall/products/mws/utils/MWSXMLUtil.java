package com.zallador.fixinstall.products.mws.utils;

import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.products.resources.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helpers for the MWS folder layout under installDir: MWS/updates, MWS/updates/fixStaging and
 * MWS/server/<instance>/<folder>. Each folder getter creates its folder when absent.
 */
public class MWSXMLUtil {
	/**
	 * Longest time in milliseconds to wait for updates XML files to be picked up. It is read from
	 * the system property xml.check.waittime; the default 1800000 ms is 30 minutes.
	 */
	public static final long WAIT_TIME_OUT = Long.getLong("xml.check.waittime", 1800000);


	static final String FIX_STAGING_FOLDER_NAME = "fixStaging";
	static final String UPDATES_FOLDER_NAME = "updates";
	public static final String MWS_FOLDER_NAME = "MWS";

	/**
	 * Deletes all xml files in the MWS updates folder.
	 */
	public static void deleteAllXMLFilesInUpdates(String installDir) {
		// getUpdatesFolder creates the folder when absent, so the exists check normally passes.
		File updatesFolder = getUpdatesFolder(installDir);
		if(updatesFolder.exists()) {
			File[] files = updatesFolder.listFiles();
			for(int i=0;i<files.length;i++) {
				// Only files ending in .xml are removed; the fixStaging subfolder and any other
				// files stay.
				if(files[i].getName().endsWith(".xml")) files[i].delete();
			}
		}
	}


	/**
	 * Return true if there are XML in the given directory.
	 *
	 * @return true if there are XMl files else false.
	 */
	public static boolean checkXMLInUpdates(String installDir) {
		List<String> xmlFileList = getXMLFilenamesInUpdates(installDir);
		// True when at least one .xml file is directly inside MWS/updates; subfolders are not
		// searched.
		return xmlFileList.size() > 0;
	}

	/**
	 * Return a list of Xml files in the updates folder of My webmethods server.
	 *
	 * @return List of xml file names.
	 */
	public static List<String> getXMLFilenamesInUpdates(String installDir) {
		List<String> filenames = new ArrayList<String>();

		File updatesFolder = getUpdatesFolder(installDir);
		if(updatesFolder.exists()) {
			File[] files = updatesFolder.listFiles();
			for(int i=0;i<files.length;i++) {
				if(files[i].getName().endsWith(".xml")) {
					filenames.add(files[i].getName());
				}
			}
		}
		return filenames;
	}

	/**
	 * Deletes the contents of fixStaging folder. This is where the files temporarily reside when
	 * processing a fix.
	 */
	public static void deleteFixStagingFolder(String installDir) {
		File updatesStagingFolder = getFixStagingFolder(installDir);
		if(updatesStagingFolder.exists()) {
			File[] files = updatesStagingFolder.listFiles();
			for(int i=0;i<files.length;i++) {
				// Only direct children are deleted; File.delete fails on a non-empty subfolder,
				// and then the staging folder itself is not removed either.
				files[i].delete();
			}
			updatesStagingFolder.delete();
		}
	}

	/**
	 * Move any .xml files that are currently in the fixStaging folder to the updates
	 * folder. This will also delete the files from fixStaging.
	 */
	public static void moveFixStagingToUpdates(String installDir) throws IOException {
		File updatesFolder = getUpdatesFolder(installDir);
		File fixStagingFolder = getFixStagingFolder(installDir);

		// Both folders are created by their getters, so this check normally passes and both exist.
		if(updatesFolder.exists() && fixStagingFolder.exists()) {
			File[] files = fixStagingFolder.listFiles();
			for(int i=0;i<files.length;i++) {
				if(files[i].getName().endsWith(".xml")) {
					File inputFile = new File(fixStagingFolder, files[i].getName());
					File outputFile = new File(updatesFolder, files[i].getName());
					copyFile(inputFile, outputFile);
					// copyFile throws on an IO error; the source is deleted only when the copy exists
					// with the same length as the source.
					if(outputFile.exists() && outputFile.length() == inputFile.length()) inputFile.delete();
				}
			}
		}
	}

	/**
	 * Copies the given file to the fixStaging folder.
	 *
	 * @param sourceFile
	 */
	public static void copyToFixStaging(String installDir, File sourceFile) throws IOException {
		File fixStagingFolder = getFixStagingFolder(installDir);
		// An existing file with the same name in fixStaging is overwritten.
		File stagingFile = new File(fixStagingFolder,sourceFile.getName());
		copyFile(sourceFile, stagingFile);
	}

	/**
	 * Copies the the given file to the instance deploy folder.
	 *
	 * @param sourceFile
	 */
	public static File copyToInstanceDeploy(String installDir, String instanceName, File sourceFile) throws IOException {
		File instanceDeployFolder = getInstanceDeployFolder(installDir, instanceName);
		File deployFolder = new File(instanceDeployFolder, sourceFile.getName());
		copyFile(sourceFile, deployFolder);
		return deployFolder;
	}

	/**
	 * Copies the the given file to the instance updates folder.
	 *
	 * @param sourceFile
	 */
	public static File copyToInstanceUpdates(String installDir, String instanceName, File sourceFile) throws IOException {
		File instanceUpdatesFolder = getInstanceFolder(installDir,instanceName,UPDATES_FOLDER_NAME);
		// getInstanceFolder has already created the folder with mkdirs, so this mkdir has no
		// further effect.
		instanceUpdatesFolder.mkdir();
		File updatesFolderFile = new File(instanceUpdatesFolder, sourceFile.getName());
		copyFile(sourceFile, updatesFolderFile);
		return updatesFolderFile;
	}

	/**
	 * Checks for XML files in updates folder and waits till they are processed.
	 */
	public static void waitTillXMLDeleted(String installDir, String instanceName, IFixLogger logger) throws Exception {

		// Start of the timeout window; every check measures the elapsed time from here against
		// WAIT_TIME_OUT.
		long startTime = new Date().getTime();
		boolean timeoutWaitingForXmlDelete = false;

		// Stays true until a check finds no XML left, which ends the loop below.
		boolean xmlNotDeleted = true;
		//Check if the xml files are present .
		if(checkXMLInUpdates(installDir)) {
			//Sleep for some time .
			MWSUtil.sleepForSometime();
			long currentTime = new Date().getTime();
			long timeLapsed = currentTime-startTime;
			timeoutWaitingForXmlDelete =  timeLapsed > WAIT_TIME_OUT;
			// The loop ends when the files are gone or the timeout has passed; each round logs a
			// wait message.
			while(xmlNotDeleted && !timeoutWaitingForXmlDelete) {
				xmlNotDeleted = checkXMLInUpdates(installDir);
				MWSUtil.sleepForSometime();
				currentTime = new Date().getTime();
				timeLapsed = currentTime-startTime;
				timeoutWaitingForXmlDelete =  timeLapsed > WAIT_TIME_OUT;
				MWSUtil.log(MWSXMLUtil.class, Messages.MWS_WAIT_FOR_FIXES, new Object[] {}, logger);
			}

			 // Only a timeout with files still present leads to the failure path.
			 if(xmlNotDeleted && timeoutWaitingForXmlDelete) {
				List<String> xmlFilenames = getXMLFilenamesInUpdates(installDir);
				// Throw exception if there are .xml files present in updates folder.
				if(xmlFilenames.size() > 0) {
					Object mws_server_components_fail_args[] ={ instanceName };
					MWSUtil.log(MWSXMLUtil.class, Messages.MWS_SERVER_COMPONENTS_FAIL, mws_server_components_fail_args, logger);
					// Joins the names with ", ", for example a.xml, b.xml, for the log message.
					boolean first = true;
					StringBuilder builder = new StringBuilder();
					for (String xmlFilename : xmlFilenames) {
						if (!first) {
							builder.append(", ");
						}
						builder.append(xmlFilename);
						first = false;
					}
					MWSUtil.log(MWSXMLUtil.class, Messages.MWS_SERVER_XML_FILES_IN_UPDATE_FOLDER, new Object[] {builder.toString()}, logger);
					// Build the exception message.
					String message = Messages.bind(Messages.MWS_SERVER_COMPONENTS_FAIL ,mws_server_components_fail_args);
					// Throw exception
					throw new Exception(message);
				}
			}
		}
	}

	public static Document loadDocument(File xmlFile) throws ParserConfigurationException, FileNotFoundException, SAXException, IOException {
		Document doc = null;
		// Returns null when the file does not exist; callers must handle a null Document.
		if(xmlFile.exists()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The FileInputStream opened here is never closed by this method.
			doc = builder.parse((new FileInputStream(xmlFile)));
		}
		return doc;
	}

	public static void writeDocument(File targetFile, Document doc) throws TransformerFactoryConfigurationError, TransformerException, IOException {
		// A null document writes nothing, and no target file is created.
		if(doc != null) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Indented output makes the rewritten XML file readable; node content is unchanged.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			OutputStream fos = new FileOutputStream(targetFile);
			try {
				StreamResult result = new StreamResult(fos);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
			} finally {
				// The flush and close in finally run whether or not transform fails.
				fos.flush();
				fos.close();
			}
		}
	}

	public static void copyFile(File sourceFile, File targetFile) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			// FileOutputStream below creates or truncates the file anyway; the target's parent
			// folder must already exist.
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}

			int len = 0;

			inputStream = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(targetFile);

			// Copies in 1024-byte chunks; len is the count actually read, so the last, shorter
			// chunk is written exactly.
			byte[] buf = new byte[1024];

			while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
				outputStream.write(buf, 0, len);
			}

		} catch (IOException ex) {
			// IO errors are printed and passed on, so callers know the copy did not succeed.
			ex.printStackTrace();
			throw ex;
		} finally{
			try {
				// If closing the input throws, the output stream is not closed.
				if ( inputStream != null) inputStream.close();
				if ( outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public static File getUpdatesFolder(String installDir) {
		String mwsFolderName = MWSUtil.createPath(installDir, MWS_FOLDER_NAME);
		String updatesFolderName = MWSUtil.createPath(mwsFolderName, UPDATES_FOLDER_NAME);
		File updatesFolder = new File(updatesFolderName);
        // Creating the folder here means callers can count on it existing after this call.
        if(!updatesFolder.exists()) updatesFolder.mkdirs();
		return updatesFolder;
	}

	protected static File getFixStagingFolder(String installDir) {
		String mwsFolderName = MWSUtil.createPath(installDir,MWS_FOLDER_NAME);
		// fixStaging lies inside the updates folder, but the XML scans there skip it because its
		// name does not end in .xml.
		String updatesBackupFolderName = MWSUtil.createPath(mwsFolderName, UPDATES_FOLDER_NAME, FIX_STAGING_FOLDER_NAME);
		File fixStagingFolder = new File(updatesBackupFolderName);
	    if(!fixStagingFolder.exists()) fixStagingFolder.mkdirs();
		return fixStagingFolder;
	}

	private static File getInstanceFolder( String installDir, String instanceName, String folderName) {
		String mwsFolderName = MWSUtil.createPath(installDir,MWS_FOLDER_NAME);
		// Path is MWS/server/<instanceName>/<folderName>; missing parents are created with mkdirs.
		String deployFolderName = MWSUtil.createPath(mwsFolderName, "server", instanceName, folderName);
		File deployFolder = new File (deployFolderName);
        if(!deployFolder.exists()) deployFolder.mkdirs();
        return deployFolder;
	}

	public static File getInstanceDeployFolder(String installDir, String instanceName) {
		return getInstanceFolder(installDir, instanceName, "deploy");
	}
}
