package com.zallador.fixinstall.app;

import java.io.File;

/**
 * A mirror of fix repositories: served over HTTP(S) at http(s)://host:port/repo/repository/, or
 * held in a local folder. Its full metadata lies in the mirror's full_repo folder. A mirror
 * reached from a platform manager session (spmSessionID given) trusts that session instead of
 * asking for credentials.
 */
public class FixRepoMirror extends FixRepo {

	private static final String REPOSITORY = "/repository/";

	private final String spmSessionID;

	public FixRepoMirror(String spmSessionID, String url) {
		this.spmSessionID = spmSessionID;
		// Any text starting with "http" is taken as a URL, https included; all other text is a
		// local path.
		if (url.startsWith("http")) {
			uri = toDirectoryURI(url);
			repoServer = hostAndPort(uri);
			String path = uri.getPath();
			if (path.endsWith(REPOSITORY)) {
				path = path.substring(0, path.length() - REPOSITORY.length());
			}
			repoName = path.replace("/", "");
		} else {
			location = new File(url);
			uri = toDirectoryURI(location.toURI().toString());
			repoServer = "";
			repoName = location.getName();
		}
		// Resolved against the mirror root, so full_repo lies inside it when uri ends with '/'.
		fullMetadataID = uri.resolve("full_repo/");
	}

	public boolean isTrustedAuthentication() {
		return spmSessionID != null && !spmSessionID.isEmpty();
	}

	@Override
	public RepoType getRepoType() {
		return RepoType.MIRROR;
	}
}
