package com.zallador.fixinstall.app;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.zip.ZipFile;

/**
 * A fix image: a zip file (or its unpacked folder) holding a repository. Its full metadata is the
 * image's full_repo, when the image holds one.
 */
public class FixRepoImage extends FixRepo {

	private static final String FULL_REPO = "full_repo";

	public FixRepoImage(String url) {
		location = new File(url);
		repoServer = "";
		repoName = location.getName();
		// A folder is used as it is; a zip file is reached through the jar: scheme, whose "!/"
		// marks the root inside the archive.
		uri = location.isDirectory() ? location.toURI() : URI.create("jar:" + location.toURI() + "!/");
	}

	/**
	 * Looked up on each call, as the image may be written after this object was made.
	 */
	@Override
	public URI getFullMetadataID() {
		if (location.isDirectory()) {
			File fullRepo = new File(location, FULL_REPO);
			return fullRepo.isDirectory() ? fullRepo.toURI() : null;
		}
		if (!location.isFile()) {
			return null;
		}
		try (ZipFile zip = new ZipFile(location)) {
			// Only an image whose full_repo holds a content.jar or content.xml has full metadata.
			// A zip that cannot be read counts as having none.
			if (zip.getEntry(FULL_REPO + "/content.jar") == null && zip.getEntry(FULL_REPO + "/content.xml") == null) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return URI.create("jar:" + location.toURI() + "!/" + FULL_REPO + "/");
	}

	@Override
	public RepoType getRepoType() {
		return RepoType.IMAGE;
	}
}
