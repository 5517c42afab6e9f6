/*
 * Downloads a file over HTTP with Basic authentication and optional resume. The constructor first
 * fetches a credentials response from the server, pulls a user name and a numeric password out of
 * it with a regex, and stores them. Each download sends those credentials plus every stored extra
 * header. When resuming, it requests a range starting 1000 bytes before the current file end, so
 * the last bytes are fetched again and overwritten. After each request the response headers are
 * copied into the same header map, so they are sent again on later requests; retriableDownload
 * wraps the download in up to ten attempts.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Download a file like a browser and resume the download but does not resume
 * the last downloading bytes in the temporary file.
 * 
 */
public class DownToolKeepAliveResumeRevertLastBytes {
	/**
	 * Response codes checked by the download code; only 200 and 206 lead to the body being written
	 * to the target file.
	 */
	public static final int OK_HTTP_CODE=200; 
	private static final int UNAUTHORIZED_HTTP_CODE=401; 
	public static final int NOT_MODIFIED_HTTP_CODE=304;
	private static final int PARTIAL_OK_HTTP_CODE=206; 

	/**
	 * Filled by tweekGSpot from the server response, or copied back from the helper instance after
	 * a 401 retry.
	 */
	private String userPass;

	private String userName;

	private String server;

	IFixLogger logger;
	
	/**
	 * Sent as request headers on every download; saveHeaders also writes response header values
	 * here, so they are sent on the next request too.
	 */
	private HashMap<String, String> headers=new HashMap<String,String>();
	/**
	 * When true and the target file exists, the download asks for a byte range instead of the
	 * whole file.
	 */
	private boolean hasToResume;
	/**
	 * Set only on the helper instance made by forkRetryForAuth, so a 401 there does not fork again
	 * and the auth retry goes one level deep.
	 */
	private boolean forkedForAuth;

	public boolean hasToResume() {
		return hasToResume;
	}

	public void setHasToResume(boolean hasToResume) {
		this.hasToResume = hasToResume;
	}

	/**
	 * The logger must be set before prepareConnect, because tweekGSpot logs through it;
	 * construction makes a network request.
	 */
	public DownToolKeepAliveResumeRevertLastBytes(String server, IFixLogger logger) {
		setLogger(logger);
		this.server=server;
		prepareConnect(server);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPass() {
		return userPass;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

	/**
	 * Builds the Basic credential from "user:pass" as UTF-8 then Base64, e.g. user "a" and pass
	 * "b" give "a:b" and the header "Basic YTpi"; it also adds the keep-alive header.
	 */
	public static void addAuthorizationHeader(HttpURLConnection connection,
			String user, String pass) throws UnsupportedEncodingException {
		// The username and password.
		String strCredentials = user + ":" + pass;
		byte[] barrEncodeBase64 = Base64.encodeBase64(strCredentials
				.getBytes(StandardCharsets.UTF_8));
		String strBase64EncodedCred = new String(barrEncodeBase64,
				Charset.availableCharsets().get("UTF-8"));

		addKeepAliveHeader(connection);
		connection.addRequestProperty("Authorization", "Basic "
				+ strBase64EncodedCred);
	}

	/**
	 * Null keys or values are skipped; addRequestProperty adds to any value already set for the
	 * key rather than replacing it.
	 */
	private void addHeaders(HttpURLConnection connection) {
		for (Map.Entry<String, String> entr : headers.entrySet()) {
			String strKey = entr.getKey();
			if (strKey == null) {
				continue;
			}
			String strVal = entr.getValue();
			if (strVal == null) {
				continue;
			}
			connection.addRequestProperty(strKey, strVal);
		}

	}

	public void addHeader(String strKey, String strVal) {
		headers.put(strKey, strVal);
	}

	public String getHeader(String strKey) {
		return headers.get(strKey);
	}

	public static void addKeepAliveHeader(HttpURLConnection connection) {
		// Add Keep-Alive header;
		connection.addRequestProperty("Keep-Alive", "115");
		// This sets a JVM-wide system property, so it affects every HttpURLConnection in the
		// process, not just this one.
		System.setProperty("http.keepAlive", "true");
	}

	/**
	 * Creates missing parent directories first and gives up without any request if that fails.
	 */
	public void retriableDownload(URI uri, File filePartiallyDownloaded) {
		File dirParent = filePartiallyDownloaded.getParentFile();
		if (dirParent != null && dirParent.exists() == false) {
			if (dirParent.mkdirs() == false) {
				logger.error("Cannot download files because cannot create target directory:" + dirParent.getAbsolutePath());
				return;
			}
		}

		int i = 0;
		// Up to 10 attempts, stopping at the first one that ends without an IOException; a 304, a
		// 401 or any other non-success code returns normally and so also ends the loop. After 10
		// failures the method returns with only the logged errors.
		while (i < 10) {
			try {
				resumeRevertBadBytesDownloadPassProtectedURI(uri,
						filePartiallyDownloaded);
				break;
			} catch (IOException e) {
				logger.err(getClass(), server, e);
				try {
					//Increment sleep time
					Thread.sleep(i * 100);
				} catch (InterruptedException e1) {
					logger.error("InterruptedException : ", e1);
				}
			}
			i++;
		}
	}

	/**
	 * Downloads the URI into the given file, resuming a partial download
	 * when requested.
	 * 
	 * @param uri
	 *            the uri
	 * @param filePartiallyDownloaded
	 *            the file partially downloaded
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void resumeRevertBadBytesDownloadPassProtectedURI(URI uri,
			File filePartiallyDownloaded) throws IOException {
		logger.debug("->resumeRevertBadBytesDownloadPassProtectedURI");
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		ReadableByteChannel in = null;
		FileChannel out = null;
		try {
			URL url = uri.toURL();
			conn = (HttpURLConnection) url.openConnection();
			// Byte offset in the file where the new body will start.
			long lStartSize = 0;

			conn.setDoInput(true);
			conn.setDoOutput(true);
			DownToolKeepAliveResumeRevertLastBytes.addAuthorizationHeader(conn,
					userName, userPass);
			addHeaders(conn);
			boolean booExists = filePartiallyDownloaded.exists();
			if (booExists && hasToResume) {
				lStartSize = filePartiallyDownloaded.length();
				// Steps back 1000 bytes so the tail of the file is fetched again, e.g. a 5000-byte
				// file sends "bytes=4000-", while a 600-byte file clamps to "bytes=0-".
				lStartSize -= 1000;
				if (lStartSize < 0) {
					lStartSize = 0;
				}
				conn.setRequestProperty("Range", "bytes=" + lStartSize + "-");
			}

			// The request is sent here.
			int iResponseCode = conn.getResponseCode();
			if (iResponseCode == NOT_MODIFIED_HTTP_CODE) {
				log("Not modified HTTP code:" + iResponseCode);
				return;
			}

			if (iResponseCode == UNAUTHORIZED_HTTP_CODE) {
				// Retries once through a helper instance with fresh credentials, then logs and
				// returns whatever the retry did.
				if (!forkedForAuth) {
					forkRetryForAuth(uri, filePartiallyDownloaded);
				}
				log("Unauthorized HTTP code:" + iResponseCode);
				return;
			}

			// If it is not OK_HTTP_CODE or PARTIAL_OK_HTTP_CODE then log it and skip the download
			if (iResponseCode != OK_HTTP_CODE && iResponseCode != PARTIAL_OK_HTTP_CODE) {
				String strResponseMessage = conn.getResponseMessage();
				log("Not OK http code:" + iResponseCode + " "
						+ strResponseMessage);
				return;
			}
			in = Channels.newChannel(conn.getInputStream());
			// Appends only if the server honoured the Range with 206; a 200 carries the whole
			// body, so the file is rewritten from offset 0.
			if (booExists && hasToResume && iResponseCode == PARTIAL_OK_HTTP_CODE) {
				fos = new FileOutputStream(filePartiallyDownloaded, true);
			} else {
				fos = new FileOutputStream(filePartiallyDownloaded);
				lStartSize = 0;
			}
			// Truncation drops the bytes past lStartSize, which the response body replaces;
			// transferFrom then writes from that offset until the response stream ends.
			out = fos.getChannel().truncate(lStartSize).position(lStartSize);
			out.transferFrom(in, lStartSize, Long.MAX_VALUE);

		} finally {
			// Runs even after a failed or skipped download, so error bodies get logged and
			// response headers are still saved into the map.
			if (conn != null) {
				readErrStream(conn);

				saveHeaders(conn);
			}

			// Each close is tried on its own; a failure is only logged so the remaining resources
			// still get closed.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error("Unexpected exception:", e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logger.error("Unexpected exception: ", e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					logger.error("Unexpected exception: ", e);
				}
			}
			logger.debug("<-finally resumeRevertBadBytesDownloadPassProtectedURI");
		}
		logger.debug("<-resumeRevertBadBytesDownloadPassProtectedURI");
	}

	/**
	 * Keeps only the first value of each header and overwrites any entry with the same name; the
	 * null key HttpURLConnection uses for the status line is skipped.
	 */
	private void saveHeaders(HttpURLConnection conn) {
		Map<String, List<String>> hmHeaderFields = conn.getHeaderFields();
		for (Map.Entry<String, List<String>> entr : hmHeaderFields.entrySet()) {
			String strKey = entr.getKey();
			if (strKey == null) {
				continue;
			}
			List<String> lstValue = entr.getValue();
			if (lstValue == null) {
				continue;
			}
			String strFirstVal = lstValue.get(0);
			if (strFirstVal == null) {
				continue;
			}
			headers.put(strKey, strFirstVal);
		}
	}

	/**
	 * The new instance's constructor fetches credentials again; it starts with an empty header
	 * map, so headers stored on this instance are not sent by the retry. Its credentials are
	 * copied back so later calls here use them.
	 */
	private void forkRetryForAuth(URI uri, File filePartiallyDownloaded)
			throws IOException {
		DownToolKeepAliveResumeRevertLastBytes dt = new DownToolKeepAliveResumeRevertLastBytes(server, logger);
		dt.forkedForAuth = true;
		dt.resumeRevertBadBytesDownloadPassProtectedURI(uri,
				filePartiallyDownloaded);
		userName = dt.getUserName();
		userPass = dt.getUserPass();
	}

	/**
	 * Logs the status for codes other than 200, 206 and 304, then logs the error body line by line
	 * only for those same codes.
	 */
	public void readErrStream(HttpURLConnection conn) {
		BufferedReader es = null;
		try {
			int iResponseCode = conn.getResponseCode();
			if (iResponseCode != OK_HTTP_CODE && iResponseCode != PARTIAL_OK_HTTP_CODE && iResponseCode != NOT_MODIFIED_HTTP_CODE) {
				String strResponseMessage = conn.getResponseMessage();
				log("Error output exit code:" + iResponseCode + " "
						+ strResponseMessage);
			}
			InputStream errorStream = conn.getErrorStream();
			if(errorStream==null){
				return ;
			}
			es = new BufferedReader(new InputStreamReader(errorStream, Charset
					.availableCharsets().get("UTF-8")));
			String str;
			while ((str = es.readLine()) != null) {
				if (iResponseCode == OK_HTTP_CODE || iResponseCode == PARTIAL_OK_HTTP_CODE || iResponseCode == NOT_MODIFIED_HTTP_CODE) {
					continue;
				}
				logErrStr(str);
			}
		} catch (IOException ex) {
			logger.err(getClass(), "Unexpected exception:", ex);
		} finally {
			if (es != null) {
				try {
					es.close();
				} catch (IOException e) {
					logger.error("Unexpected exception: ", e);
				}
			}
		}
	}

	public final void setLogger(IFixLogger log) {
		logger = log;
	}

	private void log(String str) {
		logger.info(str);
	}

	private void logErrStr(String str) {
		logger.err(getClass(), str);
	}

	/**
	 * 
	 * The Method resumeRevertBadBytesDownloadPassProtected.
	 * 
	 * @param strUrl
	 *            the str url
	 * @param strFilename
	 *            the str filename
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws URISyntaxException
	 *             if the url is not a valid URI.
	 */
	public void resumeRevertBadBytesDownloadPassProtected(String strUrl,
			String strFilename) throws IOException, URISyntaxException {
		URI uri = new URI(strUrl);
		File file = new File(strFilename);
		resumeRevertBadBytesDownloadPassProtectedURI(uri, file);
	}

	/**
	 * Skips the request when isGSpotOk is true; otherwise it takes the first match of ",a=<word
	 * chars>:<digits>", e.g. ",a=bob_1:4242" sets user "bob_1" and password "4242", then records
	 * the time.
	 */
	private boolean tweekGSpot(String strServer) {
		boolean booIsGSpotOk = isGSpotOk();
		if (booIsGSpotOk) {
			return true;
		}
		String strRet;
		try {
			strRet = tweekGSpotUrl(strServer);
		} catch (IOException e) {
			logger.err(getClass(), "Unexpected exception:", e);
			return false;
		}

		String strRegExp = ",a=([\\w_]+):([\\d]+)";
		Pattern patt = Pattern.compile(strRegExp);
		Matcher matcher = patt.matcher(strRet);
		if (matcher.find() == false) {
			logErrStr("NOT ABLE to authenticate");
			return false;
		}

		String strTmpUser = matcher.group(1);
		String strTmpPass = matcher.group(2);
		// Save user pass into member
		setUserName(strTmpUser);
		setUserPass(strTmpPass);
		updateGSpotTimeout();
		return true;
	}

	/**
	 * 
	 * The Method downloadTweekGSpotUrl.
	 * 
	 * @param strUrl
	 *            the str url
	 * @param outStream
	 *            the out stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void downloadTweekGSpotUrl(String strUrl, OutputStream outStream)
			throws IOException {
		
		
		// Copies the response body in 2048-byte chunks until read returns 0 or -1; the caller's
		// stream is closed here, which does not stop the in-memory stream used by tweekGSpotUrl
		// from being read.
		URL url = new URL(strUrl);
		logger.debug("->downloadTweekGSpotUrl");
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setRequestMethod("GET");
		addKeepAliveHeader(connection);
		
		
		InputStream in = null;
		try {
			
			in = connection.getInputStream();
			
			
			byte[] arrbBuffer = new byte[2048];
			int iReadBytes = 0;
			do {
				iReadBytes = in.read(arrbBuffer);
				if (iReadBytes <= 0) {
					break;
				}
				outStream.write(arrbBuffer, 0, iReadBytes);
			} while (true);
		} finally {
			if (connection != null) {
				readErrStream(connection);
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logger.error("Unexpected exception in closing the stream : ", e);
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					logger.error("Unexpected exception in closing the stream : ", e);
				}
			}
		}
		// Read after the finally block; HttpURLConnection returns the status it already received.
		int iResponseCode = connection.getResponseCode();
		String strResponseMessage = connection.getResponseMessage();
		if (iResponseCode != OK_HTTP_CODE) {
			log("Error http response: " + iResponseCode + " "
					+ strResponseMessage);
		}
		logger.debug("<-downloadTweekGSpotUrl");
	}

	/**
	 * Stores the current time in epoch milliseconds for isGSpotOk.
	 */
	public void updateGSpotTimeout() {
		lastTweekedGSpotTime = Calendar.getInstance().getTime().getTime();
	}

	
	/**
	 * 0 means the credentials have never been fetched; the timeout is 24 hours, 86,400,000 ms.
	 */
	long lastTweekedGSpotTime = 0;
	private long gSpotTimeOut = 24 * 60 * 60 * 1000;
	/**
	 * False when nothing was ever fetched; otherwise true only once more than gSpotTimeOut ms have
	 * passed since the last fetch.
	 */
	private boolean isGSpotOk() {
		if (lastTweekedGSpotTime == 0) {
			return false;
		}
		Date dateCurrent = Calendar.getInstance().getTime();
		return (dateCurrent.getTime() - lastTweekedGSpotTime) > gSpotTimeOut;
	}

	/**
	 * A failure is only logged, leaving the credentials as they were, null on a new instance.
	 */
	public void prepareConnect(String strServer) {
		boolean booTweekGSpot = tweekGSpot(strServer);
		if (booTweekGSpot == false) {
			logger.err(getClass(), "Cannot auth to server: " + strServer);
		}
	}

	private String tweekGSpotUrl(String strServer) throws IOException {
		String strTweekGSpotUrl = strServer
				+ "/cgi-bin/updateaccess.cgi?G";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		downloadTweekGSpotUrl(strTweekGSpotUrl, out);
		return new String(out.toByteArray(), Charset.availableCharsets().get(
				"UTF-8"));
	}
	
	/**
	 * Removes both caller-added headers and response headers saved by saveHeaders.
	 */
	public void cleanHeaders(){
		headers.clear();
	}
}
