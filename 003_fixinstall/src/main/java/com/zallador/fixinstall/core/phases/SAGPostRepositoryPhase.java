/*
 * Abstract provisioning phase that runs after a repository has been assembled. It copies the
 * repository's parts to a destination and then clears the work-area temporaries. execute stores
 * the units, context and monitor, calls the subclass copy step and then cleanup, and logs and
 * rethrows any failure. The getters only return real values once execute has run. The phase can
 * also rebuild content_sag.jar. It loads the existing XML, or starts a new Fixes root, and appends
 * one Fix element per fix-type unit from a scan of that unit's zip under binary. The document is
 * then written back as the jar's only entry.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.FixContent;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SAGPostRepositoryPhase extends SAGProvPhase
{
	
	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostRepositoryPhase.class);
	
	/**
	 * Directory names under the sum home's work area; cleanupTemporaryDirectories resolves each of
	 * them as <sumHome>/workarea/<name>.
	 */
	public static final String WORKAREA = "workarea";
	public static final String LAUNCHER_DIR = "Launcher";
	public static final String REPO_TEMP = "repoTemp";
	public static final String REPO_CACHE = "repoCache";
	
	/**
	 * Repository subdirectory names; getFixPackage looks up fix zips under BINARY.
	 */
	public static final String BINARY = "binary";
	public static final String PLUGINS = "plugins";
	public static final String FEATURES = "features";
	public static final String README = "readme";
	public static final String FULL_REPO = "full_repo";
	
	/**
	 * CONTENT_SAG_JAR is the metadata archive that regenerateFixContentMetadata reads and
	 * rewrites, and CONTENT_SAG_XML is the name of the single entry it writes into it.
	 */
	public static final String CONTENT_JAR = "content.jar";
	public static final String ARTIFACTS_JAR = "artifacts.jar";
	public static final String CONTENT_SAG_JAR = "content_sag.jar";
	public static final String CONTENT_SAG_XML = "content_sag.xml";
	
	public static final String COMPONENTS = "components";
	
	/**
	 * Set by inititialize from execute and null before that; getUnits hands out copies of it.
	 */
	private Collection<IInstallableUnit> units;
	private SAGProvContext context;
	private IProgressMonitor monitor;

	protected SAGPostRepositoryPhase(String phaseId,
			IProvisioningAgent agent)
	{
		super(phaseId, agent);
	}
	
	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit,
			Map<String, Object> params)
	{
		logger.debug("->getActions");
		logger.debug("<-getActions");
		// An empty list means no per-unit actions run, so all of this phase's work happens in
		// execute.
		return new ArrayList<FixActionWrapper>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> units, SAGProvContext context, IProgressMonitor monitor) throws Exception
	{
		try
		{
			// Must run first, because subclasses read the units, context and monitor through the
			// getters during the copy step.
			inititialize(units, context, monitor);
			copyRepositoryPartsAndComponentsToDestination();
			// Reached only if the copy step succeeds; after a failure the temporary directories
			// are left in place.
			cleanupTemporaryDirectories();
		}
		catch (Exception e)
		{
			logger.error("Something went wrong during creating the repository", e);
			// The same exception is rethrown after logging, so the caller still sees the failure.
			throw e;
		}
	}
	
	protected abstract void copyRepositoryPartsAndComponentsToDestination() throws Exception;
	
	/**
	 * Cleanup the temporary directories of the work area
	 */
	protected void cleanupTemporaryDirectories() throws IOException
	{
		// The trailing separator lets each name be appended directly, giving for example
		// <sumHome>/workarea/repoCache.
		String workAreaDir = context.getSumHome() + File.separator + WORKAREA + File.separator;
		File cacheDir = new File (workAreaDir + REPO_CACHE);
		CommonFileUtil.cleanupRepoDir(cacheDir);
		
		File repoDir = new File (workAreaDir + REPO_TEMP);
		CommonFileUtil.cleanupRepoDir(repoDir);
		
		File launcherTemp = new File(workAreaDir+LAUNCHER_DIR);
		// Unlike the two repository directories, the launcher directory is removed by a recursive
		// delete on its path.
		FileUtil.deleteFilesRecursively(launcherTemp.toPath());

	}
	
	/**
	 * Gets a copy of the chosen IInstallableUnits
	 * @return a collection of chosen IInstallableUnits
	 */
	protected Collection<IInstallableUnit> getUnits()
	{
		// Returns a new set, so callers can change it without touching the phase's stored units;
		// calling this before execute throws NullPointerException, because HashSet rejects a null
		// collection.
		return new HashSet<IInstallableUnit>(this.units);
	}
	
	/**
	 * Gets context
	 * @return context
	 */
	protected SAGProvContext getContext()
	{
		return this.context;
	}
	
	/**
	 * Gets progress monitor
	 * @return progress monitor
	 */
	protected IProgressMonitor getMonitor()
	{
		return this.monitor;
	}
	/**
	 * Never throws: any failure comes back as an ERROR status. A failure for one unit inside
	 * createFixElements is only logged, so the result can be OK even when some fixes are missing
	 * from the XML.
	 */
	public IStatus regenerateFixContentMetadata(Collection<IInstallableUnit> lstFixAndCdIus, File dirRepo)
	{
	    logger.info("STARTED regenerateFixContentMetadata for ius:" + lstFixAndCdIus);
		try 
	    {
				
			File fileSagMetadataFile = new File(dirRepo, CONTENT_SAG_JAR);
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off and entity references are
			// not expanded when the existing XML is parsed.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			if(fileSagMetadataFile.exists())
			{
				try(JarInputStream jis = new JarInputStream(new FileInputStream(fileSagMetadataFile)))
				{
					// Only the first entry of the jar is parsed; writeDocumentToXML always writes
					// the XML as that single entry.
					jis.getNextJarEntry();
					doc = dBuilder.parse(jis);
				}
			}
			else
			{
				// With no jar present, the document starts as an empty Fixes root;
				// createFixElement appends to it through getDocumentElement.
				doc = dBuilder.newDocument();
				Element root = doc.createElement("Fixes");
				doc.appendChild(root);
			}
			
			for (IInstallableUnit iu: lstFixAndCdIus)
			{
				if (!CoreUtil.isSagFixUnit(iu)) 
				{
					continue; // we only want to create content xml of fix type IUs
				}
				createFixElements(iu, doc, dirRepo);
			}
	    			
			// The whole document is written, old Fix elements plus new ones. Elements are only
			// ever appended and never matched against existing ones, so a unit processed twice
			// yields two Fix elements.
			writeDocumentToXML (doc, fileSagMetadataFile);
			logger.info("FINISHED regenerateFixContentMetadata() ius:" + lstFixAndCdIus);
	        return new Status(IStatus.OK, "com.zallador.fixinstall.core","OK Regenerated fix content xml" );
	    } 
	    catch (Exception e) 
	    {
			logger.error(e.getMessage(), e);
	    	return new Status(IStatus.ERROR, "com.zallador.fixinstall.core","Regenerating Fix Content xml failed with exception:" + e.getMessage(), e);
	    } 
	}	    
	    
	/**
	 * Writes the node through a JAXP identity transformer as indented UTF-8 XML with an indent of
	 * four. The content-handler property names the Xalan serializer class.
	 */
	public static void dumpDOM(org.w3c.dom.Node n, java.io.OutputStream out) throws javax.xml.transform.TransformerFactoryConfigurationError, javax.xml.transform.TransformerException
	{						
		// prepare the DOM document for writing
		javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(n);
		javax.xml.transform.stream.StreamResult sr = new javax.xml.transform.stream.StreamResult(out);							
		javax.xml.transform.TransformerFactory trf = javax.xml.transform.TransformerFactory.newInstance();
		
		javax.xml.transform.Transformer tr = trf.newTransformer();
		tr.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
		tr.setOutputProperty(javax.xml.transform.OutputKeys.METHOD,"xml");
		tr.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
		tr.setOutputProperty("{http://xml.apache.org/xslt}content-handler","org.apache.xalan.serialize.SerializerToXML");
		tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		tr.transform(source,sr);
	}
	
	/**
	 * Opening the FileOutputStream truncates the jar, which is then rebuilt as a zip holding only
	 * CONTENT_SAG_XML.
	 */
	private void writeDocumentToXML(Document doc, File sagMetadataFile) throws Exception 
	{
		
		ZipEntry entry = new ZipEntry(CONTENT_SAG_XML);
		// Resources close in reverse order: the writer is flushed into the open entry before the
		// zip stream finishes and the file is closed.
		try(FileOutputStream fos = new FileOutputStream(sagMetadataFile); ZipOutputStream outputStream = new ZipOutputStream(fos);
			OutputStreamWriter os = new OutputStreamWriter(outputStream, java.nio.charset.Charset.availableCharsets().get("UTF-8")))
		{
			outputStream.putNextEntry(entry);
			// On IBM Java the Xalan serializer is tried first, writing through the UTF-8 writer.
			// If it fails, dumpDOM writes straight to the zip stream.
			if(CoreUtil.isIBMJava())
			{
			    if(!serializeDomIbmIfExists(doc, os))
			    {
    				// Fallback option
    				dumpDOM(doc,outputStream);
			    }
			}
			else
			{
				dumpDOM(doc,outputStream);
			}
		}
		catch(Exception e)
		{
			logger.err(getClass(), "Exception when generating fix content xml", e);
			// Rethrown so that regenerateFixContentMetadata turns the failure into an ERROR
			// status.
			throw e;
		}
	}

	/**
	 * Returns false instead of throwing, which lets writeDocumentToXML fall back to dumpDOM.
	 */
	private boolean serializeDomIbmIfExists(Document doc, Writer outputStream)
	{
		logger.debug("->serializeDomUsingXalanIfExists");
		try
		{
			serializeDom(doc, outputStream);
		}
		catch(Exception e)
		{
			logger.err(getClass(),"Could not write fix contents file: "+e.getMessage(),e);
			logger.debug("<-serializeDomUsingXalanIfExists");
			return false;
		}
		return true;
	}
	
	private void serializeDom(Document doc, Writer out) throws IOException
	{
		logger.debug("-> serializeDom");
		
		Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
		Serializer sfac = SerializerFactory.getSerializer(props);
		sfac.setWriter(out);
		sfac.asDOMSerializer().serialize(doc);
        logger.debug("<- serializeDom");
	}
	
	/**
	 * Each fix becomes a Fix element under the root, with fixName and fixVersion attributes and
	 * DownloadSize, FilesCount and FixContents children.
	 */
	private void createFixElement(Document doc, FixContent fixData) {

	    Element fixesElement = doc.getDocumentElement();
	    Element fixElement = doc.createElement("Fix");
	    fixElement.setAttribute("fixName", fixData.getFixName());
	    fixElement.setAttribute("fixVersion", fixData.getFixVersion());
	    fixesElement.appendChild(fixElement);

	    Element downloadSize = doc.createElement("DownloadSize");
	    fixElement.appendChild(downloadSize);
	    downloadSize.setTextContent(Long.toString(fixData.getDownloadSize()));

	    Element filesCount = doc.createElement("FilesCount");
	    fixElement.appendChild(filesCount);
	    filesCount.setTextContent(Integer.toString(fixData.getFilesCount()));

	    Element fixContentsElement = doc.createElement("FixContents");
	    fixElement.appendChild(fixContentsElement);
	    // The list's toString gives text such as "[a+10+5, b+20+6]"; removing the first and last
	    // characters leaves "a+10+5, b+20+6". An empty list gives "[]", which becomes an empty
	    // string.
	    String fixContent = fixData.getFixContentList().toString();
	    
	    // remove starting [ and ending ]
	    fixContent = fixContent.substring(1, fixContent.length() - 1);
	    fixContentsElement.setTextContent(fixContent);
	}
	
	public File getFixPackage(String fixName, String fixVersion, File dirRepo) throws FileNotFoundException {
	    String fixNameVersion = fixName + "_" + fixVersion;
	    // Example: id "X" and version "1.0.0" resolve to <dirRepo>/binary/X_1.0.0.
	    File repoFixPackage = new File(dirRepo,  "/" + BINARY + "/" + fixNameVersion);
	    if (!repoFixPackage.exists()) {
	        throw new FileNotFoundException("Fix package not found for fix:" + fixNameVersion);
	    }
	    return repoFixPackage;
	}
	/**
	 * Read fix data returning FixContent object that has file count, total download fix size and list of fix content files.
	 * @param iu iu
	 * @param dirRepo repository directory
	 * @return FixContent object
	 * @throws Exception if the fix contents cannot be read
	 */
	public FixContent getFixData(IInstallableUnit iu, File dirRepo) throws Exception {
	    FixContent fixData = new FixContent(iu.getId(), iu.getVersion().toString());
	    // This call is outside the try block, so a missing package propagates as
	    // FileNotFoundException and is not wrapped by the catch below.
	    File fixFile = getFixPackage(iu.getId(), iu.getVersion().toString(), dirRepo);
	    ZipFile zipFile = null;
	    int fileCount = 0;
	    // Holds the last entry read successfully, so the error message can show how far
	    // enumeration got before it failed.
	    ZipEntry entrLastOk = null;
	    try
	    {
    	    zipFile = new ZipFile(fixFile, ZipFile.OPEN_READ);
    	    
    	    ArrayList<String> fixContent = new ArrayList<String>();
    	    Enumeration<? extends ZipEntry> e = zipFile.entries();
    	    while (e.hasMoreElements()) {
    	        ZipEntry entry = e.nextElement();
    	        
    	        // exclude directory entries  
    	        if (!entry.isDirectory()) {
    	            // Only file entries are counted and listed. ZipEntry reports -1 for a size or
    	            // time it does not know, and that -1 goes into the "name+size+time" string
    	            // unchanged.
    	            fileCount++;
    	            long time = entry.getTime();
    	            long size = entry.getSize();
    	            fixContent.add(entry.toString() + "+" + size + "+" + time);
    
    	        }
    	        // store last entry
    	        entrLastOk = entry;
    	    }
    	    // create FixContent object
    	    fixData.setFilesCount(fileCount);
            // The download size is the length of the package file itself, not the sum of its entry
            // sizes.
            fixData.setDownloadSize(fixFile.length());
            fixData.setFixContentList(fixContent);
	    }
	    catch(Exception e)
	    {
            throw new Exception("Cannot get fix contents for iu:" + iu.getId() + " ver:" + iu.getVersion() + " file:" + fixFile.getAbsolutePath() +
                    " exists:" + fixFile.exists() + (entrLastOk != null ? " last Ok entry was = " + entrLastOk.getName() : ""), e);
	    }
	    finally
	    {
    	    if (zipFile != null) {
    	        // The zip is closed whether reading succeeded or failed.
    	        zipFile.close();
    	    }
	    }
	    return fixData;
	}

    /**
     * A failure here is logged and swallowed: that fix is left out of the document and
     * regeneration goes on with the next unit.
     */
    private void createFixElements(IInstallableUnit iu, Document doc, File dirRepo)
    {
        try
        {
            FixContent fixData = getFixData(iu, dirRepo);
            createFixElement(doc, fixData);
        }
        catch (Exception e)
        {
            String message = "Exception during getting fix data:" + e.getMessage();
            logger.error(message);
        }
   }

	/**
	 * Initialize phase's private data members
	 * @param units units
	 * @param context context
	 * @param monitor progress monitor
	 */
	private void inititialize(Collection<IInstallableUnit> units,
			SAGProvContext context, IProgressMonitor monitor) {
		// Copies the incoming collection, so later changes by the caller do not affect this phase.
		this.units = new HashSet<IInstallableUnit>(units);
		this.context = context;
		this.monitor = monitor;
	}

}
