package com.zallador.fixinstall.spm.api.repo;

import java.io.File;
import java.net.URI;

/**
 * Describes a fix repository: a local image or directory ({@link FixRepoDescLocal}) or a remote
 * server or web published mirror ({@link FixRepoDescRemote}).
 */
public abstract class FixRepoDesc {

	/**
	 * Kind of a repository. Whether an EMPOWER server is a production one is told by
	 * {@link FixRepoDesc#isProductionServer()}.
	 */
	public enum FixRepoType {
		IMAGE, MIRROR, EMPOWER;
	}

	protected String displayName;

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the location of the repository metadata
	 */
	public abstract URI getId();

	public boolean isLocal() {
		return false;
	}

	public abstract File getLocation();

	/**
	 * @return the repository holding the full metadata, or null when there is none
	 */
	public abstract URI getFullMetadataID();

	public abstract FixRepoType getRepoType();

	public boolean isSslEnabled() {
		return false;
	}

	/**
	 * @return whether the repository is on a production server; only a server repository can be
	 */
	public boolean isProductionServer() {
		return false;
	}
}
