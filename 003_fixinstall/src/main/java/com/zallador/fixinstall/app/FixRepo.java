package com.zallador.fixinstall.app;

import java.io.File;
import java.net.URI;

/**
 * A fix repository: a remote fix server repository, a mirror (a copy of one, served over HTTP or
 * held in a local folder) or an image (a zip file). Each holds its p2 repository location (getURI)
 * and the location of the full metadata its fixes' dependencies resolve against.
 */
public abstract class FixRepo {

	public enum RepoType {
		REMOTE, MIRROR, IMAGE
	}

	protected URI uri;
	protected URI fullMetadataID;
	protected String repoServer;
	protected String repoName;
	protected File location;

	/**
	 * @return the p2 repository location
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * @return the repository holding the full metadata, null when there is none
	 */
	public URI getFullMetadataID() {
		return fullMetadataID;
	}

	/**
	 * @return the local file or folder of the repository, null for a repository on a server
	 */
	public File getLocation() {
		return location;
	}

	public String getRepoName() {
		return repoName;
	}

	/**
	 * @return the host (with the port when one is given) of the server holding the repository
	 */
	public String getRepoServer() {
		return repoServer;
	}

	public abstract RepoType getRepoType();

	public boolean isSslEnabled() {
		// False when there is no location.
		return uri != null && "https".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Switches a repository on a server between https and http.
	 */
	public void setSslEnabled(boolean sslEnabled) {
		// Only http and https locations switch; a file or jar location keeps its scheme.
		if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
			String scheme = sslEnabled ? "https" : "http";
			uri = withScheme(uri, scheme);
			// The full metadata location follows, so both are fetched over the same scheme.
			if (fullMetadataID != null) {
				fullMetadataID = withScheme(fullMetadataID, scheme);
			}
		}
	}

	private static URI withScheme(URI uri, String scheme) {
		return URI.create(scheme + uri.toString().substring(uri.getScheme().length()));
	}

	/**
	 * @return the URI of url, with a trailing '/' so that relative lookups stay inside it
	 */
	protected static URI toDirectoryURI(String url) {
		return URI.create(url.endsWith("/") ? url : url + "/");
	}

	protected static String hostAndPort(URI uri) {
		return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
	}

	@Override
	public String toString() {
		return getRepoType() + " " + uri;
	}
}
