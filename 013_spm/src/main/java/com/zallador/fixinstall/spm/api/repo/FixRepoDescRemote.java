/*
 * Describes a remote repository by server and repository name, taken either from a predefined host
 * constant or from a URL. Both the base URI and the full-metadata URI come from getServerURI,
 * which joins scheme, server, an optional updates segment and the repository name. For
 * repositories that are not web published, changing the SSL flag rebuilds both URIs; web-published
 * ones keep the URL's own scheme and port. Credentials live in a UserCredentials object, and
 * setting a user or a password switches its auth type to BASIC.
 */
package com.zallador.fixinstall.spm.api.repo;

import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

public class FixRepoDescRemote extends FixRepoDesc {

	private static final String FULL_REPO   = "/full_repo";
	private String              serverName;
	private String              repoName;
	private boolean             sslEnabled;
	private boolean isWebPublished;
	private File		location;

	private UserCredentials       userCredentials = new UserCredentials();
	private URI uri;
	private URI fullMetadaUri;
	private boolean isProduction;

	public FixRepoDescRemote(String displayName, FixRepoHost host) {
        this.displayName = displayName;
		this.serverName = host.server;
		this.repoName = host.repo;
		calculateBaseURI();
		calculateGAFixRepo();
		isProduction = host.isProduction();
        // The URIs built just above used the default sslEnabled of false. isWebPublished is still
        // false here, so this call rebuilds both URIs with the preferred scheme.
        setSslEnabled(!Settings.isHTTPPreffered());
    }

    public FixRepoDescRemote(String displayName, URL url) throws URISyntaxException {
        this(displayName, url, null);
    }

	public FixRepoDescRemote(String displayName, URL url, File location) throws URISyntaxException {
	    this.displayName = displayName;
		serverName = url.getHost();
		String contextName = url.getPath();
		// Only the first slash, normally the leading one, is dropped; a path of /CDRepo gives the
		// repository name CDRepo, and deeper slashes stay in the name.
		int idx = contextName.indexOf('/');
		if (idx >= 0) {
			contextName = contextName.substring(idx + 1);
		}
		repoName = contextName;
		uri = url.toURI();
		sslEnabled = "https".equalsIgnoreCase(uri.getScheme());
		// A URL without an explicit port is rebuilt into the standard server layout with
		// sslEnabled taken from its scheme; a URL with a port keeps its own URI and counts as web published.
		if (uri.getPort() == -1) {
			calculateBaseURI();
			isWebPublished = false;
		} else {
			isWebPublished = true;
		}
		// Must run after uri is settled, because the web-published branch reads its port and
		// scheme.
		calculateGAFixRepo();
        this.location = location;
	}

    @Override
    public File getLocation() {
        return location;
    }

	@Override
	public boolean isSslEnabled() {
		// Reads the scheme of the current URI rather than the sslEnabled field, so a web-published
		// URL reports its own scheme even after setSslEnabled.
		return "https".equalsIgnoreCase(uri.getScheme());
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
        if (!isWebPublished) {
            calculateBaseURI();
            calculateGAFixRepo();
        }
	}

	public String getEmpowerUserId() {
		return userCredentials.getUser();
	}

	public void setEmpowerUserId(String empowerUserId) {
		userCredentials.setUser(empowerUserId);
        userCredentials.setType(UserCredentials.AuthType.BASIC);
	}

	/**
	 * The caller gets a separate array, so clearing or changing it leaves the stored password
	 * untouched; the setter copies its argument for the same reason.
	 */
	public char[] getEmpowerPassword() {
		char[] pass = userCredentials.getPass();
		return Arrays.copyOf(pass, pass.length);
	}

	public void setEmpowerPassword(char[] empowerPassword) {
		userCredentials.setPass(Arrays.copyOf(empowerPassword, empowerPassword.length));
        userCredentials.setType(UserCredentials.AuthType.BASIC);
	}

	public String getServerName() {
		return serverName;
	}

	public String getRepoName() {
		return repoName;
	}

	private void calculateBaseURI() {
		uri = getServerURI(serverName, repoName, sslEnabled, false);
	}

    private void calculateGAFixRepo() {
        if (isWebPublished) {
            fullMetadaUri = getServerURI(serverName + ':' + uri.getPort(), repoName + FULL_REPO,
                                         uri.getScheme().startsWith("https"), isWebPublished);
        } else {
            fullMetadaUri = getServerURI(serverName, "GA_Fix_Repo", sslEnabled, isWebPublished);
        }
    }

	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(UserCredentials userCredentials) {
		this.userCredentials = userCredentials;
	}

	private URI getServerURI(String server, String repo,  boolean isSSL, boolean IsWebPublished) {
		URI result = null;
		StringBuilder uriString = new StringBuilder(30);
		uriString = isSSL ? uriString.append("https://") : uriString.append("http://");
		uriString.append(server).append("/");
		if (!IsWebPublished) {
			uriString.append("updates").append("/");
		}
		uriString.append(repo).append("/");
		try {
			result = new URI(uriString.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public URI getId() {
		return uri;
	}

	public boolean isWebPublished() {
		return isWebPublished;
	}

	@Override
	public URI getFullMetadataID() {
		return fullMetadaUri;
	}

	@Override
	public FixRepoType getRepoType() {
	    FixRepoType repoType;
	    if (isWebPublished) {
            repoType = FixRepoType.MIRROR;
        } else {
            repoType = FixRepoType.EMPOWER;
        }
        return repoType;
    }

	@Override
	public boolean isProductionServer() {
		return isProduction;
	}
}
