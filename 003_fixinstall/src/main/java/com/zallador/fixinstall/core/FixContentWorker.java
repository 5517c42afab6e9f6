/*
 * Downloads a fix-content jar from the fix repository into a work directory under the home
 * directory, and looks up one fix's details in it by streaming the jar's first zip entry as XML.
 * For http and https, downloadFixContent uses a download tool that writes a temp file, then
 * renames it over the local file. For other protocols it sends an ECF retrieve request and blocks
 * on the shared lock until the inner DownloadJob receives the done event, sets isDone and
 * notifies. The delete and rename steps in both paths, and getFixContent, hold that same lock.
 * logProcessedFixContents separately logs the entry names of each fix archive in a provisioning
 * plan's additions.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.core.security.Callback;
import org.eclipse.ecf.core.security.CallbackHandler;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.NameCallback;
import org.eclipse.ecf.core.security.ObjectCallback;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.filetransfer.FileTransferJob;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class FixContentWorker {

	/**
	 * XML names read from the content file; a Fix start element is matched with a literal, while
	 * its end is matched with FIX_TAG_NAME.
	 */
	private static final String FIX_NAME_ATTR = "fixName";
	private static final String FIX_VERSION_ATTR = "fixVersion";
	private static final String FIX_TAG_NAME = "Fix";
	private static final String FIX_DOWNLOAD_SIZE_TAG = "DownloadSize";
	private static final String FIX_FILES_COUNT_TAG = "FilesCount";
	private static final String FIX_CONTENTS_TAG = "FixContents";

	private static final IFixLogger logger = LoggerFactory.getLogger(FixContentWorker.class);

	private AppContext appContext;
	/**
	 * The http branch and DownloadJob both download to the temp name and only then rename it to
	 * sagContentName.
	 */
	String sagContentName = "content_sag.jar";
	String sagContentTempName = "content_sag_temp.jar";
	String workDataDirName = "workdata";
	/**
	 * Stays null for an uninstall or when the repository URI cannot become a URL;
	 * downloadFixContent then logs and stops before any transfer.
	 */
	private URL p2URL;
	/**
	 * Guards deleting and renaming the local file, reading it in getFixContent, and the isDone
	 * wait/notify handshake with DownloadJob.
	 */
	private Object lock;
	/**
	 * Set by DownloadJob on the done event and reset to false once downloadFixContent has seen it,
	 * so the next download waits again.
	 */
	boolean isDone = false;

	public FixContentWorker(AppContext appContext) {
		this.appContext = appContext;

		try {
			if (appContext.getAction() != AppAction.UNINSTALL) {
				p2URL = this.appContext.getFixRepo().getURI().toURL();
			}
		} catch (MalformedURLException e) {
			logger.error("Cannot parse fix uri to url: " + this.appContext.getFixRepo().getURI());
		}

		lock = new Object();

		// mkdir creates only the last directory, so the home directory must already exist; a
		// failure is only logged.
		try {
			if (!this.getParentDir().exists()) {
				boolean created = this.getParentDir().mkdir();
				if (!created) {
					logger.warn("Error in creating directory:" + this.getParentDir().getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	private URL getRemoteURL() throws Exception {
		String filePath = p2URL.getFile();
		URL fixContentDownloadJARURL = null;
		if (!p2URL.getProtocol().equals("http") && !p2URL.getProtocol().equals("https")) {
			fixContentDownloadJARURL = new URL("jar", null, filePath + this.sagContentName);
		} else {
			fixContentDownloadJARURL = new URL(p2URL,
					filePath + '/' + this.sagContentName);
		}
		return fixContentDownloadJARURL;
	}

	private File getParentDir() {
		return new File(Settings.getSumHomeDir(), this.workDataDirName);
	}

	public File getLocalFile() {
		return new File(getParentDir(), sagContentName);
	}


	/**
	 * Every failure is logged and swallowed, so a caller can only tell success by whether
	 * getLocalFile() exists afterwards.
	 */
	public void downloadFixContent() {
		logger.debug("->downloadFixContent");

		IRetrieveFileTransferContainerAdapter adapter = null;

		try {
			IContainer container = ContainerFactory.getDefault().createContainer("ecf.base");
			adapter = container.getAdapter(IRetrieveFileTransferContainerAdapter.class);

			// Connect context is prepared to authenticate
			String protocol = "";
			// An uninstall context never sets p2URL, so the download ends here with a logged
			// MalformedURLException.
			if (this.p2URL == null) {
				MalformedURLException urlEx = new MalformedURLException();
				logger.error("P2URL is null :", urlEx);
				throw urlEx;
			} else {
				protocol = this.p2URL.getProtocol();
			}

			boolean isHttp = protocol.equals("http") || protocol.equals("https");
			if (isHttp) {
				adapter.setConnectContextForAuthentication(new IConnectContext() {

					@Override
					public CallbackHandler getCallbackHandler() {
						return new CallbackHandler() {
							public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
								// The handler expects the name callback first and the object
								// callback second; any other order or type throws
								// ClassCastException. Credentials are read from the session each
								// time authentication is requested.
								NameCallback userNameCallback = (NameCallback) callbacks[0];
								ObjectCallback pwdCallback = (ObjectCallback) callbacks[1];

								userNameCallback.setName(appContext.getEmpowerSession().getHtAuthUserId());
								pwdCallback.setObject(appContext.getEmpowerSession().getHtAuthPassword());
							}
						};
					}
				});
			} else if (protocol.equals("jar")) {
				// For jar URLs a context with no callback handler is set, so no credentials are
				// supplied.
				adapter.setConnectContextForAuthentication(new IConnectContext() {

					@Override
					public CallbackHandler getCallbackHandler() {
						return null;
					}
				});
			}

			URL remoteUrl = getRemoteURL();

			if (isHttp) {
				// using Downtool for HTTP/HTTPS
				String server = remoteUrl.getProtocol() + "://" + remoteUrl.getHost();
				DownToolKeepAliveResumeRevertLastBytes downTool = CoreUtil.getDownTool(server, logger);

				final File localFile = this.getLocalFile();
				final File tempFile = new File(getParentDir(), sagContentTempName);
				final URI uri = new URI(remoteUrl.toString());

				// Removing the old file under the lock means a concurrent getFixContent reports
				// "not available" instead of reading a stale or half-replaced file. A failed
				// delete, such as on a first run with no file, only warns.
				synchronized (lock) {
					if (!localFile.delete()) {
						logger.warn("Cannot delete old fix content file:" + localFile.getAbsolutePath());
					}
				}

				downTool.setHasToResume(false);
				downTool.retriableDownload(uri, tempFile);
				// The rename runs under the lock so readers see either no file or the complete new
				// file.
				synchronized (lock) {
					CommonFileUtil.rename(tempFile, localFile);
				}
			} else {
				FileIDFactory fileIDFactory = FileIDFactory.getDefault();
				IFileID id = fileIDFactory.createFileID(adapter.getRetrieveNamespace(), remoteUrl);

				// The job doubles as the transfer listener whose handler writes the temp file and
				// signals completion.
				DownloadJob job = new DownloadJob();
				adapter.sendRetrieveRequest(id, job, null);

				// The loop re-checks isDone after each wakeup. If no done event ever arrives, this
				// thread waits indefinitely.
				if (!isDone) {
					synchronized (lock) {
						while (!this.isDone) {
							lock.wait();
						}
					}
				}
				isDone = false;
			}
		} catch (Exception ex) {
			logger.warn("Error occurred in downloadFixContent", ex);
		} finally {
			logger.debug("<-downloadFixContent");
		}
	}

	/**
	 * Returns null when the zip's first entry cannot be read or no Fix element matches both name
	 * and version. Otherwise it returns the details of the first match.
	 */
	FormattedFixContent getFormattedFixContent(String fixName, String fixVersion) throws Exception {
		FormattedFixContent fixContent = null;
		File contentFile = getLocalFile();
		try (FileInputStream fis = new FileInputStream(contentFile);
				ZipInputStream inputStream = new ZipInputStream(fis)) {
			try {
				// Only the first entry is read; the XML reader below consumes this entry's bytes,
				// whatever the entry is named.
				inputStream.getNextEntry();
			} catch (ZipException zipError) {
				logger.error("Zip file " + contentFile.getAbsolutePath() + " is broken.", zipError);
				return null;
			} catch (java.io.IOException ioError) {
				logger.error("Content_sag.xml file in " + contentFile.getAbsolutePath() + " does not exist.", ioError);
				return null;
			}

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Protecting against XXE (javax.xml.stream.XMLInputFactory)
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

			XMLEventReader xmlEventReader = factory.createXMLEventReader(inputStream);

			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();
				if (xmlEvent.isStartElement()) {
					StartElement startElement = xmlEvent.asStartElement();
					QName q_name = startElement.getName();

					// Matching uses the trimmed local part, so a namespace prefix on Fix is
					// ignored.
					if ((q_name != null) && (q_name.getLocalPart().trim().equals("Fix"))) {
						Attribute idAttributeValue = startElement.getAttributeByName(new QName(FIX_NAME_ATTR));
						if ((idAttributeValue == null) || (idAttributeValue.getValue() == null)) {
							continue;
						}
						String iuName = idAttributeValue.getValue();
						/* if iu name and fix name are not equal, skip content parsing */
						if (!Objects.equals(fixName, iuName)) {
							continue;
						}
						Attribute versionAttr = startElement.getAttributeByName(new QName(FIX_VERSION_ATTR));
						if ((versionAttr == null) || (versionAttr.getValue() == null)) {
							continue;
						}
						String iuVer = versionAttr.getValue();
						/* if iu version and fix version are not equal, skip content parsing */
						if (!Objects.equals(iuVer, fixVersion)) {
							continue;
						}

						// The reader sits just past the matching Fix start tag; the helper
						// consumes up to its end tag, and the loop stops at the first match.
						fixContent = readXmlPartAndReturnFormattedFixContent(xmlEventReader, fixName, fixVersion);
						break;
					}
				}
			}
		}

		return fixContent;
	}

	/**
	 * Collects DownloadSize, FilesCount and FixContents until the closing Fix tag. It always
	 * returns an object, leaving a field unset when its tag is absent, empty or unparsable; such
	 * problems are only logged.
	 */
	FormattedFixContent readXmlPartAndReturnFormattedFixContent(
			XMLEventReader xmlEventReader,
			String fixName,
			String fixVersion)
					throws XMLStreamException {

		FormattedFixContent formattedFixContent = new FormattedFixContent();
		while (xmlEventReader.hasNext()) {

			XMLEvent internalXmlEvent = xmlEventReader.nextEvent();
			if (internalXmlEvent.isStartElement()) {
				StartElement internalStartElement = internalXmlEvent.asStartElement();
				QName elementName = internalStartElement.getName();

				if ((elementName == null) || (elementName.getLocalPart() == null)) {
					continue;
				}

				String errorMsg;
				if (elementName.getLocalPart().trim().equals(FIX_DOWNLOAD_SIZE_TAG)) {
					errorMsg = String.format("Download size value is missing. Fix name: %s, Fix version: %s",
							fixName, fixVersion);
					// The value is taken from the single event right after the start tag. Text
					// such as "1048576" parses to 1048576, while text with surrounding whitespace
					// fails to parse and is logged.
					XMLEvent downloadSizeEvent = xmlEventReader.nextEvent();
					if (downloadSizeEvent.isEndElement()) {
						logger.error(errorMsg);
						// An empty element yields its end tag as the next event. That event is
						// consumed here, so the outer loop does not see it.
						continue;
					}
					String downloadSizeStr = downloadSizeEvent.toString();

					if (downloadSizeStr != null) {
						try {
							long downloadSize = Long.valueOf(downloadSizeStr);
							formattedFixContent.setDownloadSize(downloadSize);
						} catch (NumberFormatException parseError) {
							errorMsg = "Cannot parse download size value to long: %s . Fix name: %s, Fix version: %s. Because: %s";
							logger.error(String.format(errorMsg, downloadSizeStr, fixName, fixVersion, parseError.toString()),
									parseError);
						}
					} else {
						logger.error(errorMsg);
					}
				} else if (elementName.getLocalPart().trim().equals(FIX_FILES_COUNT_TAG)) {
					errorMsg = String.format("Files count value is missing. Fix name: %s, Fix version: %s",
							fixName, fixVersion);
					XMLEvent filesCountEvent = xmlEventReader.nextEvent();
					if (filesCountEvent.isEndElement()) {
						logger.error(errorMsg);
						continue;
					}
					String filesCountStr = filesCountEvent.toString();

					if (filesCountStr != null) {
						try {
							// Same single-event rule as DownloadSize, parsed as int; values beyond
							// int range raise NumberFormatException and are only logged.
							int filesCount = Integer.parseInt(filesCountStr);
							formattedFixContent.setFilesCount(filesCount);
						} catch (NumberFormatException parseError) {
							errorMsg = "Cannot parse files count value to int: %s . Fix name: %s, Fix version: %s. Because: %s";
							logger.error(String.format(errorMsg, filesCountStr, fixName, fixVersion, parseError.toString()),
									parseError);
						}
					} else {
						logger.error(errorMsg);
					}
				} else if (elementName.getLocalPart().trim().equals(FIX_CONTENTS_TAG)) {
					StringBuilder sb = new StringBuilder();
					// Every event up to the first end element is appended in string form. That end
					// is FixContents' own unless a child element is nested inside, which would
					// stop collection early and leave the rest to the outer loop.
					XMLEvent fixContentEvent = xmlEventReader.nextEvent();
					while (!fixContentEvent.isEndElement()) {
						String currentContent = fixContentEvent.toString();
						sb.append(currentContent);
						fixContentEvent = xmlEventReader.nextEvent();
					}
					String fixContents = sb.toString();

					if (!fixContents.isEmpty()) {
						formattedFixContent.setFixContent(fixContents);
					} else {
						logger.error(String.format("Fix contents value is missing. Fix name: %s, Fix version: %s",
								fixName, fixVersion));
					}
				}
			} else if (internalXmlEvent.isEndElement()) {
				EndElement endElement = internalXmlEvent.asEndElement();
				QName elementEndName = endElement.getName();

				// Only the closing Fix tag ends the scan; end tags of the inner elements are
				// passed over.
				if (FIX_TAG_NAME.equals(elementEndName.getLocalPart())) {
					break;
				}
			}
		}

		return formattedFixContent;
	}

	/**
	 * Runs entirely under the lock, so it cannot overlap the delete or rename of the local file.
	 * Every outcome is reported through the response status rather than thrown.
	 */
	public ProvResponse.FixContent getFixContent(String fixName, String fixVersion) {
		synchronized (lock) {
			logger.debug("->getFixContent");

			ProvResponse.FixContent response = new ProvResponse.FixContent();
			try {
				if (!getLocalFile().exists()) {
					response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
							"Fix content not available or the download in progress."
							+ "Please try after sometime"));
				} else {
					FormattedFixContent fixContent = getFormattedFixContent(fixName, fixVersion);

					if (fixContent == null) {
						response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
								"Fix content for the selected fix is not available in the server."
								+ " Fix content is introduced only for recent fixes."));
					} else {
						// The content is formatted before it is attached to an OK response.
						fixContent.format();
						response.setFixContent(fixContent);
						response.setStatus(Status.OK_STATUS);
					}
				}
			} catch (Exception e) {
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
						"Error occurred in getFixContent for: " + fixName + "_" + fixVersion, e));
			} finally {
				logger.debug("<-getFixContent");
			}
			return response;
		}
	}

	/**
	 * The logger parameter shadows the class's static logger within this method. A missing fix
	 * package or an unreadable archive throws and aborts the whole listing, so the collected text
	 * is never logged.
	 */
	public void logProcessedFixContents(IProvisioningPlan plan, IProvisioningAgent agent, IFixLogger logger) throws Exception {
		/* Read fixes from IProvisioningPlan and list their contents */
		IQueryable<IInstallableUnit> selectedFixes = plan.getAdditions();
		// Only the initial buffer size; the builder grows as fix names and entries are appended.
		final int fixNamesInitialCapacity = 222;
		StringBuilder buffer = new StringBuilder(fixNamesInitialCapacity);
		final IQueryResult<IInstallableUnit> result = selectedFixes.query(QueryUtil.createIUAnyQuery(), null);
		final Iterator<IInstallableUnit> it = result.iterator();
		buffer.append("Listing the contents of the selected fixes\n");
		while (it.hasNext()) {
			IInstallableUnit unit = it.next();
			// Only the first artifact of each unit is used; a unit with no artifacts makes next()
			// throw NoSuchElementException.
			IArtifactKey artKey = unit.getArtifacts().iterator().next();
			File fixPackage = CoreUtil.getFixPackage(artKey, agent);
			if (fixPackage == null || fixPackage.exists() == false) {
				logger.info("File not found " + unit.getId() + "\n");
				throw new FileNotFoundException("File not found " + unit.getId());
			}
			logger.debug("Reading fix contents of Fix Name : " + unit.toString() + " artifact: " + artKey);
			buffer.append("\n-------------------------------------------------------------------------------\n");
			buffer.append("Fix Name : " + unit.toString()).append('\n');
			buffer.append("-------------------------------------------------------------------------------\n");
			ZipFile zipFile = null;
			try {
				logger.info("Opening fix file:" + fixPackage.getAbsolutePath());
				zipFile = new ZipFile(fixPackage, ZipFile.OPEN_READ);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.isDirectory()) {
						// The instructions entry is handed to CoreUtil along with the app context
						// and not listed. The manifest is skipped, and every other file entry is
						// listed by name.
						if (entry.getName().equals("META-INF/instructions.txt")) {
							// This stream is not closed here; closing the ZipFile in the finally
							// block closes it.
							InputStream stream = zipFile.getInputStream(entry);
							CoreUtil.getActionsNumber(stream, this.appContext);
						} else if (entry.getName().equals("META-INF/MANIFEST.MF")) {
							continue;
						} else {
							buffer.append(entry.toString()).append('\n');
						}
					}
				}
			} catch (Exception zipError) {
				// The error is logged with the package path, then rethrown to the caller.
				logger.err(getClass(), "Error opening zip file: " + fixPackage, zipError);
				throw zipError;
			} finally {
				if (zipFile != null) {
					zipFile.close();
				}
			}
		}
		logger.info(buffer.toString());
		logger.info("Completed listing the contents of selected fixes");
	}

	/**
	 * Acts as both the ECF job and its own transfer listener. It writes the temp file on the start
	 * event and swaps it into place on the done event.
	 */
	private class DownloadJob extends FileTransferJob implements IFileTransferListener {
		private final IFixLogger loggerDownload = LoggerFactory.getLogger(DownloadJob.class);

		public DownloadJob() {
			// The job is given an empty name.
			super("");
		}

		private File getLocalFileTemp() {
			// Resolves to the same temp path as the http branch of downloadFixContent.
			File parentDir = new File(Settings.getSumHomeDir(), FixContentWorker.this.workDataDirName);
			return new File(parentDir, FixContentWorker.this.sagContentTempName);
		}

		@Override
		public void handleTransferEvent(IFileTransferEvent event) {
			loggerDownload.debug("->handleTransferEvent");
			// The handler holds the outer lock, the same monitor downloadFixContent waits on, so
			// lock.notify() below is legal. Events other than receive-start and receive-done are
			// ignored.
			synchronized (FixContentWorker.this.lock) {
				if (event instanceof IIncomingFileTransferReceiveStartEvent) {
					final IIncomingFileTransferReceiveStartEvent receiveEvent = (IIncomingFileTransferReceiveStartEvent) event;
					loggerDownload.debug("Received fixContent file transfer start event:" + receiveEvent.getFileID().getFilename());
					try {
						// Passing this as the job runs the transfer through this FileTransferJob.
						receiveEvent.receive(this.getLocalFileTemp(), this);
					} catch (Exception ex) {
						loggerDownload.warn(ex.getMessage(), ex);
					}
				} else if ((event instanceof IIncomingFileTransferReceiveDoneEvent)) {
					IIncomingFileTransferReceiveDoneEvent receiveEvent = (IIncomingFileTransferReceiveDoneEvent) event;
					try {
						loggerDownload.debug("Received fixContent file transfer done event:" + receiveEvent.getSource().getRemoteFileName());
						// A failed transfer leaves any existing local file untouched.
						if (receiveEvent.getException() != null) {
							loggerDownload.warn("Received fixContent file transfer done event:" + receiveEvent.getSource().getRemoteFileName(), receiveEvent.getException());
						} else {
							// The old file is deleted before the rename, so the temp file can take
							// its name.
							if (FixContentWorker.this.getLocalFile().exists()) { /* if old fix content file exists, delete it */
								CommonFileUtil.delete(FixContentWorker.this.getLocalFile());
							}
							CommonFileUtil.rename(this.getLocalFileTemp(), FixContentWorker.this.getLocalFile());
						}
					} catch (Exception ex) {
						loggerDownload.warn(ex.getMessage(), ex);
					} finally {
						// Completion is signalled in finally, whether the rename succeeded or
						// failed, so the waiting downloader always wakes on a done event.
						FixContentWorker.this.isDone = true;
						FixContentWorker.this.lock.notify();
					}
				}
			}
			loggerDownload.debug("<-handleTransferEvent");
		}
	}
}
