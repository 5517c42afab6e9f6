/*
 * Lists the predefined fix repositories, each a fixed pair of server and repository name read back
 * through getServer and getRepo.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.core.utils.RepositoryUtil;

/**
 * Predefined fix repositories, as server and repository name.
 */
public enum FixRepoHost {

	/**
	 * Both values come from shared constants: the production server's toString and the production
	 * repository name.
	 */
	EMPOWER_REPO(ProductionServers.PROD_REPO_SERVER.toString(), RepositoryUtil.PROD_REPO_NAME),
	AQUARIUS_BG_DEVREPO("internal-repo-b.example", "devRepo"),
	AQUARIUS_BG_QAREPO("internal-repo-b.example", "QARepo");

	private final String server;
	private final String repo;

	FixRepoHost(String server, String repo) {
		this.server = server;
		this.repo = repo;
	}

	public String getServer() {
		return server;
	}

	public String getRepo() {
		return repo;
	}
}
