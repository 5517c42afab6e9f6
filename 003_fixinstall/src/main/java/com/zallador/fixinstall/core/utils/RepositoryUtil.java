/*
 * Loads p2 metadata and artifact repositories through a single lazily created instance, and builds
 * or takes apart the URL strings that name fix repositories. The constructor fetches both
 * repository managers from the OSGi provisioning agent, and the private load helpers use those
 * fields directly, so every load goes through getInstance first. Loads run through a retry loop
 * that gives up early on unknown hosts. HTTPS loads swap the default hostname verifier, and
 * restoreTrustAllHosts puts back the verifier saved at that time. The static helpers turn server,
 * repository name, type and SSL flag into URLs, and parse such URLs back into parts.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.FixRepoHost;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.ssl.SSLContextManager;
import com.zallador.fixinstall.exception.RepositoryException;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Utility class for common operations on a repository
 */
public class RepositoryUtil {

	private static final IFixLogger logger = LoggerFactory.getLogger(RepositoryUtil.class);

	/** Name of the production repository */
	public static final String PROD_REPO_NAME = "prodRepo";

	/** GA fix repository */
	public static final String GA_FIX_REPO_NAME = "GA_Fix_Repo";

	public static final String EMERGENCY_USERNAME = "Emergency";
	public static final String EMERGENCY_PASSWORD = "Emergency";

	private static final String FIX_REPO_PARAM = "fixRepo";
	private static final String PLUGIN_ID = "RepositoryAuthentication";

	private static final int DEFAULT_RETRY_ATTEMPTS = 3;
	private static final int WAIT_BEFORE_RETRY = 5000; // 5 sec

	/**
	 * Static, so the agent found by the first getAgent call is shared by all later calls, not only
	 * by one instance.
	 */
	private static IProvisioningAgent agent;
	private IMetadataRepositoryManager metadataManager;
	private IArtifactRepositoryManager artifactManager;
	private static RepositoryUtil instance;

	private RepositoryUtil() {
		// Fills both manager fields now, because loadMetadataRepositoryPlain,
		// loadArtifactRepositoryPlain and createEmptyRepository read the fields without the lazy
		// getters.
		initialize();
	}

	public static RepositoryUtil getInstance() {
		if (instance == null) {
			instance = new RepositoryUtil();
		}
		return instance;
	}

	public IProvisioningAgent getAgent() {
		if (agent == null) {
			// Finds the provisioning agent as a service in the OSGi registry of the bundle that
			// holds this class.
			BundleContext bundleContext = FrameworkUtil.getBundle(RepositoryUtil.class).getBundleContext();
			ServiceReference<?> reference = bundleContext.getServiceReference(IProvisioningAgent.class.getName());
			agent = (IProvisioningAgent) bundleContext.getService(reference);
		}
		return agent;
	}

	public IMetadataRepositoryManager getMetadataRepository() {
		if (metadataManager == null) {
			metadataManager = (IMetadataRepositoryManager) getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		}
		return metadataManager;
	}

	public IArtifactRepositoryManager getArtifactRepository() {
		if (artifactManager == null) {
			artifactManager = (IArtifactRepositoryManager) getAgent().getService(IArtifactRepositoryManager.SERVICE_NAME);
		}
		return artifactManager;
	}

	public IArtifactRepository loadArtifactRepository(URI location) throws ProvisionException {
		// Objects::isNull keeps the retry loop going until a non-null repository comes back.
		return loadRepositoryWithRetry(location, Objects::isNull, "Cannot load repository",
		        new FunctionThrow<URI, IArtifactRepository, ProvisionException>() {

			        @Override
			        public IArtifactRepository applyThrows(URI t) throws ProvisionException {
				        return loadArtifactRepositoryPlain(t);
			        }
		        });

	}

	public IMetadataRepository loadMetadataRepository(URI location) throws ProvisionException {
		return loadRepositoryWithRetry(location, Objects::isNull, "Cannot load repository",
		        new FunctionThrow<URI, IMetadataRepository, ProvisionException>() {

			        @Override
			        public IMetadataRepository applyThrows(URI t) throws ProvisionException {
				        return loadMetadataRepositoryPlain(t);
			        }
		        });
	}

	<R, T, E extends Exception> R loadRepositoryWithRetry(T location, Predicate<R> predicate, String logMsg,
	        FunctionThrow<T, R, E> map) throws ProvisionException {
		R result = null;
		int numRetries = DEFAULT_RETRY_ATTEMPTS;
		Exception lastException = null;
		// Up to DEFAULT_RETRY_ATTEMPTS (3) calls are made while the predicate still rejects the
		// result; the first accepted result ends the loop.
		while (predicate.test(result) && numRetries > 0) {
			numRetries--;
			try {
				result = map.applyThrows(location);
			} catch (Exception pe) {
				lastException = pe;
				// An UnknownHostException ends the loop at once, since waiting will not make the
				// host resolvable; any other exception is logged and followed by a 5 second pause,
				// including after the last attempt.
				if (!(pe instanceof UnknownHostException)) {
					logger.warn("{} {}. Retries left {}. Reason {}", logMsg, location, numRetries, pe);
					BaseUtil.safeSleep(WAIT_BEFORE_RETRY);
				} else {
					break;
				}
			}
		}

		// A rejected result is turned into a ProvisionException only if some attempt threw; if
		// every attempt returned a rejected value without throwing, that value (null for the
		// loaders) is returned.
		if (predicate.test(result) && lastException != null) {
			throw new ProvisionException(new Status(Status.ERROR, PLUGIN_ID, lastException.toString(), lastException));
		}
		return result;
	}

	public static void trustAllHostsSSL(URI location) {
		// Applies only to HTTPS locations whose host differs from the EMPOWER_REPO server; other
		// locations keep the current verifier, and restoreTrustAllHosts uses the same test so the
		// two calls stay paired.
		if ("HTTPS".equalsIgnoreCase(location.getScheme()) && !location.getHost().equals(FixRepoHost.EMPOWER_REPO.getServer())) {

			SSLContextManager.persistDefaultHostnameVerifier();
			// The verifier just saved is read back and wrapped in a lambda that delegates every
			// check to it.
			final HostnameVerifier hvpersisted = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection
			        .setDefaultHostnameVerifier((hostname, session) -> hvpersisted.verify(hostname, session));
		}
	}

	public static void restoreTrustAllHosts(URI location) {
		if ("HTTPS".equalsIgnoreCase(location.getScheme()) && !location.getHost().equals(FixRepoHost.EMPOWER_REPO.getServer())) {
			SSLContextManager.setPersistedHostnameVerifierAsDefault(); //restores the persisted default hostname verifier
		}
	}

	public static String getHostFromUrl(String url, FixRepo.RepoType repoType) throws URISyntaxException {
		URI uri = mapToUri(url);
		String host = uri.getHost();
		if (repoType == FixRepo.RepoType.MIRROR) {
			host = host + ":" + uri.getPort();
		}
		return host;
	}

	public static String getRepositoryFromUrl(String url, FixRepo.RepoType repoType) throws URISyntaxException, RepositoryException {
		URI uri = mapToUri(url);
		String path = uri.getPath();
		if (repoType == FixRepo.RepoType.REMOTE) {
			path = path.replace("/updates", "");
		}

		if (repoType == FixRepo.RepoType.MIRROR) {
			if (isLocalMirrorUrl(url)) {
				path = StringUtility.getLastStringAfterDelimiter(url, "/");
			} else {
				path = path.replace("/repository", "");
			}
		}
		return path.replaceAll("/", "");
	}

	public static FixRepo.RepoType getRepoTypeByStringUrl(String url) throws RepositoryException {
		if (url == null) {
			throw new RepositoryException("Repository url cannot be null!");
		}
		FixRepo.RepoType repoType = null;
		String mirrorPattern = "^(https|http):\\/\\/((?!.*:\\d{2,5}.*).)*$";
		Pattern r = Pattern.compile(mirrorPattern);
		Matcher m = r.matcher(url);
		if (m.find()) {
			repoType = FixRepo.RepoType.REMOTE;
		} else {
			repoType = FixRepo.RepoType.MIRROR;
		}
		return repoType;
	}

	/**
	 * Get EMPOWER authentication url
	 * @throws MalformedURLException
	 *
	 */

	public static URL getEmpowerAuthenticationUrl(FixRepo fixRepo) throws MalformedURLException {

		BaseUtil.notNull(fixRepo, "fixRepo");

		String urlSuffix = "";

		// The emergency server gets the SUMMASTER script, a mirror gets its content.jar, and any
		// other server gets the MASTER script.
		if (fixRepo.getRepoServer().equals(ProductionServers.EMERGENCY_REPO_SERVER.toString())) {
			urlSuffix = "/cgi-bin/dataserveSUMMASTER.cgi";
		} else if (fixRepo.getRepoType() == FixRepo.RepoType.MIRROR) {

			urlSuffix = fixRepo.getRepoName()
			        + (!fixRepo.getRepoName().endsWith("/") ? "/content.jar" : "content.jar");
		} else {
			urlSuffix = "/cgi-bin/dataserveMASTER.cgi";
		}
		return concatenateAndGetUrl(fixRepo.getRepoServer(), urlSuffix, fixRepo.isSslEnabled());
	}

	public static URL getEmpowerProvStatisticUrl(FixRepo fixRepo) throws MalformedURLException {
		BaseUtil.notNull(fixRepo, "fixRepo");
		return concatenateAndGetUrl(fixRepo.getRepoServer(), "/sumv2/api/statistics", fixRepo.isSslEnabled());
	}

	/**
	 * Get EMPOWER EM base url
	 * @throws MalformedURLException
	 *
	 */

	public static URL getEmBaseUrl(FixRepo fixRepo) throws MalformedURLException {
		BaseUtil.notNull(fixRepo, "fixRepo");
		return concatenateAndGetUrl(fixRepo.getRepoServer(), "/sumv2/api/getemprofile?user=", fixRepo.isSslEnabled());
	}

	public static URI getFixRepositoryURI(FixRepo.RepoType repoType, String server, String repo, boolean isSslEnabled) {
		URI uri = null;
		try {
			uri = new URI(getFixRepositoryURIString(repoType, server, repo, isSslEnabled));
		} catch (URISyntaxException e) {
			// A syntax error is logged and null is returned, so callers must handle a null URI.
			logger.error(e.getMessage(), e);
		}
		return uri;
	}

	public static String getFixRepositoryURIString(FixRepo.RepoType repoType, String repoServer, String repoName, boolean isSslEnabled) {
		StringBuilder uriString = new StringBuilder(30);
		uriString = isSslEnabled ? uriString.append("https://") : uriString.append("http://");

		uriString.append(repoServer).append("/");

		if (repoType == FixRepo.RepoType.REMOTE) {
			uriString.append("updates").append("/");
		}
		uriString.append(repoName).append("/");
		if (repoType == FixRepo.RepoType.MIRROR) {
			uriString.append("repository").append("/");
		}

		return uriString.toString();
	}

	public static boolean isSDCServerUsed(String server) {
		// Drops any port, then looks for the host as a substring of the enum list text such as
		// "[A, B]", so part of a constant name also matches.
		return Arrays.toString(ProductionServers.values()).contains(server.split(":")[0]);
	}

	public static boolean isProduction(FixRepo repo) {
		return repo.getRepoName().equals(RepositoryUtil.PROD_REPO_NAME);
	}

	public static boolean isLocalMirrorUrl(String url) throws RepositoryException {
		if (url == null) {
			throw new RepositoryException("Repository url cannot be null!");
		}
		// Any string that does not begin with "http" counts as local; "https" URLs begin with
		// "http" and so are not local.
		return !url.startsWith("http");
	}

	/**
	 * Concatenates the protocol, the server and the url suffix into a url
	 *
	 * @throws MalformedURLException
	 *
	 */
	private static URL concatenateAndGetUrl(String repoServer, String urlSuffix, boolean isSslEnabled) throws MalformedURLException {

		// The lowercasing uses a fixed locale, so the scheme is always "http" or "https" whatever
		// the default locale is.
		String protocol = isSslEnabled ? "HTTPS".toLowerCase(Locale.ENGLISH) : "HTTP".toLowerCase(Locale.ENGLISH);
		StringBuilder urlStr = new StringBuilder();
		// Inserts a slash only when the suffix lacks one, so "/cgi-bin/x" and "myrepo/content.jar"
		// both give a single slash after the server.
		urlStr.append(protocol).append("://").append(repoServer).append((urlSuffix.startsWith("/") ? "" : "/")).append(urlSuffix);

		return new java.net.URL(urlStr.toString());
	}

	private IMetadataRepository loadMetadataRepositoryPlain(URI location) throws ProvisionException {
		// The verifier swap happens before the manager contacts the location; it is not undone
		// here, so restoreTrustAllHosts is left to the caller.
		trustAllHostsSSL(location);
		metadataManager.addRepository(location);
		// Refreshing right after adding makes the manager reload the repository from its location
		// rather than return a cached copy.
		IMetadataRepository metadataRepo = metadataManager.refreshRepository(location, new NullProgressMonitor());

		return metadataRepo;
	}

	private IArtifactRepository loadArtifactRepositoryPlain(URI location) throws ProvisionException {
		trustAllHostsSSL(location);
		artifactManager.addRepository(location);
		IArtifactRepository artifactRepo =  artifactManager.refreshRepository(location, new NullProgressMonitor());

		return artifactRepo;
	}

	private void initialize() {
		metadataManager = getMetadataRepository();
		artifactManager = getArtifactRepository();
	}

	private static URI mapToUri(String url) throws URISyntaxException {
		return new URI(url);
	}

	public void createEmptyRepository(File tempCacheLocation) throws ProvisionException {
		HashMap<String, String> props = new HashMap<>();
		// Both repositories share the same location and properties, so the metadata and artifact
		// stores sit side by side in one compressed simple repository folder.
		props.put("p2.compressed", "true");
		metadataManager.createRepository(tempCacheLocation.toURI(), "TargetMetaRepo", "org.eclipse.equinox.p2.metadata.repository.simpleRepository",
		        props);
		artifactManager.createRepository(tempCacheLocation.toURI(), "TargetArtRepo", "org.eclipse.equinox.p2.artifact.repository.simpleRepository",
		        props);
	}

}
