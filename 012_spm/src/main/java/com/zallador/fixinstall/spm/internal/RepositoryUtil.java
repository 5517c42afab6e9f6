package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.dto.RepoType;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoHost;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.FunctionThrow;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.DownloadConnection;
import com.zallador.plm.sd.common.ISettings;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.security.SSLContextManager;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.runtime.IStatus;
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
 * Repository API facade. Encapsulates p2 repository manager.
 * Utility class supporting carrying HttpsUrlConnection for hosts with no valid
 * certificate.
 */
public class RepositoryUtil {
    private static final Logger logger =
            LoggerFactory.getLogger(RepositoryUtil.class);
    private static final String PLUGIN_ID = "RepositoryAuthentication";
    private static final int WAIT_BEFORE_RETRY = 5000;
    private IProvisioningAgent agent;
    private IMetadataRepositoryManager metadataManager;
    private IArtifactRepositoryManager artifactManager;
    private char[] password;
    private String username;

    /**
     * The constructor resolves both p2 managers eagerly because the load methods read the
     * metadataManager and artifactManager fields directly, not through the getters. It needs the
     * OSGi framework and a registered provisioning agent service.
     */
    public RepositoryUtil() {
        getMetadataRepository();
        getArtifactRepository();
    }

    /**
     * Returns the provisioning agent associated with the given bundle.
     *
     * @return the provisioning agent
     */
    public IProvisioningAgent getAgent() {
        // The agent is looked up in the bundle's service registry on the first call only. Later
        // calls return the cached instance.
        if (agent == null) {
            BundleContext bundleContext =
                    FrameworkUtil.getBundle(getClass()).getBundleContext();
            ServiceReference<?> reference =
                    bundleContext.getServiceReference(
                            IProvisioningAgent.class.getName());
            this.agent =
                    ((IProvisioningAgent) bundleContext.getService(reference));
        }
        return agent;
    }

    /**
     * Returns the metadata repository OSGi service.
     *
     * @return the metadata repository
     */
    public IMetadataRepositoryManager getMetadataRepository() {
        if (this.metadataManager == null) {
            this.metadataManager =
                    ((IMetadataRepositoryManager) this.getAgent()
                            .getService(IMetadataRepositoryManager.SERVICE_NAME));
        }
        return this.metadataManager;
    }

    /**
     * Returns the artifact repository OSGi service.
     *
     * @return the artifact repository
     */
    public IArtifactRepositoryManager getArtifactRepository() {
        if (this.artifactManager == null) {
            this.artifactManager =
                    ((IArtifactRepositoryManager) getAgent()
                            .getService(IArtifactRepositoryManager.SERVICE_NAME));
        }
        return this.artifactManager;
    }

    /**
     * Loads {@link IArtifactRepository} from specified {@link URI} location.
     * Checks URI scheme and if it is HTTPS, trusts all hosts SSL edition
     * except for Empower host.
     */
    public IArtifactRepository loadArtifactRepository(URI location)
            throws ProvisionException {
        // With Objects::isNull as the predicate, a null repository counts as a rejected attempt
        // and is retried. Any non-null repository ends the loop.
        return loadRepositoryWithRetry(location, Objects::isNull,
                "Cannot load repository",
                new FunctionThrow<URI, IArtifactRepository, ProvisionException>() {
                    @Override
                    public IArtifactRepository applyThrows(
                            URI location) throws ProvisionException {
                        return loadArtifactRepositoryPlain(location);
                    }
                });
    }

    /**
     * Loads {@link IMetadataRepository} from specified {@link URI} location.
     * Checks URI scheme and if it is HTTPS, trusts all hosts SSL edition
     * except for Empower host.
     */
    public IMetadataRepository loadMetadataRepository(URI location)
            throws ProvisionException {
        return loadRepositoryWithRetry(location, Objects::isNull,
                "Cannot load repository",
                new FunctionThrow<URI, IMetadataRepository, ProvisionException>() {
                    @Override
                    public IMetadataRepository applyThrows(
                            URI location) throws ProvisionException {
                        return loadMetadataRepositoryPlain(location);
                    }
                });
    }

    /**
     * Posts the request prefix to the given location, retrying as long as the
     * response is rejected by the predicate.
     *
     * @param location the server location
     * @param requestPrefix the request data to be sent
     * @param isEmpty predicate telling whether a response is unusable
     * @return the status of the handshake
     */
    public IStatus authRequests(final java.net.URL location,
                                String requestPrefix,
                                Predicate<String> isEmpty) {
        // Every path assigns status before the isOK check below: the try on success and the catch
        // on any exception.
        IStatus status = null;
        Map.Entry<java.net.URL, String> requestEntry =
                new AbstractMap.SimpleEntry<URL, String>(location,
                        requestPrefix);
        try {
            // The URL and the request body are packed into one entry because the retry helper
            // passes a single argument to the mapped function.
            String result = loadRepositoryWithRetry(requestEntry, isEmpty,
                    "Failed to initialize connection with",
                    new FunctionThrow<Map.Entry<URL, String>, String, IOException>() {
                        @Override
                        public String applyThrows(
                                Map.Entry<java.net.URL, String> t)
                                throws IOException {
                            return initiateAuthRequest(t);
                        }
                    });
            // The predicate is tested again because the retry helper returns a still-rejected
            // result without throwing when no attempt threw. That case becomes an ERROR status
            // carrying the server's reply.
            status = isEmpty.test(result) ?
                    new Status(IStatus.ERROR, PLUGIN_ID,
                            "Error while initial empower handshake."
                                    + " Server message:" + result) :
                    new Status(IStatus.OK, PLUGIN_ID, result);
        } catch (Exception pe) {
            logger.error("Exception:", pe);
            status = getExceptionStatus(pe);
        }
        if (!status.isOK()) {
            logger.error(
                    String.format("Failed to initialize connection with '%s'. "
                            + "Response is '%s'", location, status));
        }
        return status;
    }

    /**
     * A ProvisionException already carries a status and is returned unchanged. Anything else is
     * wrapped in an ERROR status, with its cause attached when there is one.
     */
    private IStatus getExceptionStatus(Exception e) {

        IStatus status;
        if (e instanceof ProvisionException) {
            status = ((ProvisionException) e).getStatus();
        } else {
            status = new Status(IStatus.ERROR, PLUGIN_ID,
                    "Error while initial empower handshake. Exception: " + e,
                    e.getCause() != null ? e.getCause() : e);
        }
        return status;
    }

    /**
     * The connection is disconnected in finally, so a failed write or read still releases it. The
     * returned line is null when the response body is empty.
     */
    private String initiateAuthRequest(
            Map.Entry<URL, String> params) throws IOException {
        java.net.URL location = params.getKey();
        String output = null;

        HttpURLConnection connection = null;
        try {
            connection = getConnection(location);
            output = authRequest(connection, params.getValue());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return output;
    }

    /**
     * initialize the basic connection attributes setting timeouts and
     * background traffic aspects
     *
     * @param url the location to connect to
     * @return the configured connection
     * @throws IOException if the connection cannot be opened
     */
    private HttpURLConnection getConnection(java.net.URL url)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new DownloadConnection(url).setSSLSettings()
                        .getUrlConnection();

        // "Connection: close" asks for no keep-alive. "max-age=0" tells caches not to serve a
        // stored response.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Cache-Control", "max-age=0");
        // HttpURLConnection refuses getOutputStream unless doOutput is set, and authRequest writes
        // the request body through it.
        connection.setDoOutput(true);
        connection.setConnectTimeout(Settings.getRepositoryConnectTimeout());
        connection.setReadTimeout(Settings.getRepositoryReadTimeout());
        // add http basic authentication header if username and password set
        if (StringUtils.isNotNullAndEmpty(username) && password != null) {
            Utils.addAuthorizationHeader(connection, username,
                    new String(password));
        }
        return connection;
    }

    /**
     * Writes the URL-encoded parameters to the connection and reads the first
     * line of the response.
     *
     * @param connection the connection to use
     * @param params the data to be sent
     * @return the first response line
     * @throws IOException on communication failure
     */
    private String authRequest(HttpURLConnection connection,
                               String params) throws IOException {
        // The whole parameter string is encoded as one value, so '=' and '&' inside it are
        // percent-encoded too. For example, "a=b" is sent as "a%3Db".
        String data = URLEncoder.encode(params, "UTF-8");
        OutputStreamWriter outputWriter = new OutputStreamWriter(
                connection.getOutputStream(), "UTF8");
        try {
            outputWriter.write(data);
        } finally {
            // The body is flushed and closed before the response is requested, so the reply is
            // read only after the full request is sent.
            outputWriter.flush();
            outputWriter.close();
        }
        // Only the first response line is returned; any further lines are discarded.
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(BaseUtil.getInputStream(connection),
                        "UTF8"));
        String response = null;
        try {
            response = bufferedReader.readLine();
        } finally {
            bufferedReader.close();
        }
        return response;
    }

    /**
     * Generic method. Runs provided <code>map</code> function with given
     * location up to
     * {@link ISettings#getRepositoryLoadRetryAttempts()} times until the
     * <code>then</code> predicate returns false for the result.
     *
     * @param location object to be mapped with the <code>map</code> functional
     *            interface.
     * @param then predicate to be used with the mapped value.
     * @param errorMsg message to be logged on a failed attempt
     * @param map function to be retried depending on objected prvided.
     * @throws ProvisionException if no acceptable result was obtained and an
     *             attempt failed with an exception
     */
    <R, T, E extends Exception> R loadRepositoryWithRetry(T location,
                                                          Predicate<R> then, String errorMsg, FunctionThrow<T, R, E> map)
            throws ProvisionException {
        // The loop runs only if the predicate accepts null as "retry". A predicate that returns
        // false for null makes this return null without calling map at all.
        R result = null;
        // With N attempts, map runs at most N times. N of zero or less runs it never. For N=3 the
        // warnings report 2, 1 and 0 retries left.
        int numRetries =
                ISettings.getRepositoryLoadRetryAttempts();
        Exception lastException = null;
        while (then.test(result) && numRetries-- > 0) {
            try {
                result = map.applyThrows(location);
            } catch (Exception pe) {
                lastException = pe;
                // can we retry in next phrases?
                if (pe instanceof UnknownHostException) {
                    // no!
                    break;
                }
                // it may be a hiccup from the past so let's try again
                logger.warn("{} {}. Retries left {}. Reason {}", errorMsg,
                        location, numRetries, pe);
                // The 5-second wait happens before the loop condition is checked, so it also
                // follows the final failed attempt.
                BaseUtil.safeSleep(WAIT_BEFORE_RETRY);
            }
        }

        // This throws only when the result is still rejected and some attempt threw. lastException
        // is never cleared, so an earlier exception is thrown even if later attempts returned a
        // rejected result without throwing.
        if (then.test(result) && lastException != null) {
            throw new ProvisionException(new Status(IStatus.ERROR, PLUGIN_ID,
                    lastException.toString(), lastException));
        }
        return result;
    }

    /**
     * Loads {@link IMetadataRepository} from specified {@link URI} location and
     * try to load the repository. URI scheme is checked and if it is HTTPS, we
     * trust all hosts SSL edition for the time of load.
     *
     * @param location input location
     * @return a metadata repository associated with the provided {@link URI}.
     * @throws ProvisionException if call to p2 metadataManager with the
     *             provided location fails.
     */
    private IMetadataRepository loadMetadataRepositoryPlain(URI location)
            throws ProvisionException {
        IMetadataRepository metadataRepo;
        try {
            // The default hostname verifier is swapped before the add and refresh and restored in
            // finally, so a failed load does not leave the replacement installed. The default is
            // JVM-wide and shared by every connection made meanwhile.
            trustAllHostsSSL(location);
            // addRepository registers the location, and refreshRepository then reloads it from the
            // location rather than reusing a loaded copy.
            this.metadataManager.addRepository(location);
            metadataRepo = this.metadataManager.refreshRepository(location,
                    new NullProgressMonitor());
        } finally {
            restoreTrustAllHosts(location);
        }
        return metadataRepo;
    }

    /**
     * Loads {@link IArtifactRepository} from specified {@link URI} location and
     * try to load the repository. URI scheme is checked and if it is HTTPS, we
     * trust all hosts SSL edition.
     * <p>
     * <b>Note</b>: we explicitly don't trust the Empower host specified in
     * {@link FixRepoHost#EMPOWER_REPO}.
     *
     * @param location input location
     * @return an artifact repository associated with the provided {@link URI}.
     * @throws ProvisionException if call to p2 artifactManager with the
     *             provided location fails.
     */
    private IArtifactRepository loadArtifactRepositoryPlain(URI location)
            throws ProvisionException {
        IArtifactRepository artifactRepo;
        try {
            trustAllHostsSSL(location);
            this.artifactManager.addRepository(location);
            artifactRepo = this.artifactManager.refreshRepository(location,
                    new NullProgressMonitor());
        } finally {
            restoreTrustAllHosts(location);
        }
        return artifactRepo;
    }

    /**
     * Sets the username to be used for auth purposes
     *
     * @param userId to be set
     */
    public void setUsername(String userId) {
        this.username = userId;
    }

    /**
     * Sets the password to be used for auth purposes
     *
     * @param pass to be set
     */
    public void setPassword(char[] pass) {
        this.password = pass;
    }

    /**
     * For an https location other than the Empower host, installs a default
     * hostname verifier that delegates to the previously persisted verifier.
     *
     * @param location the repository location
     */
    public static void trustAllHostsSSL(URI location) {
        // This applies only to https locations whose host differs from the EMPOWER_REPO server. An
        // https URI without a host gives a null getHost() and throws NullPointerException here.
        if ("https".equals(location.getScheme()) && !location.getHost()
                .equals(FixRepoHost.EMPOWER_REPO.getServer())) {
            // storing the initial verifier
            SSLContextManager.persistDefaultHostnameVerifier();
            // storing the persisted verifier after setting of the corresponding
            // preference
            final HostnameVerifier hvpersisted =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection
                    .setDefaultHostnameVerifier((hostname, session) ->
                            hvpersisted.verify(hostname, session));
        }
    }

    /**
     * For an https location other than the Empower host, restores the
     * persisted default hostname verifier.
     *
     * @param location the repository location
     */
    public static void restoreTrustAllHosts(URI location) {
        // The condition matches trustAllHostsSSL, so a restore happens only where a replacement
        // was installed.
        if ("https".equals(location.getScheme()) && !location.getHost()
                .equals(FixRepoHost.EMPOWER_REPO.getServer())) {
            SSLContextManager.setPersistedHostnameVerifierAsDefault();
        }
    }

    /**
     * Compute {@link RepoType} for given {@link FixRepoDesc}.
     *
     * @param fixRepo specified instance of {@link FixRepoDesc}.
     * @return computed {@link RepoType}.
     */
    public static RepoType getRepoType(FixRepoDesc fixRepo) {
        // For IMAGE, a local descriptor whose id does not start with "jar" is reported as MIRROR.
        // An id such as "jar:file:/a.zip!/" stays IMAGE. Any repository type not listed throws
        // IllegalStateException.
        BaseUtil.notNull(fixRepo, "Fix repository descriptor");
        switch (fixRepo.getRepoType()) {
            case IMAGE:
                return (fixRepo instanceof FixRepoDescLocal
                        && !((FixRepoDescLocal) fixRepo).getId().toString()
                                .startsWith("jar")) ?
                                        RepoType.MIRROR :
                                        RepoType.IMAGE;
            case MIRROR:
                return RepoType.MIRROR;
            case EMPOWER:
                return RepoType.REMOTE;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Method for generating and setting a server operation execution dto.
     *
     * @param fixesOrProducts the fixes or products to be considered in server
     *            side execution.
     * @param options the options considered in server side execution.
     * @param userCredentials the user credentials used in server side execution.
     * @param srcRepo the repository used in server side execution.
     * @param isByFixes specifies whether the operation is by fixes or by
     *            products.
     * @return the new operation dto.
     */
    public static OperationDto getOperationDto(Set<String> fixesOrProducts,
                                               ProvisionOptions options, UserCredentials userCredentials,
                                               FixRepoDesc srcRepo, boolean isByFixes) {
        OperationDto operationDto = new OperationDto();
        RepoType sourceRepoType = getRepoType(srcRepo);
        operationDto.setSourceRepoType(sourceRepoType);
        // Image sources send a file system path; all other sources send the descriptor id as a
        // string.
        if (sourceRepoType == RepoType.IMAGE) {
            operationDto
                    .setSourceRepoUrl(srcRepo.getLocation().getAbsolutePath());
        } else {
            operationDto.setSourceRepoUrl(srcRepo.getId().toString());
        }
        // Credentials are sent only for non-image sources. A null type is treated as non-trusted,
        // so user and password are sent when present. TRUSTED sends only the "spmSessionID"
        // metadata.
        if (userCredentials != null && sourceRepoType != RepoType.IMAGE) {
            // TRUSTED credentials carry a session id instead of user and password
            if (userCredentials.getType() == null || UserCredentials.AuthType.TRUSTED != userCredentials
                    .getType()) {
                if (userCredentials.getUser() != null) {
                    operationDto.setUsername(userCredentials.getUser());
                }
                if (userCredentials.getPass() != null) {
                    operationDto.setPassword(
                            String.valueOf(userCredentials.getPass()));
                }
            } else {
                operationDto.setSessionId((String) userCredentials
                        .getMetadata("spmSessionID"));
            }
        }
        operationDto.setProvisionOptions(options);
        // options must be non-null. Showing all versions sets isLatest to false.
        operationDto.setIsLatest(!options.isShowAll());
        // By fixes, the set is passed as given, possibly null. By products, null becomes an empty
        // set.
        if (isByFixes) {
            operationDto.setFixes(fixesOrProducts);
        } else {
            operationDto.setProductIds(fixesOrProducts != null ?
                    fixesOrProducts :
                    new HashSet<String>());
        }
        return operationDto;
    }

    /**
     * Method for generating and setting a server operation execution dto.
     *
     * @param fixesOrProducts the fixes or products to be considered in server
     *            side execution.
     * @param options the options considered in server side execution.
     * @param userCredentials the user credentials used in server side execution.
     * @param srcRepo the source repository used in server side execution.
     * @param destRepo the destination repository used in server side execution.
     * @param isByFixes specifies whether the operation is by fixes or by
     *            products.
     * @return the new operation dto.
     */
    public static OperationDto getOperationDto(Set<String> fixesOrProducts,
                                               ProvisionOptions options, UserCredentials userCredentials,
                                               FixRepoDesc srcRepo, FixRepoDesc destRepo, boolean isByFixes) {
        OperationDto operationDto =
                getOperationDto(fixesOrProducts, options, userCredentials,
                        srcRepo, isByFixes);
        // destRepo must be non-null. Its URL is always the absolute location path, whatever its
        // repository type.
        operationDto.setDestinationRepoType(getRepoType(destRepo));
        operationDto.setDestinationRepoUrl(
                destRepo.getLocation().getAbsolutePath());
        return operationDto;
    }

    /*
     * Extended maintenance fixes are filtered for production repositories,
     * except for internal users.
     */
    public static boolean isAddExtendedMaintenanceFixesFiltration(
            FixServiceFacade fixService, boolean isProduction) {

        // Null credentials pass a null user to isInternalUser. The result is false whenever
        // isProduction is false.
        String user = fixService.getUserCredentials() != null ?
                fixService.getUserCredentials().getUser() :
                null;
        return isProduction && !BaseUtil.isInternalUser(user);
    }

}
