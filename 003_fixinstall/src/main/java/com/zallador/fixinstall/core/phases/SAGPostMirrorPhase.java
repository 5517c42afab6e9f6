/*
 * Copies the processed repository and the launcher files to the destination, which is the image
 * file path for IMAGE repositories and the destination repository location otherwise. The steps
 * run in a fixed order. First the destination is created if needed, and its platforms property is
 * carried into the temporary repository. Next the fix content is downloaded as content_sag.jar,
 * the launcher workarea is copied, and the temporary repository is copied last. For MIRROR
 * destinations content.jar and artifacts.jar are left out of that copy and rebuilt afterwards by
 * mirrorInternal from the fix repository for the phase's units.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.core.LocalStore;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * SAGPostMirrorPhase copies the processed Fix repository and the launcher
 * files to the destination mirror or image location.
 */
public class SAGPostMirrorPhase extends SAGPostRepositoryPhase {
	private static final IFixLogger logger = LoggerFactory.getLogger(SAGPostMirrorPhase.class);

	/**
	 * Mirror specific variables
	 */
	public static final String WORKAREA = "workarea";
	/**
	 * Together with WORKAREA under the SUM home, this names the launcher staging folder, which
	 * SAGPostImagePhase also reads.
	 */
	public static final String LAUNCHER_DIR = "Launcher";
	public static final String REPO_TEMP = "repoTemp";
	/**
	 * Metadata repository property copied from the destination into the temporary repository.
	 */
	private static final String PLATFORMS = "platforms";

	public SAGPostMirrorPhase(IProvisioningAgent agent) {
		super("post_mirror_phase", agent);
	}

	/**
	 * @see SAGPostRepositoryPhase#copyRepositoryPartsAndComponentsToDestination()
	 */
	@Override
	protected void copyRepositoryPartsAndComponentsToDestination() throws Exception {
		File mirrorPath = null;
		FixRepo.RepoType destinationRepoType = getContext().getAppContext().getDestinationRepo().getRepoType();

		if (destinationRepoType == FixRepo.RepoType.IMAGE) {
			mirrorPath = getContext().getImageFile();
		} else {
			mirrorPath = getContext().getAppContext().getDestinationRepo().getLocation();
		}

		File launcherTemp = new File(getContext().getSumHome() + File.separator + WORKAREA + File.separator
				+ LAUNCHER_DIR);

		File repoTemp = getContext().getImageWorkingDir();

		if (!mirrorPath.exists()) {
			FileUtil.create(mirrorPath);
		}

		// Done before the fix content and files are copied, so that the temporary repository keeps
		// the destination's platform list.
		copyPlatformsFromDestinationToTemp(mirrorPath, repoTemp);

		LocalStore localStore = new LocalStore(getContext().getAppContext());
		localStore.downloadFixContent();

		// Overwrites any content_sag.jar already present in the temporary repository.
		CommonFileUtil.copyFile(localStore.getFixContentFile(), new File(repoTemp, "content_sag.jar"));

		try {
			// Launcher files are copied before the repository files, so files from the temporary
			// repository win wherever both share a path.
			FileUtil.copyDirectory(launcherTemp, mirrorPath);

		} catch (IOException e) {
			logger.error("Cannot copy fix infrastructure mirror files from"
					+ launcherTemp.getAbsolutePath().toString() + " to destination!", e);
			throw e;
		}

		try {
			// The temporary metadata jars are removed so that the copy does not overwrite the
			// destination's; mirrorInternal writes them afterwards.
			if (destinationRepoType == FixRepo.RepoType.MIRROR) {
				File contentJarTemp = new File(repoTemp.getAbsolutePath(), "content.jar");

				if (contentJarTemp.exists()) {
					CommonFileUtil.delete(contentJarTemp);
				}

				File artifactsJarTemp = new File(repoTemp.getAbsolutePath(), "artifacts.jar");

				if (artifactsJarTemp.exists()) {
					CommonFileUtil.delete(artifactsJarTemp);
				}

			}

			FileUtil.copyDirectory(repoTemp, mirrorPath);

			if (destinationRepoType == FixRepo.RepoType.MIRROR) {
				IStatus status = mirrorInternal(getContext().getAppContext().getFixRepo().getURI(),
						mirrorPath.toURI(), getUnits(), new NullProgressMonitor());
				// A failed mirror becomes a ProvisionException, which is not an IOException, so
				// the copy-failure handler below does not log it again.
				if (!status.isOK()) {
					String errorMsg = "Error occured when updating content.jar in " + mirrorPath;
					logger.error(errorMsg + status.getMessage());
					throw new ProvisionException(status);
				}
			}

		} catch (IOException e) {
			// Only IOExceptions from the copy or mirror steps are logged here before being
			// rethrown.
			logger.error("Cannot copy fix mirror files from " + repoTemp.getAbsolutePath().toString()
					+ " to destination.", e);
			throw e;
		}
	}

	/**
	 * Copies the supported platform information from the destination mirror
	 * repository into the Fix repository present at the temp location.
	 * 
	 * @param mirrorPath Location of the destination mirror repository.
	 * @param repoTemp Location of the Fix repository that is to be
	 *            mirrored
	 */
	private void copyPlatformsFromDestinationToTemp(File mirrorPath, File repoTemp) {
		// Failures loading either metadata repository are logged and swallowed, so the phase
		// continues without carrying the platforms property.
		try {
			IMetadataRepository destinationRepoMetadata = RepositoryUtil.getInstance().loadMetadataRepository(
					mirrorPath.toURI());

			IMetadataRepository tempRepoMetadata = RepositoryUtil.getInstance().loadMetadataRepository(
					repoTemp.toURI());

			String allPlatforms = destinationRepoMetadata.getProperty(PLATFORMS);
			tempRepoMetadata.setProperty(PLATFORMS, allPlatforms);

		} catch (ProvisionException e) {
			logger.error(e.toString(), e);
		}
	}
}
