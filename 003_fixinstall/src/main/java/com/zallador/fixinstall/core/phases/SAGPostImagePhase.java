/*
 * Packs the processed repository held in the image working directory into a zip image file.
 * execute picks one of two paths. If the image file already exists and no launcher image is
 * requested, it opens the zip as a zip file system and replaces the metadata jars and component
 * entries in place. Otherwise the parent phase's execute runs, and the
 * copyRepositoryPartsAndComponentsToDestination override writes a new zip. repoDir and both
 * component lists are set only in execute, so the other methods rely on it having run first.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipError;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * SAGPostImagePhase writes the processed Fix repository into an image file,
 * or updates an existing image file in place.
 */
public class SAGPostImagePhase extends SAGPostRepositoryPhase {

	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostImagePhase.class);

	/**
	 * Folder whose jars and subfolders are zipped; execute sets it, and it is replaced by the
	 * launcher workarea folder when launcher components come from there.
	 */
	File repoDir;
	/**
	 * Names looked up under repoDir, in the order they are added to or updated in the image.
	 */
	List<String> imageComponents;
	/**
	 * Subset of imageComponents that is left out of a new image when the phase has no units.
	 */
	List<String> fixRelatedImgComponents;

	public SAGPostImagePhase(IProvisioningAgent agent) {
		super("post_image_phase", agent);
	}

	/**
	 * No per-unit actions are produced; a new empty list is returned on each call and all work
	 * happens in execute.
	 */
	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit, Map<String, Object> params) {
		logger.debug("->getActions");
		logger.debug("<-getActions");
		return new ArrayList<>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor)
			throws Exception {
		this.repoDir = context.getImageWorkingDir();
		imageComponents = Arrays.asList("binary", "plugins", "features", "readme", "full_repo", "artifacts.jar",
				"content.jar", "content_sag.jar");
		fixRelatedImgComponents = Arrays.asList("binary", "readme", "full_repo", "content_sag.jar");

		AppContext appContext = context.getAppContext();

		File imageFile = context.getImageFile();
		// An in-place update is only possible for an existing image without a launcher image;
		// every other case writes the whole image again.
		if (imageFile.exists() && appContext.getLauncherImage() == null) {
			if (!updateZip(ius, imageFile.getAbsolutePath(), repoDir)) {
				// updateZip reports false only when the file is absent at that moment; other
				// failures reach the caller as exceptions.
				throw new FileNotFoundException("Cannot update the image file. Perhaps it is locked by other process.");
			}
		} else {
			super.execute(ius, context, monitor);
		}
	}

	/**
	 * @see SAGPostRepositoryPhase#copyRepositoryPartsAndComponentsToDestination()
	 */
	@Override
	protected void copyRepositoryPartsAndComponentsToDestination() throws Exception {
		AppContext appContext = getContext().getAppContext();
		File imageFile = getContext().getImageFile();

		// The parent folder and an empty file are created first so that the output stream below
		// can open the path.
		if (!imageFile.exists()) {
			File repositoryDir = new File(imageFile.getParent());
			CommonFileUtil.create(repositoryDir);
			logger.debug("Trying to create " + imageFile.toString() + ": " + imageFile.createNewFile());
		}

		// FileOutputStream truncates the file, so any earlier image content is replaced; the
		// streams are closed in reverse order, which finishes the zip.
		try (FileOutputStream fos = new FileOutputStream(imageFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ZipOutputStream zipOut = new ZipOutputStream(bos);) {

			logger.debug("->execute copyRepositoryPartsAndComponentsToDestination");

			// Metadata is regenerated before the jars are zipped so that content_sag.jar reflects
			// the current units.
			regenerateFixContentMetadata(getUnits(), repoDir);

			FileUtil.addToZipStream(zipOut, "content.jar", repoDir);
			FileUtil.addToZipStream(zipOut, "artifacts.jar", repoDir);
			FileUtil.addToZipStream(zipOut, "content_sag.jar", repoDir);

			// Jar names in the list add nothing here because listing a regular file yields null;
			// with no units only plugins and features contribute entries.
			for (String componenet : imageComponents) {
				if (getUnits().isEmpty() && fixRelatedImgComponents.stream()
						.anyMatch(s -> s.equals(componenet))) {
					continue;
				}
				addToImage(componenet, zipOut);
			}

			File launcherTemp = new File(getContext().getSumHome() + File.separator
					+ SAGPostMirrorPhase.WORKAREA + File.separator + SAGPostMirrorPhase.LAUNCHER_DIR);

			if (appContext.getLauncherImage() != null && launcherTemp.exists()) {

				logger.debug("Start adding launcher components in image...");
				// This overwrites the field, so any later use of repoDir in this instance reads
				// from the launcher workarea.
				repoDir = launcherTemp;
				addToImage("components", zipOut);
				logger.debug("Added launcher components in image");

			} else if (appContext.getLauncherImage() != null && repoDir.exists()) {
				logger.debug("Start adding launcher components in image...");
				addToImage("components", zipOut);
				logger.debug("Added launcher components in image");

			} else {
				logger.debug("Skip adding launcher components in image");
			}

			logger.debug("<-execute copyRepositoryPartsAndComponentsToDestination");
		}
	}

	/**
	 * Returns false if the zip is missing, logs and rethrows any failure including ZipError, and
	 * always cleans up repoDir afterwards.
	 */
	private boolean updateZip(Collection<IInstallableUnit> ius, String strZipFileName, File repoDir) throws Exception {
		File zipFile = new File(strZipFileName);

		if (!zipFile.exists()) {
			logger.info("Image file does not exists!" + zipFile.getAbsolutePath());
			return false;
		}

		try {
			return updateZip(ius, repoDir, zipFile);
		} catch (ZipError | Exception e) {
			logger.error("Exc:" + e.getMessage(), e);
			throw e;
		} finally {
			CommonFileUtil.cleanupRepoDir(repoDir);
		}
	}

	private boolean updateZip(Collection<IInstallableUnit> ius, File repoDir, File file) throws IOException {
		logger.debug("->updateZip");

		// Opens the existing zip as a file system; create=false makes a missing file an error, and
		// useTempFile stages changes in a temporary file until close.
		URI uri = URI.create("jar:" + file.toURI());

		Map<String, Object> env = new HashMap<>();
		env.put("create", "false");
		env.put("useTempFile", Boolean.TRUE);

		FileSystem zipfs = FileSystems.newFileSystem(uri, env);

		try {
			FileUtil.updateZipFile("content.jar", repoDir, zipfs);
			FileUtil.updateZipFile("artifacts.jar", repoDir, zipfs);
			// content.jar and artifacts.jar are copied before regeneration, whereas
			// content_sag.jar is copied only after it.
			regenerateFixContentMetadata(ius, repoDir);
			FileUtil.updateZipFile("content_sag.jar", repoDir, zipfs);

			for (String componenet : imageComponents) {
				updateFilesInZip(componenet, repoDir, zipfs);
			}

		} finally {
			// Closing writes the changes into the image; leftover temporary files next to it are
			// removed afterwards.
			zipfs.close();
			cleanupTemps(file);
		}

		return true;
	}

	private void updateFilesInZip(String repoPhase, File repoDir, FileSystem zipfs) throws IOException {
		File folder = new File(repoDir, repoPhase);
		String[] child = folder.list();
		if (child != null) {
			for (int i = 0; i < child.length; i++) {
				String strNewFileToPut = repoPhase + "/" + child[i];
				// The folder entry is ensured before each child is put, so children always land
				// under an existing directory path.
				Path pathBinary = zipfs.getPath(repoPhase);
				FileUtil.createZipDirEntry(pathBinary);
				FileUtil.updateZipFile(strNewFileToPut, repoDir, zipfs);
			}
		}
	}

	private void cleanupTemps(File file) {
		String strPrefix = "zipfstmp";
		String strSuffix = ".tmp";
		File dirs = file.getParentFile();
		File[] listFiles = dirs.listFiles((dir, name) -> name.startsWith(strPrefix) && name.endsWith(strSuffix));
		for (File f : listFiles) {
			if (f.exists()) {
				// A file that cannot be deleted now is scheduled for deletion when the JVM exits.
				if (!f.delete()) {
					f.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Reads the repoDir field rather than taking a folder argument; for example "plugins" with
	 * children a.jar and b.jar yields the entries plugins/a.jar and plugins/b.jar.
	 */
	private void addToImage(String imgComponent, ZipOutputStream zipOut) throws IOException {
		logger.debug("Adding image component: " + imgComponent);
		File folder = new File(repoDir, imgComponent);
		String[] child = folder.list();
		if (child != null) {
			for (int i = 0; i < child.length; i++) {
				FileUtil.addToZipStream(zipOut, imgComponent + "/" + child[i], repoDir);
			}
		}
	}
}
