package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.StorageCredentials;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * This class validates credentials against remote repositories.
 * The password is sent to the remote repository and the response is evaluated
 * to determine whether the credentials are valid.
 *
 * For repositories that are not web published the empower (HTAuth) credentials are retrieved
 * and stored to secure storage.
 *
 */

public class RepositoryAuthentication {

	/*
	 * Various error keys and constants
	 */
	private static final String MAINTENANCE_ERROR = "Maintenance";

	private static final String BAD_CREDENTIALS_ERROR = "Bad Credentials";

	private static final String SUM_INTERNAL_CREDS = "sum";
	public static final String SPM_SESSION_ID = "spmSessionID";

	private static final String PLUGIN_ID = "RepositoryAuthentication";
	private static final String POST = "POST";

	private static final String SAML_RESPONSE = "SAMLResponse";

	private Logger logger = LoggerFactory.getLogger(RepositoryAuthentication.class);

	/**
	 * Credentials to authenticate with
	 */
	private UserCredentials userCredentials;
	/**
	 * Stores the HTAuth credentials
	 */
	private UserCredentials htAuthCredentials;


	/**
	 * Remote description - required parameter
	 */
	FixRepoDescRemote remoteDesc;

	private SdSecurityService securityService;

	private RepositoryAuthentication(SdSecurityService securityService) {
		this.securityService = securityService;
	}


	public static RepositoryAuthentication with(SdSecurityService securityService) {
		return new RepositoryAuthentication(securityService);
	}

	/**
	 * Sets the credentials to authenticate with
	 * @param userCredentials credentials to use
	 * @return self
	 */
	public RepositoryAuthentication setCredentials(UserCredentials userCredentials) {
		this.userCredentials = userCredentials;
		return this;
	}

	/**
	 * Required parameter. Remote descriptor to validate credentials on
	 * @param remoteDesc remote repository
	 * @return self
	 */
	public RepositoryAuthentication setRemoteDescriptor(FixRepoDescRemote remoteDesc) {
		this.remoteDesc = remoteDesc;
		return this;
	}


	/**
	 * Validates the credentials of the remote descriptor against the repository.
	 * For repositories that are not web published the empower credentials are retrieved
	 * and stored to secure storage; otherwise the provided credentials are checked and stored.
	 * @param options provisioning options
	 * @return a status containing result of the authentication. Encapsulates the exception if occurs
	 */
	public IStatus loginRepo(ProvisionOptions options) {
		try {
			// The descriptor's credentials replace any set through setCredentials.
			userCredentials = remoteDesc.getUserCredentials();
			char[] pass = userCredentials.getPass();
			String userId = userCredentials.getUser();
			// A missing user or password throws here and is returned as an error status by the
			// generic catch.
			pass = Objects.requireNonNull(pass, () -> String.format("Password for '%s' is not provided", remoteDesc.getServerName()));
			userId = Objects.requireNonNull(userId, () -> String.format("UserID for '%s' is not provided", remoteDesc.getServerName()));
			
			String password  = String.valueOf(pass);
			if (!remoteDesc.isWebPublished()){
				URL urlObject = new URL(remoteDesc.getId().getScheme() + "://" + remoteDesc.getServerName() + "/cgi-bin/dataserveMASTER.cgi");
	
				RepositoryUtil repoUtil = new RepositoryUtil();
				repoUtil.setUsername(userId);
				repoUtil.setPassword(pass);
				// The predicate flags every reply that does not begin with "OK,a="; the parsing
				// below assumes an OK status carries such a reply.
				IStatus initialRequestStatus = repoUtil.authRequests(urlObject, "G", (r)->!(r!=null && r.startsWith("OK,a=")));
				if (!initialRequestStatus.isOK()) {
					// connection error to Repository
					return initialRequestStatus;
				}
				// parse DataServe answer
				String output = initialRequestStatus.getMessage();
				// Strips the five-character "OK,a=" prefix and splits the rest at the first colon,
				// so only the password part may contain colons. Example: "OK,a=ab:12345" gives
				// user "ab" and password "12345". A reply without a colon makes substring throw,
				// which the catch below turns into an error status.
				output = output.substring(5);
				int index = output.indexOf(':');
				String htAuthUserId = output.substring(0, index);
				String htAuthPassword = output.substring(index+1);
	
				htAuthCredentials = new UserCredentials(htAuthUserId, htAuthPassword.toCharArray(),remoteDesc.getId());
				// The HTAuth credentials are stored before the internal check, so they are kept
				// even when the shortcut returns.
				applyUserCredentials(remoteDesc.getServerName(),htAuthCredentials);
				// With internal credentials the user's own password is never validated.
				if (isInternalServerUsed()) {
					return new Status(IStatus.OK, PLUGIN_ID, "OK");
				}
	
	
				String encodedPwd = encodeEmpowerPassword(password, String.copyValueOf(htAuthCredentials.getPass()));
				// Here only a null reply counts as a failure; the text is judged by
				// readAuthenticationAnswer.
				IStatus requestStatus = repoUtil.authRequests(urlObject, "G&str1=" + userId + "&str2=" + encodedPwd + "&hint=validate&isCCE=true", Objects::isNull);
				if (!requestStatus.isOK()) {
					// connection problem
					return requestStatus;
				}
	
	
				// now evaluate the answer
				IStatus status = readAuthenticationAnswer(requestStatus.getMessage());
				if (!status.isOK()) {
					logger.error(status.toString());
					return status;
				}
			}else {
				// Cloud Repository
				checkCredentials();
				applyUserCredentials(remoteDesc.getServerName(), userCredentials);
			}
			
		} catch (UnknownHostException uhe) {
			logger.error(BaseUtil.logExceptionAsString(uhe));
			return new Status(IStatus.ERROR,PLUGIN_ID,uhe.toString(),uhe);
		} catch (Exception e) {
			logger.error(BaseUtil.logExceptionAsString(e));
			return new Status(IStatus.ERROR,PLUGIN_ID,String.format("Connection error to %s. Reason %s ", remoteDesc.getId(), e.getMessage()),e);
		}
		return Status.OK_STATUS;
	}


	IStatus readAuthenticationAnswer(String response) {
		IStatus status;
		// parseBoolean accepts "true" in any case; a reply starting with "user:" also counts as
		// success.
		if (Boolean.parseBoolean(response) || response.startsWith("user:")) {
			status = Status.OK_STATUS;
		} else {
			if (response.startsWith("ERROR:")) {
				status = new Status(IStatus.ERROR, PLUGIN_ID, getMessageFromError(response));
			} else if ("false".equalsIgnoreCase(response)) {
				status = new Status(IStatus.ERROR, PLUGIN_ID, BAD_CREDENTIALS_ERROR);
			} else {
				status = new Status(IStatus.ERROR, PLUGIN_ID, String.format("Cannot authenticate against '%s'. Server returned '%s'", remoteDesc.getServerName(), response));
			}
		}
		return status;
	}


	/**
	 * Map empower authentication errors to human readable representation
	 */
	private String getMessageFromError(String error) {
		String result = error;
		if (error.startsWith("ERROR: 2")) {
			result = BAD_CREDENTIALS_ERROR;
		} else if (error.startsWith("ERROR: 8")) {
			result = MAINTENANCE_ERROR;
		}
		return result;
	}

	boolean isInternalServerUsed() {
		char[] pass = userCredentials.getPass(); // does not require to check if pass is null as it was checked earlier in loginRepo
		String userId = userCredentials.getUser();
		String password  = String.valueOf(pass);
		// if sum/sum is used as credentials, the internal server is queried
		boolean isInternalCredentials = SUM_INTERNAL_CREDS.equals(userId) && SUM_INTERNAL_CREDS.equalsIgnoreCase(password) || userId.toUpperCase(Locale.US).endsWith("ZALLADOR.COM") && SUM_INTERNAL_CREDS.equals(password);
		// Production servers never take the internal shortcut.
		return  !remoteDesc.isProductionServer() && isInternalCredentials;
	}

	/**
	 * Store credentials to secure storage
	 * @param server repository server the credentials belong to
	 * @throws FixServiceException
	 */
	private void applyUserCredentials(String server, UserCredentials userCredentials) throws FixServiceException {
		// Trusted credentials carry no password, so nothing is written to storage.
		if (userCredentials.getType() == UserCredentials.AuthType.TRUSTED) {
			return;
		}
		try {
			ISecurePreferences spf = StorageCredentials.getSecurePreferences();
			// One node per server name, so a later login overwrites the stored pair.
			String repoNodeName = String.format("%s/%s", "org.eclipse.equinox.p2.repository", server);
			ISecurePreferences n = spf.node(repoNodeName);
			n.put("username", userCredentials.getUser(), false);
			try {
				n.put("password", String.copyValueOf(userCredentials.getPass()), true);
			} catch (StorageException e) {
				// the host offers no secure storage module to encrypt with
				n.put("password", String.copyValueOf(userCredentials.getPass()), false);
			}

		} catch (StorageException e) {
			logger.error(String.format("Cannot store secure credentials for repository url %s", server), e);
			throw new FixServiceException( "Cannot store secure credentials", 3001,e);
		}
	}


	/**
	 * This method encodes the empower password.
	 */
	private String encodeEmpowerPassword(String password, String htPassword) {
		if (password == null) {
			return null;
		}
		String subString = htPassword;
		// Keeps at most the last nine characters so parseInt stays within int range. A non-numeric
		// value throws NumberFormatException, which loginRepo reports as an error status.
		if (subString.length() > 9) {
			subString = subString.substring(subString.length()-9);
		}
		int sessionMask = 0;
		sessionMask = Integer.parseInt(subString);
		// Only the low eight bits are used. Example: "1234567890" keeps "234567890", and 234567890
		// & 0xff = 210 (0xD2).
		sessionMask &= 0xff;


		byte[] bytes = null;
		try {
			bytes = password.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return e.toString();
		}
		if (bytes == null || bytes.length == 0) {
			return null;
		} else {
			StringBuilder returnValue = new StringBuilder();
			for (byte b : bytes) {
				int intValue = b;
				// Undoes sign extension so bytes above 0x7F map to 0..255.
				intValue &= 0xff;
				// Each byte is XORed with the mask and written as two upper-case hex digits.
				// Example: 'a' (0x61) ^ 0xD2 = 0xB3, giving "B3". The result is twice the UTF-8
				// byte length.
				String encodedString = Integer.toHexString(intValue ^ sessionMask).toUpperCase();
				if (encodedString.length() == 1) {
					encodedString = "0" + encodedString;
				}
				returnValue = returnValue.append(encodedString);
			}
			return returnValue.toString();
		}
	}


	public void checkCredentials() throws SdSecurityException, IOException, URISyntaxException {
		BaseUtil.notNull(remoteDesc, "remoteDesc");
		BaseUtil.notNull(userCredentials, "userCredentials");
		
		URI urlObj = remoteDesc.getId();
		
		
		URI artURI = new URI(urlObj.toString() + "/content.jar");
		
		// Installs a JVM-wide cookie manager if none exists; without it the session cookie could
		// not be read back after the download.
		CookieHandler cm = CookieHandler.getDefault();;
		if (cm == null) {
		    // configure the cookieManager
		    cm = new CookieManager();
		    CookieHandler.setDefault(cm);
		}
		String payload = null;
		DownloadTool downloader = new DownloadTool(artURI.toString());
		// Trusted logins send a SAML assertion as a parameter instead of a user name and password.
		if (UserCredentials.AuthType.TRUSTED == userCredentials.getType()) {
			payload = securityService.issueAssertion();
			downloader.addParameter(SAML_RESPONSE,payload);
		} else { 
			downloader.setUserName(userCredentials.getUser());
			downloader.setUserPass(String.copyValueOf(userCredentials.getPass()));
		}
		
		// The body is discarded; only the request's outcome and the cookies it sets matter.
		downloader.download(new OutputStream() {	
			
			
			@Override
			public void write(int b) throws IOException {
				// do nothing.
				
			}}, POST);
		
		if (UserCredentials.AuthType.TRUSTED == userCredentials.getType()) {
			// The cookie is looked up for the repository URI, not the content.jar URI.
			String sessionCookie = extractSessionCookie(urlObj, cm).orElseThrow(() -> new IllegalStateException("Cannot find cookie for trusted authentication"));
			userCredentials.addMetadata(SPM_SESSION_ID, sessionCookie);
		}
	
	}


	Optional<String> extractSessionCookie(URI urlObj, CookieHandler cm) throws IOException {
		Set<Map.Entry<String, List<String>>> cookieEntries = cm.get(urlObj,  new HashMap<String,List<String>>()).entrySet();
		// Returns the value after the first '=' of the first JSESSIONID cookie, e.g.
		// "JSESSIONID=abc" gives "abc".
		return  cookieEntries.stream().map(Map.Entry::getValue).flatMap(List::stream).filter(cookie -> cookie.startsWith("JSESSIONID=")).map(cookie -> cookie.substring(cookie.indexOf('=')+1,cookie.length())).findFirst();
	}


	public UserCredentials getUserCredentials() {
		return userCredentials;
	}


	public UserCredentials getHtAuthCredentials() {
		return htAuthCredentials;
	}
}
