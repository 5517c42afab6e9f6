/*
 * Describes a repository held in a local file, either a zip image reached through a jar: URI or a
 * plain directory. The constructor fixes the base URI once. The full-metadata URI is worked out on
 * first request by probing the image or directory for a full_repo part, and is then cached.
 * getImageFile and getLocation return the same file, and the repo type is IMAGE in both forms.
 */
package com.zallador.fixinstall.spm.api.repo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipFile;

public class FixRepoDescLocal extends FixRepoDesc {

	private File		imageFile;
	private URI			uri;
	private URI			fullMetadaUri;
	private boolean isImage;

    public FixRepoDescLocal(String displayName, File imageFile) {
        this(displayName, imageFile, true);
    }

	public FixRepoDescLocal(String displayName, File imageFile, boolean isImage) {
        this.displayName = displayName;
		this.imageFile = imageFile;
		this.isImage = isImage;
		try {
			if (isImage) {
				// For an image at /tmp/r.zip this gives jar:file:/tmp/r.zip!/, so the archive root
				// is addressed as the repository; if the URI cannot be built, uri stays null.
				uri =  new URI("jar:file", null, imageFile.toURI().getPath() + "!/", null);
            } else {
                uri = imageFile.toURI();
            }
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

    /**
     * An image must hold full_repo/content.jar to qualify. Otherwise, including an image flag set
     * on a file that does not exist, a full_repo subdirectory is checked instead. Returns null
     * when neither is found.
     */
    private URI getFullMetadataRepository(File imageFile, boolean isImageFile) throws IOException, URISyntaxException {
        URI fullMetaRepo = null;
        if (isImageFile && imageFile.exists()) {
            // Use try-with-resources construct in order to close the zip file stream
            try (ZipFile zip = new ZipFile(imageFile)) {
                if (zip.getEntry("full_repo/content.jar") != null) {
                    fullMetaRepo = new URI("jar:file", null, imageFile.toURI().getPath() + "!/full_repo", null);
                }
            }
        } else {
            File fullRepoDir = new File(imageFile, "full_repo");
            fullMetaRepo = fullRepoDir.exists() ? fullRepoDir.toURI() : null;
        }
        return fullMetaRepo;
    }

	public File getImageFile() {
		return imageFile;
	}

	@Override
	public URI getId() {
		return uri;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

    @Override
    public File getLocation() {
        return imageFile;
    }

	@Override
	public URI getFullMetadataID() {
		// A null result is not cached, so every call repeats the probe until it finds something.
		if (fullMetadaUri != null)
			return fullMetadaUri;
		try {
			fullMetadaUri = getFullMetadataRepository(imageFile, isImage);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
		return fullMetadaUri;
	}

	@Override
	public FixRepoType getRepoType() {
		return FixRepoType.IMAGE;
	}
}
