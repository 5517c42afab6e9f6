package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FormattedReadmeImpl;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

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
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ReadmeWorker {

	private static final IFixLogger logger = LoggerFactory.getLogger(ReadmeWorker.class);

	private static final String IF_MODIFIED_SINCE_HTTP_HEADER = "If-Modified-Since";

	/**
	 * Static, so every ReadmeWorker shares it; each constructor overwrites it, and the static
	 * helpers (setLastModif) use whichever context was set last. At least one instance must be
	 * built before those helpers run.
	 */
	static AppContext m_appContext;
	URL p2URL;
	File readmeDir;
	/**
	 * Static cache for the SUM readme directory. Once it is set, getSumDirOfReadmes returns this
	 * value and no longer reads Settings.
	 */
	static File dirOldReadmeDir = null;
	
	HashSet<String> missingReadmes;
	
	private Object lock;
	
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	
	public static final String LAST_MODIFIED_HEADER = "Last-Modified";
	
	/**
	 * This constructor decides the directory for readme files:
	 * 1. if an install directory is set and no inventory file is used, the Software AG readme dir ($SAG/install/fix/readme)
	 * 2. otherwise the dir %SUM_HOME%/readme
	 *  
	 * @param appContext
	 */
	public ReadmeWorker(AppContext appContext) {
		m_appContext = appContext;
		try {
			// During uninstall no repository URL is resolved, so p2URL stays null.
			// initializeAdapter then sets no authentication, and any download attempt fails inside
			// downloadReadme's catch.
			if (appContext.getAction() != AppAction.UNINSTALL) {
				p2URL = m_appContext.getFixRepo().getURI().toURL();
			}
		} catch (MalformedURLException e) {
			logger.error("Cannot convert uri to url: " + m_appContext.getFixRepo().getURI());
		}

		if (m_appContext.getInstallDirectory() == null || m_appContext.isInventoryFile()) {
			readmeDir = getSumDirOfReadmes();
		} else {
			readmeDir = getDolarSagReadmeDir(m_appContext);
		}
		// Assigned after readmeDir is chosen. On the first construction getSumDirOfReadmes still
		// computes the directory from Settings; later constructions get the cached value back.
		dirOldReadmeDir = getSumDirOfReadmes();
		
		missingReadmes = new HashSet<String>();
		
		lock = new Object();
		
		createDir(readmeDir);
		createDir(dirOldReadmeDir);
		
		initializeAdapter();
	}

	/**
	 * Returns a File object to the SAG installation readme dir directory, ie:
	 * ./install/fix/readme (when installDir is an installed .bin)
	 * @param appContext
	 * @return
	 */
	public static File getDolarSagReadmeDir(AppContext appContext) {
		// For install directory /opt/sag this gives /opt/sag/install/fix/readme.
		return new File(appContext.getInstallDirectory(), "install" + File.separator + "fix" + File.separator + "readme");
	}

	/**
	 * Returns a File object to the SUM readme dir directory
	 * @return
	 */
	public static File getSumDirOfReadmes() {
		if(dirOldReadmeDir == null){
			return new File(Settings.getSumHomeDir(), "readme");
		}else{
			return dirOldReadmeDir;	
		}
	}

	/**
	 * Creates a dir according to dirReadmeDir
	 * @param dirReadmeDir
	 */
	public void createDir(File dirReadmeDir) {
		// create dir if it not exists
		try {
			if( !dirReadmeDir.exists() ) {
				boolean b = dirReadmeDir.mkdirs();
				if( !b ) {
					logger.warn("Error in creating directory:" + dirReadmeDir.getAbsolutePath());
				} 
			}
		} catch( Exception ex ) {
			logger.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns an URL to a remote readme - for downloading it from repo 
	 * @param fixName
	 * @param fixVersion
	 * @return
	 * @throws Exception
	 */
	public URL getReadmeRemoteURL(String fixName, String fixVersion) throws Exception {
		// This is a bit tricky: I don't know what was added after repo path, ie:
		//  http://server/path_to_repo_home/  where I don't now what is after path_to_repo_home
		// Similarly at disconnected case it is jar:file:/path_to_repo.jar!/   - the end !/ has to be included 
		// That's why using getFile not getPath. 
		String readmeName = getReadmeUrlName(fixName, fixVersion);
		String strpath = p2URL.getFile();
		String pathToReadme;

		// Only one trailing slash is removed, so the "/readme/" join never produces "//".
		if (strpath.endsWith("/")) {
			pathToReadme = strpath.substring(0, strpath.length() - 1);
		}else{
			pathToReadme = strpath;
		}
		
		URL readmeURL = null;
		if (p2URL.getProtocol().equals("http") || p2URL.getProtocol().equals("https")) {
			readmeURL = new URL(p2URL, pathToReadme + "/readme/" + readmeName);
		} else if (p2URL.getProtocol().equals("jar")) {
			readmeURL = new URL("jar", null, pathToReadme + "/readme/" + readmeName);
		}
		
		// Null for any protocol other than http, https or jar. Callers treat the result as
		// non-null, so in downloadReadme the failure ends in its catch block.
		return readmeURL;
	}

	/**
	 * Creates a readme file name for the download
	 * 
	 * @param fixName
	 * @param fixVersion
	 * @return
	 */
	public static String getReadmeUrlName(String fixName, String fixVersion) {
		String readmeName = fixName + "_" + fixVersion + "_readme.txt";
		return readmeName;
	}

	/**
	 * Creates readme name according to fixName and fixVersion
	 * 
	 * @param fixName
	 * @param fixVersion
	 * @return
	 */
	public static String getOldReadmeFileName(String fixName, String fixVersion){
		return fixName + "_" + fixVersion + "_readme.txt";
	}
	
	public File getOldReadmeFile(String fixName, String fixVersion){
		return new File(readmeDir, getOldReadmeFileName(fixName, fixVersion));
	}
	
	
	/**
	 * Build local readme file name.
	 *
	 * This request is in context of Empower system so here is logic:
	 * The empower fix id and the display name are used to build local readme name.
	 * If the empower fix id is empty, only the display name is used. Remote readme 
	 * still will be fetched using fix name + fix version.
	 *
	 * @param strDisplayName
	 * @param empowerFixId
	 * @return
	 */
	public File getReadmeFile(String strDisplayName, String empowerFixId) {
		return new File(readmeDir, getReadmeFileName(strDisplayName, empowerFixId));
	}
	
	public static String getReadmeFileName(String displayName, String empowerFixId) {
		// Both arguments must be non-null. Display name "Fix 3" with id "ABC" gives
		// "ABC_Fix_3_readme.txt"; with an empty id it gives "Fix_3_readme.txt".
		displayName = displayName.replace(" ", "_");
		String readme = null;
		
		if (empowerFixId.isEmpty()){
			readme = displayName + "_readme.txt";
		} else {
			readme = empowerFixId + "_" + displayName + "_readme.txt";
		}
		return readme;
	}

	/**
	 * Creates and sets up a download tools
	 */
	private void initializeAdapter() {
		try {
			// create a file transfer container
			IContainer container = ContainerFactory.getDefault().createContainer("ecf.base");
			IRetrieveFileTransferContainerAdapter adapter = container.getAdapter(IRetrieveFileTransferContainerAdapter.class);

			if (p2URL != null && (p2URL.getProtocol().equals("http") || p2URL.getProtocol().equals("https"))) {
				// and setup callback handler so that it can handle a request for username and password
				// when needing to setup a connection to one of the servers
				adapter.setConnectContextForAuthentication(new IConnectContext() {
					public CallbackHandler getCallbackHandler() {
						return new CallbackHandler() {
							public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
								// Assumes the callbacks arrive as name first and password second.
								// Credentials are read from the Empower session each time a
								// request is made, not when the adapter is set up.
								NameCallback userNameCallback = (NameCallback) callbacks[0];
								ObjectCallback pwdCallback = (ObjectCallback) callbacks[1];
								// handle user name request
								userNameCallback.setName(m_appContext.getEmpowerSession().getHtAuthUserId());
								// handle password request
								pwdCallback.setObject(m_appContext.getEmpowerSession().getHtAuthPassword());
							}
						};
					}
				});
			} else if (p2URL != null && p2URL.getProtocol().equals("jar")) {
				adapter.setConnectContextForAuthentication(new IConnectContext() {
					public CallbackHandler getCallbackHandler() {
						return null;
					}
				});
			}

		} catch (Exception ex) {
			logger.warn("Error occurred in downloadReadme", ex);
		}
	}

	/**
	 * Downloads a readme of every fix in ius list
	 * @param ius
	 */
	public void downloadReadme(Collection<IInstallableUnit> ius) {
		logger.debug("->downloadReadme");
		for ( IInstallableUnit iu : ius) {
			String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			String strVer = iu.getVersion().toString();
			String strName = iu.getId();

			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			downloadReadme(strFixDisplayName, strName, strVer, empowerFixId);
		}
	}

	/**
	 * This will only download readme from repo server.
	 * @param fixId - id of the fix for which should download readme 
	 * @param fixVersion - version of the fix
	 */
	public void downloadReadme(String strDisplayName, String fixId, String fixVersion, String empowerFixId) {
		logger.debug("->downloadReadme");
		try {
			logger.debug("Adding readme for download:" + getReadmeRemoteURL(fixId, fixVersion));
		
			String strLastModDate = null;
			try {
				// Read local readme file - if exists.
				File readmeFile = getReadmeFile(strDisplayName, empowerFixId);
				if (readmeFile.exists()) {
					// If file zero bytes then will be ignored, so can not be used as source to check if file changed.
					if (readmeFile.length() != 0) {
						strLastModDate = simpleDateFormat.format(new Date(readmeFile.lastModified()));
					}
				} else {
					// Here try to get old readme file since readme already can be available!
					// Copying from SUM dir will be at the end.
					readmeFile = getOldReadmeFile(fixId, fixVersion);
					if (readmeFile.exists()) {
						strLastModDate = simpleDateFormat.format(new Date(readmeFile.lastModified()));
					}
				}
			} catch( Exception ex ) {
				// without a local date the readme is downloaded unconditionally
			}
			
			// Always file copied directly into right directory
			File readmeFile = getReadmeFile(strDisplayName, empowerFixId);
			URL urlReadmeRemoteURL = getReadmeRemoteURL(fixId, fixVersion);
			URI uriReadme = new URI(urlReadmeRemoteURL.toString());
			if (!uriReadme.getScheme().startsWith("http")) {
				// an image (jar:file:): read directly, the download tool speaks http only
				try (InputStream in = urlReadmeRemoteURL.openStream()) {
					Files.copy(in, readmeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				copyReadmeToRightDir(readmeFile, null, m_appContext);
				return;
			}
			
			String strServer = urlReadmeRemoteURL.getProtocol() + "://" + urlReadmeRemoteURL.getHost();
			// Download by resumable download tool!
			DownToolKeepAliveResumeRevertLastBytes dt = CoreUtil.getDownTool( strServer, logger );
			
			// Only set http header if the date of a local readme is known
			if (strLastModDate != null) {
				// With this header the server may answer that nothing changed instead of sending
				// the body again.
				dt.addHeader(IF_MODIFIED_SINCE_HTTP_HEADER, strLastModDate);
			}
			
			dt.retriableDownload( uriReadme, readmeFile );
			// Read Last-Modified date from HTTP response
			String strLastModified = dt.getHeader(LAST_MODIFIED_HEADER);

			// Parse last modified date from HTTP response
			Date dateLastModified = parseLastModifiedDate(strLastModified);
			
			// Set above parsed last modified date 
			// First time when readme was not found i.e. file does not exists last Modified is set to current time
			// Second time readme is read and parsed last Modified date set same as Last-Modified header from HTTP
			setLastModif(readmeFile, dateLastModified);
			
			// Copy here readme into SUM Or SAG install dir (depending what was installation config!)
			copyReadmeToRightDir(readmeFile, dateLastModified, m_appContext);

		} catch (Exception ex) {
			logger.err(this.getClass(), "Error occurred in downloadReadme", ex);
		}finally {
			logger.debug("<-downloadReadme");
		}
	}
	
	/**
	 * Forms or downloads a readme, formats it, and returns it
	 * @param fixName
	 * @param fixVersion
	 * @return
	 */

	public ProvResponse.Readme getReadme(String strDisplayName, String fixName, String fixVersion, String empowerFixId) {
		// The lock is per instance. It serialises lookups and downloads through one worker, not
		// across workers sharing the same directories.
		synchronized (lock) {
			ProvResponse.Readme response = new ProvResponse.Readme();
			try{
				File fileReadmeFile = null;
				File fileOldReadmeFile = null;
	
				// check if readme files already exist
				
				fileReadmeFile = getReadmeFile(strDisplayName, empowerFixId);
				fileOldReadmeFile = getOldReadmeFile(fixName, fixVersion); 
				
				// if readme does not exists then will try to download it
				if (!fileReadmeFile.exists() && !fileOldReadmeFile.exists()) {
					// If there is no local readme then will download it!
					downloadReadme(strDisplayName, fixName, fixVersion, empowerFixId);
				}
				
				// If on above place readme file not downloaded then local copy of readme can not not exists
				fileReadmeFile = getReadmeFile(strDisplayName, empowerFixId);
				fileOldReadmeFile = getOldReadmeFile(fixName, fixVersion);
				
				
				// look for old readme file (should be removed)
				if (!fileReadmeFile.exists()) {
					// A file stored under the fix-id-and-version name stands in when no
					// display-name file exists.
					if (fileOldReadmeFile.exists()) {
						fileReadmeFile = fileOldReadmeFile;
					}
				}
				
				if (!fileReadmeFile.exists() ) {
					String strMsg = null;
					// The message depends on whether the id-and-version file name is recorded in
					// missingReadmes.
					if(missingReadmes.contains(fileOldReadmeFile.getName())){
						strMsg = "On repo server, readme does not exist for fix: " + strDisplayName + " " + fixName + "_" + fixVersion;
					}
					else{
						strMsg = "Readme not found for the fix:" + strDisplayName + " " + fixName + "_" + fixVersion;
					}
					// Returned as an error status rather than thrown; callers inspect the status.
					Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMsg);
					response.setStatus(status);
					return response;
				}
	
				FormattedReadmeImpl readme = new FormattedReadmeImpl();
				readme.setLocalFile(fileReadmeFile);
				readme.format();
				response.setReadme(readme);
				
				IStatus status = Status.OK_STATUS;
				response.setStatus(status);
			} catch(Exception ex) {
				Status status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Unexpected error when getting readme", ex);
				response.setStatus(status);
			}
			return response;
		}
	}

	/**
	 * Parses last modified date of the readme file from HTTP response 
	 * @param strLastModified
	 * @return
	 */
	public Date parseLastModifiedDate(String strLastModified) {
		Date dateLastModified = null;
		// A missing Last-Modified header falls back to the current time, so this method never
		// returns null.
		if (strLastModified == null) {
			// use current date as lastModified
			dateLastModified = new Date();
		} else {
			try {
				// HTTP dates use English day and month names, hence the ENGLISH locale on the
				// shared formatter. Example: "Tue, 3 Jun 2008 11:05:30 GMT".
				dateLastModified = simpleDateFormat.parse(strLastModified);
			} catch (ParseException e) {
				try {
					// try to parse with default local
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
					dateLastModified = simpleDateFormat.parse(strLastModified);
				} catch (ParseException e2) {
					// at parsing errors use current date
					dateLastModified = new Date();
				}
			}
		}
		return dateLastModified;
	}

	/**
	 * Copies readme file based on AppContext configuration.
	 * 
	 * @param fileReadmeSrc
	 * @param dateLastModified
	 * @param appContext
	 * @throws IOException
	 */
	public static void copyReadmeToRightDir(File fileReadmeSrc, Date dateLastModified, AppContext appContext) throws IOException {
		if (dateLastModified == null) {
			// If by some reason date was not read from response then use current date
			dateLastModified = new Date();
		}
		
		IFixLogger logger = appContext.getLogger();
		final File dirSumDirOfReadmes = getSumDirOfReadmes();
		final File dirDolarSagReadmes = getDolarSagReadmeDir( appContext );
		final File dirParentSrc = fileReadmeSrc.getParentFile();

		File fileTargetReadmeFile = null;

		// case when readme was stored in the SAG install readme dir: copy it to the SUM readme dir
		if (dirParentSrc.equals(dirDolarSagReadmes)) {
			fileTargetReadmeFile = new File(dirSumDirOfReadmes, fileReadmeSrc.getName());
		}
		
		// case when readme was stored in the SUM readme dir: copy it to SAG Home,
		// but only if the install directory is known and no inventory file is used
		if (dirParentSrc.equals(dirSumDirOfReadmes)) {
			// Returns without copying and without reaching the error log below, because there is
			// no SAG directory to copy to.
			if (appContext.getInstallDirectory() == null || appContext.isInventoryFile()) {
				logger.warn("No install directory no copy of readme: '" + fileReadmeSrc.getAbsolutePath() + "'");
				return;
			}
			fileTargetReadmeFile = new File(dirDolarSagReadmes, fileReadmeSrc.getName());
		}

		if (fileTargetReadmeFile != null) {
			// Copying resets the target's timestamp, so it is stamped again below to keep both
			// copies on the same date.
			long lTotalSize = CommonFileUtil.copyFile(fileReadmeSrc, fileTargetReadmeFile);

			logger.debug("ReadmeWorker.copyReadmeToSumDir( copied " + fileReadmeSrc.getAbsolutePath() + " to " + fileTargetReadmeFile + " file size:"
					+ fileTargetReadmeFile.length() + " copied bytes:" + lTotalSize);

			setLastModif(fileTargetReadmeFile, dateLastModified);
		} else {
			// Reached when the source lies in neither readme directory.
			logger.error("Failed to find correct location to store readmes! Neither SUM directory could be found, "
					+ "nor Software AG products installation directory.");
		}
	}

	public static void setLastModif(File localFile, Date dateLastModified) {

		// Set Last-Modified date of the file as Last-Modified date from HTTP response
		boolean booSuccess = localFile.setLastModified(dateLastModified.getTime());
		// Try second time if it fails!
		if( !booSuccess ) {
			// One retry only; a failure is logged but not thrown, so the download still counts as
			// done.
			booSuccess = localFile.setLastModified(dateLastModified.getTime());
			if( !booSuccess ) {
				// Uses the static context, so at least one ReadmeWorker must have been built
				// before this call.
				IFixLogger logger = m_appContext.getLogger();
				logger.warn("Cannot set last modified timestamp of " + localFile.getAbsolutePath());
			}
		}
	}

}
