package com.zallador.fixinstall.app;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.InstalledProductImpl;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EnvironmentUtil;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixMatchChecker;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the fix download server. Its answers are read as follows:
 * <ul>
 * <li>login, a repository on the server: two POSTs to the server's data service
 * (RepositoryUtil.getEmpowerAuthenticationUrl), each with the URL-encoded request as body and the
 * answer in the first line. "G" answers "OK,a=&lt;user&gt;:&lt;password&gt;", the credentials the
 * server's repositories are downloaded with. "G&amp;str1=&lt;user&gt;&amp;str2=&lt;encoded
 * password&gt;&amp;hint=validate&amp;isCCE=&lt;true|false&gt;" answers "true" (or "user:...") for
 * valid credentials, "false" or "ERROR: 2..." for bad ones, "ERROR: 8..." during maintenance.
 * The password is sent as hex bytes, each XORed with the low byte of the number the download
 * password ends with (its last nine digits).</li>
 * <li>login, a mirror: a GET of its content.jar (RepositoryUtil.getEmpowerAuthenticationUrl) with
 * the credentials (HTTP basic), refused with 401 or 403; a mirror of a platform manager session,
 * a local mirror and an image need no login.</li>
 * <li>retrieveExtendedMaintenance: a GET of RepositoryUtil.getEmBaseUrl + user + "&amp;pwd=" +
 * password, answering the customer's product suites as a JSON array of {"suiteacronym",
 * "version", "em_date", "release_date" (optional), "products": ["&lt;product&gt;_&lt;version&gt;",
 * ...]}.</li>
 * <li>uploadProvisionStats: a POST of the statistics JSON to
 * RepositoryUtil.getEmpowerProvStatisticUrl.</li>
 * </ul>
 * As match checker it serves images made without an installation (licensed images): a fix
 * matches when it suits the image platform.
 */
public class EmpowerSession implements IFixMatchChecker {

	/**
	 * Kept so that retrieveExtendedMaintenance can send the user and password again.
	 */
	private static final IFixLogger logger = LoggerFactory.getLogger(EmpowerSession.class);

	private static final String PLUGIN_ID = "com.zallador.fixinstall.core";
	/** Status code of rejected credentials. */
	static final int BAD_CREDENTIALS_CODE = 25;
	/**
	 * Connect and read timeouts of every request, in milliseconds: 60 seconds each.
	 */
	private static final int TIMEOUT = 60000;
	private static final String HANDSHAKE_ANSWER = "OK,a=";
	private static final String INTERNAL_CREDENTIALS = "sum";

	public FixRepo fixRepo;

	private AppContext appContext;
	private String imagePlatform;
	private String userId;
	private String password;
	/**
	 * These are the download credentials the handshake or the mirror login hands out. They are set
	 * even when the user's own credentials are rejected afterwards.
	 */
	private String htAuthUserId;
	private String htAuthPassword;
	/**
	 * Every login resets it. Only a server login with the internal credentials sets it.
	 */
	private boolean internal;
	/**
	 * Cleared at the start of each retrieveExtendedMaintenance. It stays empty until one succeeds.
	 */
	private List<Suite> suites = new ArrayList<>();

	/** One product suite of the customer. */
	private static class Suite {
		String name;
		/**
		 * Null when the server gives no release date.
		 */
		String releaseDate;
		List<String> products = new ArrayList<>();
	}

	/**
	 * Leaves every field unset. setImagePlatform and login supply what match and the requests
	 * need.
	 */
	public EmpowerSession() {
	}

	public EmpowerSession(FixRepo fixRepo, AppContext appContext) {
		this.fixRepo = fixRepo;
		this.appContext = appContext;
		this.imagePlatform = appContext.getImagePlatform();
	}

	public void setImagePlatform(String imagePlatform) {
		this.imagePlatform = imagePlatform;
	}

	/**
	 * Logs in to the repository: the session's repository from now on.
	 *
	 * @return OK, or an error; rejected credentials give code 25
	 */
	public IStatus login(FixRepo repo, String user, String password) {
		// The fields are set before the type is looked at. So even an image session keeps the
		// user, and an earlier internal login never carries over.
		this.fixRepo = repo;
		this.userId = user;
		this.password = password;
		this.internal = false;
		try {
			switch (repo.getRepoType()) {
				case IMAGE:
					return Status.OK_STATUS;
				case MIRROR:
					return loginMirror((FixRepoMirror) repo, user, password);
				default:
					return loginServer(repo, user, password);
			}
		} catch (IOException e) {
			logger.error("Cannot connect to " + repo.getURI(), e);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot connect to " + repo.getRepoServer() + ": " + e, e);
		}
	}

	private IStatus loginMirror(FixRepoMirror repo, String user, String password) throws IOException {
		// A mirror of a platform manager session, or one held in a local folder, opens without a
		// login.
		if (repo.isTrustedAuthentication() || repo.getLocation() != null) {
			return Status.OK_STATUS;
		}
		// Set before the request, so they hold these credentials even when the mirror refuses
		// them.
		htAuthUserId = user;
		htAuthPassword = password;
		HttpURLConnection connection = open(RepositoryUtil.getEmpowerAuthenticationUrl(repo));
		try {
			addBasicAuthentication(connection, user, password);
			int code = connection.getResponseCode();
			// Only 401 and 403 reject the credentials.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
				return new Status(IStatus.ERROR, PLUGIN_ID, BAD_CREDENTIALS_CODE, "Bad Credentials", null);
			}
			// any other answer means the credentials were taken; loading the repository reports
			// what else is wrong
			return Status.OK_STATUS;
		} finally {
			connection.disconnect();
		}
	}

	private IStatus loginServer(FixRepo repo, String user, String password) throws IOException {
		URL url = RepositoryUtil.getEmpowerAuthenticationUrl(repo);
		// The handshake must come first: its password is the key that encodePassword needs.
		String handshake = post(url, "G");
		if (handshake == null || !handshake.startsWith(HANDSHAKE_ANSWER)) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					"Error while initial handshake with " + repo.getRepoServer() + ". Server message: " + handshake);
		}
		String credentials = handshake.substring(HANDSHAKE_ANSWER.length());
		int index = credentials.indexOf(':');
		if (index < 0) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					"Error while initial handshake with " + repo.getRepoServer() + ". Server message: " + handshake);
		}
		htAuthUserId = credentials.substring(0, index);
		htAuthPassword = credentials.substring(index + 1);

		// Checked after the handshake, so the download credentials are kept even without user
		// credentials.
		if (user == null || password == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, BAD_CREDENTIALS_CODE, "Bad Credentials", null);
		}
		// Internal credentials are never sent to the server for validation.
		if (isInternalCredentials(repo, user, password)) {
			internal = true;
			return Status.OK_STATUS;
		}
		// The user is sent as given and the password encoded. post URL-encodes the whole request,
		// separators included.
		String answer = post(url, "G&str1=" + user + "&str2=" + encodePassword(password, htAuthPassword)
				+ "&hint=validate&isCCE=" + Settings.isRunFromSPM());
		// Boolean.parseBoolean accepts "true" in any case and treats all other text as false. The
		// prefix checks below tell the kinds of refusal apart.
		if (answer != null && (Boolean.parseBoolean(answer) || answer.startsWith("user:"))) {
			return Status.OK_STATUS;
		}
		if (answer != null && answer.startsWith("ERROR: 8")) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Maintenance");
		}
		// Only these answers mean rejected credentials. Anything else, null included, ends in the
		// generic error below.
		if (answer != null && (answer.startsWith("ERROR: 2") || "false".equalsIgnoreCase(answer))) {
			return new Status(IStatus.ERROR, PLUGIN_ID, BAD_CREDENTIALS_CODE, "Bad Credentials", null);
		}
		return new Status(IStatus.ERROR, PLUGIN_ID,
				"Cannot authenticate against '" + repo.getRepoServer() + "'. Server returned '" + answer + "'");
	}

	/**
	 * The internal credentials (sum/sum, or an e-mail of the vendor with password sum) are only
	 * taken by servers other than the production ones.
	 */
	private static boolean isInternalCredentials(FixRepo repo, String user, String password) {
		// user and password are non-null here, because loginServer checks them first. "sum" as a
		// user must match exactly, while its password may be in any case. The domain suffix is
		// compared upper-cased.
		boolean internalCredentials = (INTERNAL_CREDENTIALS.equals(user) && INTERNAL_CREDENTIALS.equalsIgnoreCase(password))
				|| (user.toUpperCase(Locale.US).endsWith("ZALLADOR.COM") && INTERNAL_CREDENTIALS.equals(password));
		return internalCredentials && !RepositoryUtil.isSDCServerUsed(repo.getRepoServer());
	}

	private static String encodePassword(String password, String htPassword) {
		// The password is keyed with its last nine characters, or all of it when shorter. Example:
		// "1234567890" gives "234567890". 234567890 & 0xff = 210 (0xD2), and the byte 'a' (0x61)
		// is then sent as "B3".
		String digits = htPassword.length() > 9 ? htPassword.substring(htPassword.length() - 9) : htPassword;
		// Nine digits always fit in an int (at most 999999999). A tail that is not a number throws
		// NumberFormatException, which login does not catch.
		int sessionMask = Integer.parseInt(digits) & 0xff;
		StringBuilder encoded = new StringBuilder();
		for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
			// (b & 0xff) turns the signed byte into 0..255 before the XOR.
			String hex = Integer.toHexString((b & 0xff) ^ sessionMask).toUpperCase(Locale.ENGLISH);
			// Values below 0x10 get a leading zero, so every byte takes exactly two characters.
			if (hex.length() == 1) {
				encoded.append('0');
			}
			encoded.append(hex);
		}
		return encoded.toString();
	}

	/**
	 * Logs in to the session's repository, reporting progress to the monitor.
	 */
	public AppResponse.Connection loginEmpower(String user, String password, IProgressMonitor monitor) {
		AppResponse.Connection response = new AppResponse.Connection();
		// The server is known only through the session's repository, so fixRepo must be set first.
		monitor.beginTask("Connecting to " + fixRepo.getRepoServer(), IProgressMonitor.UNKNOWN);
		IStatus status = login(fixRepo, user, password);
		monitor.done();
		response.setEmpowerAuthenticated(status.isOK());
		// a server that cannot be reached may need a proxy
		response.setPromptForProxy(status.getException() instanceof IOException);
		response.setStatus(status);
		return response;
	}

	public String getHtAuthUserId() {
		return htAuthUserId;
	}

	public String getHtAuthPassword() {
		return htAuthPassword;
	}

	/**
	 * @return true when logged in with the internal credentials
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Reads the customer's product suites from the server of the session's repository.
	 */
	public IStatus retrieveExtendedMaintenance() {
		suites = new ArrayList<>();
		// Only a remote server login with a user has extended maintenance data. Mirrors and images
		// give a warning, not an error.
		if (fixRepo == null || fixRepo.getRepoType() != FixRepo.RepoType.REMOTE || userId == null) {
			return new Status(IStatus.WARNING, PLUGIN_ID, "No extended maintenance information: not logged in to a fix server.");
		}
		try {
			// The base URL ends in the query for the user, so the encoded user is appended
			// directly. A null password is sent as empty.
			URL url = new URL(RepositoryUtil.getEmBaseUrl(fixRepo).toString()
					+ URLEncoder.encode(userId, "UTF-8") + "&pwd=" + URLEncoder.encode(password == null ? "" : password, "UTF-8"));
			HttpURLConnection connection = open(url);
			String body;
			try {
				int code = connection.getResponseCode();
				// Any answer other than 200 is a warning, and the suites stay empty.
				if (code != HttpURLConnection.HTTP_OK) {
					return new Status(IStatus.WARNING, PLUGIN_ID,
							"No extended maintenance information. Server returned HTTP " + code);
				}
				body = read(connection.getInputStream(), false);
			} finally {
				connection.disconnect();
			}
			// A JSON error partway through leaves the suites read before it in place.
			JSONArray array = new JSONArray(body);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Suite suite = new Suite();
				// The name falls back to "version", then to "". So a suite name is never null.
				suite.name = object.optString("suiteacronym", object.optString("version", ""));
				suite.releaseDate = object.optString("release_date", null);
				JSONArray products = object.optJSONArray("products");
				if (products != null) {
					for (int j = 0; j < products.length(); j++) {
						suite.products.add(products.getString(j));
					}
				}
				suites.add(suite);
			}
			return Status.OK_STATUS;
		} catch (IOException | JSONException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Cannot retrieve extended maintenance information: " + e.getMessage(), e);
		}
	}

	/**
	 * @return true when the customer may install this extended maintenance fix: one of its
	 *         products is in the customer's suites (always for internal sessions)
	 */
	public boolean hasEMLicense(IInstallableUnit iu) {
		// Internal sessions skip the suite check entirely.
		return internal || !getFixSuites(iu).isEmpty();
	}

	/**
	 * @return the names of the customer's suites holding a product the fix targets
	 */
	public Collection<String> getFixSuites(IInstallableUnit iu) {
		Collection<InstallationImpl.TargetProduct> targets = CoreUtil.getTargetProducts(iu);
		// Each suite holding at least one target product is listed once, in the order the server
		// gave.
		return suites.stream().filter(suite -> suite.products.stream().anyMatch(product -> isTarget(product, targets)))
				.map(suite -> suite.name).collect(Collectors.toList());
	}

	private static boolean isTarget(String product, Collection<InstallationImpl.TargetProduct> targets) {
		// "wMProduct.ABC_10.5" gives product "ABC" and version "10.5". Splitting at the last '_'
		// keeps underscores inside the product name.
		String name = product.startsWith("wMProduct.") ? product.substring("wMProduct.".length()) : product;
		int index = name.lastIndexOf('_');
		// With no '_', or only one at the start, there is no product name, so nothing matches.
		if (index <= 0) {
			return false;
		}
		String version = name.substring(index + 1);
		String productName = name.substring(0, index);
		for (InstallationImpl.TargetProduct target : targets) {
			if (productName.equals(target.getId()) && target.matchVersion(version)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the release date the server gives for the suite, null when none
	 */
	public String getSuiteReleaseDate(String suiteName) {
		for (Suite suite : suites) {
			// When names repeat, the first suite with the name wins.
			if (suite.name.equals(suiteName)) {
				return suite.releaseDate;
			}
		}
		return null;
	}

	/**
	 * A fix belongs in a licensed image when it suits the image's platform.
	 */
	@Override
	public boolean match(IInstallableUnit iu, AppAction appAction) {
		return EnvironmentUtil.isPlatformSuitable(iu, imagePlatform);
	}

	/**
	 * Without an installation every product a fix requires is available: it is added to the
	 * collection.
	 */
	@Override
	public boolean findProductPerIu(Collection<IInstalledProduct> instProds, String productName, String productVersion) {
		// Always true: the product counts as present in the version the fix asks for.
		instProds.add(new InstalledProductImpl(productName, productVersion));
		return true;
	}

	/**
	 * Sends the statistics of a provisioning run to the server.
	 */
	public IStatus uploadProvisionStats(String json) {
		try {
			HttpURLConnection connection = open(RepositoryUtil.getEmpowerProvStatisticUrl(fixRepo));
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				// Any 2xx answer counts as success.
				if (code / 100 != 2) {
					return new Status(IStatus.ERROR, PLUGIN_ID, "Uploading statistics failed. Server returned HTTP " + code);
				}
				return Status.OK_STATUS;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Uploading statistics failed: " + e.getMessage(), e);
		}
	}

	private static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// max-age=0 asks caches on the way, proxies included, not to serve a stored answer.
		connection.setRequestProperty("Cache-Control", "max-age=0");
		return connection;
	}

	private static void addBasicAuthentication(HttpURLConnection connection, String user, String password) {
		String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		connection.setRequestProperty("Authorization", "Basic " + token);
	}

	/**
	 * Posts the URL-encoded request and returns the first line of the answer.
	 */
	private static String post(URL url, String request) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(URLEncoder.encode(request, "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
			// Answers of 400 and above are read from the error stream, so texts like "ERROR: 2..."
			// still reach the caller.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// Null when the server sends no body.
			return in == null ? null : read(in, true);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in, boolean firstLineOnly) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			if (firstLineOnly) {
				// readLine gives null for an empty body, which the login checks treat as a failed
				// answer.
				return reader.readLine();
			}
			// Lines are rejoined with "\n" whatever line ends the server used.
			return reader.lines().collect(Collectors.joining("\n"));
		}
	}
}
