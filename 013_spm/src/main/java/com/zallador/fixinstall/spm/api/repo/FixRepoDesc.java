package com.zallador.fixinstall.spm.api.repo;

import java.io.File;
import java.net.URI;

/**
 * Describes a fix repository: a local image or directory ({@link FixRepoDescLocal}) or a remote
 * server or web published mirror ({@link FixRepoDescRemote}).
 */
public abstract class FixRepoDesc {

	/**
	 * Kind of a repository. EMPOWER carries whether the server is a production one; the value is
	 * set by {@link FixRepoDescRemote#getRepoType()}.
	 */
	public enum FixRepoType {
		IMAGE, MIRROR, EMPOWER;

		/**
		 * An enum constant is one instance, so this flag holds one value per constant for the
		 * whole JVM. Every holder sees the last write. Being package-private, it is written only
		 * within this package.
		 */
		boolean isProduction;

		public boolean isProduction() {
			return isProduction;
		}
	}

	protected String displayName;

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the location of the repository metadata
	 */
	public abstract URI getId();

	/**
	 * Defaults; subclasses may override them.
	 */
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
}
