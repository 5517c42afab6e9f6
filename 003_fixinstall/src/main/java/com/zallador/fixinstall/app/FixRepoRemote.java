package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.utils.RepositoryUtil;

/**
 * A repository on a fix server, http(s)://server/updates/repo/. Its full metadata is the
 * server's GA fix repository, or the repository itself for the production repository.
 */
public class FixRepoRemote extends FixRepo {

	private static final String UPDATES = "/updates/";

	public FixRepoRemote(String url) {
		uri = toDirectoryURI(url);
		repoServer = hostAndPort(uri);
		String path = uri.getPath();
		if (path.startsWith(UPDATES)) {
			path = path.substring(UPDATES.length());
		}
		repoName = path.replace("/", "");
		String fullRepoName = RepositoryUtil.PROD_REPO_NAME.equals(repoName) ? repoName : RepositoryUtil.GA_FIX_REPO_NAME;
		fullMetadataID = uri.resolve("../" + fullRepoName + "/");
	}

	@Override
	public RepoType getRepoType() {
		return RepoType.REMOTE;
	}
}
