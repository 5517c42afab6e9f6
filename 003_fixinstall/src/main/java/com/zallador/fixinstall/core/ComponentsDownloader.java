/*
 * Fetches the launcher "components" content for one or more platforms and unpacks it under the
 * Launcher work area. The nested builder fills in the repositories, the platform set, the home
 * directory and the session. downloadAndExtractComponents then either unzips components straight
 * from a source image or, for each platform, builds a command line in the shared params list, runs
 * the update manager script as an external process and extracts the components.zip it writes. init
 * must run before each launcher start, because it also sets tempDir and componentsZipFilePath,
 * which the extract and cleanup steps read afterwards. For a MIRROR destination the platforms are
 * then merged into the metadata repository's "platforms" property.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.FixRepo.RepoType;
import com.zallador.fixinstall.app.FixRepoHost;
import com.zallador.fixinstall.app.FixRepoMirror;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.EnvironmentUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.core.utils.ImageUtils;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.exception.RepositoryException;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ComponentsDownloader {
	private static final IFixLogger logger = LoggerFactory.getLogger(ComponentsDownloader.class);
	private static final String PLUGIN_ID = ComponentsDownloader.class.getSimpleName();
	private static final String COMPONENTS_NAME_WITH_EXTENSION = "components.zip";
	private static final String COMPONENTS = "components";
	private static final String PLATFORMS = "platforms";

	private FixRepo sourceFixRepo;
	private FixRepo destinationFixRepo;

	/**
	 * A null value means the current platform; downloadAndExtractComponents replaces null with the
	 * platform from DistManUtils.pkgString().
	 */
	private Set<String> mirrorPlatforms;
	private String sumHomeDir;

	private EmpowerSession empowerSession;

	/**
	 * Rebuilt from scratch by init for every platform, and then extended by addPlatform, so
	 * argument order is start command, source arguments, fixed flags, then platform.
	 */
	private List<String> params = new ArrayList<String>();
	/**
	 * Both are set as a side effect of getComponentsFilePath during init, and they always refer to
	 * the most recent launcher run.
	 */
	private File tempDir;
	private File componentsZipFilePath;

	/**
	 * Instances are created only through ComponentsDownloaderBuilder.
	 */
	private ComponentsDownloader() {
	}

	/**
	 * Returns OK when nothing fails or failures are tolerated, and returns an ERROR status only
	 * when Settings.isFailOnComponentsDownload() is set; configuration conflicts are thrown as
	 * RepositoryException.
	 */
	public IStatus downloadAndExtractComponents() throws IOException, InterruptedException, RepositoryException {

		IStatus status = Status.OK_STATUS;

		// An image holds a single platform, so an image source with several requested platforms is
		// rejected, and this is checked before null is defaulted.
		if (sourceFixRepo.getRepoType() == RepoType.IMAGE && mirrorPlatforms != null && mirrorPlatforms.size() > 1) {
			throw new RepositoryException(
					"Source repository is image and destination repository cannot be for more than one platform!");
		}

		if (mirrorPlatforms == null) {
			// if no platforms are introduced, take the current platform
			mirrorPlatforms = new HashSet<String>(Arrays.asList(DistManUtils.pkgString()));
		}

		// For an existing image destination nothing is downloaded; its platform must equal the
		// requested one ignoring case, so "linux" and "LINUX" match.
		if (destinationFixRepo.getRepoType() == RepoType.IMAGE && destinationFixRepo.getLocation().exists()) {

			String destinationImagePlatform = ImageUtils.getImagePlatform(destinationFixRepo.getLocation());

			String acceptedPlatform = mirrorPlatforms.stream().findFirst().get();
			if (!destinationImagePlatform.equalsIgnoreCase(acceptedPlatform)) {
				throw new RepositoryException("Destination image repository already exists and its platform is "
						+ destinationImagePlatform + ". Cannot add fixes for " + acceptedPlatform + " platform.");
			}
			// if image already exists and has the same platform
			// then there's no point to download components
			return status;
		}

		// the launcher components are extracted into this folder
		File launcherDirectory = new File(
				Settings.getSumHomeDir() + File.separator + "workarea" + File.separator + "Launcher");

		// for each platform run launcher process with -imagePlatform with corresponding
		// argument
		if (sourceFixRepo.getRepoType() != RepoType.IMAGE) {
			// Each platform gets its own launcher run, its own temp directory and its own
			// extraction target.
			for (String currentPlatform : mirrorPlatforms) {
				// if mirror has components infrastructure then skip download
				if (isDownloadInfrastructureComponents(destinationFixRepo, currentPlatform)) {
					// The destination already has <location>/<platform>/components, so this
					// platform is skipped.
					continue;
				}
				init();
				addPlatform(currentPlatform);

				File tempFile = FileUtil.constructTempLauncherOutFile();
				ProcessBuilder pb = constructBuilder(params, tempFile);
				List<String> cmdParams = pb.command();
				List<String> cmdParamsToLog = new ArrayList<String>();
				boolean passArgumentFound = false;
				// Copies the command for logging, replacing the value after "-password" or "-p"
				// with "*****"; for example "-password", "x" is logged as "-password", "*****".
				for (String argument : cmdParams) {
					if (passArgumentFound) {
						cmdParamsToLog.add("*****");
						passArgumentFound = false;
					} else {
						cmdParamsToLog.add(argument);
					}
					if ("-password".equals(argument) || "-p".equals(argument)) {
						passArgumentFound = true;
					}
				}
				logger.debug("Start launcher with following arguments" + cmdParamsToLog);
				try {
					Process process = pb.start();
					int exitCode = process.waitFor();
					// Exit codes 0 and 170 both count as success. For any other code the merged
					// output is read from tempFile and logged, and if failures are tolerated,
					// extraction is still attempted.
					if (exitCode != 0 && exitCode != 170) {
						String errorMsg = new String(Files.readAllBytes(tempFile.toPath()), StandardCharsets.UTF_8);
						logger.error("Output from launcher {}", errorMsg);
						if (Settings.isFailOnComponentsDownload()) {
							// Returning here skips the remaining platforms, the metadata update
							// and the temp cleanup.
							return new Status(IStatus.ERROR, PLUGIN_ID,
									String.format("Launcher download components process fails. Reason %s ", errorMsg));

						}
					}
					// remove launcher temp file
					FileUtil.deleteFilesRecursively(tempFile.toPath());

					// prepare destination folder
					File dstExtract = destinationFixRepo.getRepoType() == RepoType.IMAGE ? launcherDirectory
							: new File(launcherDirectory.getAbsolutePath() + File.separator + currentPlatform);

					// later this temp folder can be deleted
					FileUtil.extractZip(componentsZipFilePath, dstExtract, t -> t.startsWith(COMPONENTS));

					// clean temp files
					FileUtil.deleteFilesRecursively(tempDir.toPath());
				} catch (Exception e) {
					// Any exception, including a missing components.zip during extraction, ends up
					// here; when failures are tolerated the loop moves on to the next platform.
					logger.warn("Can't download update manager launcher components for " + currentPlatform
							+ " Probably repository contains fixes for pre 10.0 release", e);
					if (Settings.isFailOnComponentsDownload()) {
						return new Status(IStatus.ERROR, PLUGIN_ID, String.format(
								"The mirror cannot be created. Reason %s ", e.toString()), e);
					}
				}
			}
		} else {
			// No launcher run is needed here: entries starting with "components" are unzipped
			// directly from the image file, into Launcher or into Launcher/<imagePlatform>.
			String imagePlatform = ImageUtils.getImagePlatform(sourceFixRepo.getLocation());
			String destinationDirStr = destinationFixRepo.getRepoType() == RepoType.IMAGE
					? launcherDirectory.getAbsolutePath()
					: launcherDirectory.getAbsolutePath() + File.separator + imagePlatform;
			File destinationDir = new File(destinationDirStr);

			FileUtil.extractZip(sourceFixRepo.getLocation(), destinationDir, t -> t.startsWith(COMPONENTS));
		}

		// Only a MIRROR destination records its platforms, even if every platform was skipped or
		// failed silently.
		if (destinationFixRepo.getRepoType() == RepoType.MIRROR) {
			addPlatformsToMetadataRepository();
		}
		return status;
	}

	private boolean isDownloadInfrastructureComponents(FixRepo fixRepo, String platform) {
		// Checks whether <location>/<platform>/components already exists in the given repository.
		return Paths.get(fixRepo.getLocation().getAbsolutePath(), platform, COMPONENTS).toFile().exists();
	}

	private void addPlatformsToMetadataRepository() {
		URI destinationUri = destinationFixRepo.getURI();
		try {
			IMetadataRepository metadataRepository = RepositoryUtil.getInstance()
					.loadMetadataRepository(destinationUri);
			String currentPlatforms = metadataRepository.getProperty(PLATFORMS);
			// Union of the requested and the stored platforms; for example stored "win64,linux"
			// plus {aix} gives three entries, duplicates collapse, and HashSet order decides the
			// joined order.
			Set<String> platformsToAdd = new HashSet<String>(mirrorPlatforms);
			if (currentPlatforms != null) {
				platformsToAdd.addAll(Arrays.asList(currentPlatforms.split(",")));
			}
			String platformsToAddStr = platformsToAdd.stream().collect(Collectors.joining(","));
			metadataRepository.setProperty(PLATFORMS, platformsToAddStr);
			logger.info("Added platforms: " + platformsToAddStr + " to mirror " + destinationUri.toString());
			return;
		} catch (ProvisionException e) {
			// A load failure becomes an unchecked exception that carries only the URI in its
			// message.
			throw new IllegalStateException("Cannot load metadata repository: " + destinationUri.toString());
		}
	}

	private void addPlatform(String currentPlatform) {
		params.add("-imagePlatform");
		// A null or empty platform falls back to the current platform.
		params.add(
				currentPlatform != null && !currentPlatform.isEmpty() ? currentPlatform : DistManUtils.pkgString());
	}

	private ProcessBuilder constructBuilder(List<String> command, File file) {
		ProcessBuilder pb = new ProcessBuilder(command);
		// Runs from the install directory, with stderr merged into stdout and both written to the
		// given file.
		return pb.directory(new File(Settings.getInstallDir())).redirectErrorStream(true).redirectOutput(file);
	}

	private void init() {
		// each launcher run starts with a fresh command line
		params.clear();
		params.add(getStartCommand());
		params.addAll(getLauncherSourceInstall());
		params.addAll(getAdditionalParameters());
	}

	private String getStartCommand() {
		// Resolves <sumHomeDir>/bin/UpdateManagerCMD.bat on Windows, or .sh elsewhere.
		File launcherHome = new File((sumHomeDir + File.separator + "bin/"), getUpdateManagerScript());
		return launcherHome.getAbsolutePath();
	}

	private String getUpdateManagerScript() {
		return "UpdateManagerCMD." + (EnvironmentUtil.isWindows() ? "bat" : "sh");
	}

	private List<String> getLauncherSourceInstall() {
		List<String> parameters = new ArrayList<String>();
		RepoType repoType = sourceFixRepo.getRepoType();
		// An IMAGE source never reaches here because it is unzipped directly; any type other than
		// REMOTE or MIRROR throws.
		switch (repoType) {
		case REMOTE:
			parameters.addAll(getInstallServerParameters());
			break;
		case MIRROR:
			parameters.add("-installFromRepo");
			parameters.add(sourceFixRepo.getURI().toString());
			parameters.addAll(getUserCredentialsParameters());
			break;
		default:
			throw new IllegalStateException("Repository type is unknown " + repoType);
		}
		return parameters;
	}

	private List<String> getUserCredentialsParameters() {
		List<String> userParamateres = new ArrayList<String>();
		// A MIRROR source is cast to FixRepoMirror. Credentials are passed only when
		// authentication is not trusted, and the password is masked in the debug log.
		if (!((FixRepoMirror) sourceFixRepo).isTrustedAuthentication()) {
			userParamateres.add("-username");
			userParamateres.add(empowerSession.getHtAuthUserId());
			userParamateres.add("-password");
			userParamateres.add(empowerSession.getHtAuthPassword());
		}
		return userParamateres;
	}

	private List<String> getInstallServerParameters() {
		List<String> parameters = new ArrayList<String>();
		String componentsRepo = Settings.getPreferredComponentsRepo();
		/*
		 * Note: if the repo used is a specific one (ie components repo) check only if
		 * the repo is production
		 */
		if (!RepositoryUtil.isProduction(sourceFixRepo)) {
			// For a production source no server arguments are added and the list stays empty.
			parameters.add("-sumServer");
			parameters.add(sourceFixRepo.getRepoServer());
			// Only the two named QA and dev hosts also get "-repo" with the preferred components
			// repository from Settings.
			if (FixRepoHost.AQUARIUS_BG_QAREPO.getRepo().equals(sourceFixRepo.getRepoName())
					|| FixRepoHost.AQUARIUS_BG_DEVREPO.getRepo().equals(sourceFixRepo.getRepoName())) {
				parameters.add("-repo");
				parameters.add(componentsRepo);
			}
		}
		return parameters;
	}

	/**
	 * Here is set if launcher should create image only or not
	 */
	private List<String> getAdditionalParameters() {
		List<String> additionalParams = new ArrayList<String>();
		additionalParams.add("-debug");
		additionalParams.add("true");
		additionalParams.add("-createImageOnly");
		// Calling this creates a fresh temp directory and records it in tempDir and
		// componentsZipFilePath, which the extract and cleanup steps in
		// downloadAndExtractComponents use later.
		additionalParams.add(getComponentsFilePath());
		additionalParams.add("-skipUpdate");
		additionalParams.add("true");
		return additionalParams;
	}

	private String getComponentsFilePath() {
		// The millisecond suffix gives each run its own directory, for example
		// repoTemp/repoTemp<millis>/components.zip under workarea.
		String tempDirName = "repoTemp" + System.currentTimeMillis();
		File componentsFileDir = new File(
				sumHomeDir + File.separator + "workarea" + File.separator + "repoTemp" + File.separator + tempDirName);
		// Failure is only logged at debug level; the launcher is then started with this path
		// anyway.
		if (!FileUtil.createDirectoryAndDeleteIfExist(componentsFileDir.getAbsolutePath())) {
			logger.debug("Couldn't recreate " + componentsFileDir.getAbsolutePath());
		}
		tempDir = componentsFileDir;
		File componentsFilePath = new File(componentsFileDir.getAbsolutePath(), COMPONENTS_NAME_WITH_EXTENSION);
		componentsZipFilePath = componentsFilePath;
		return componentsFilePath.getAbsolutePath();
	}

	/**
	 * Collects the constructor inputs without validation; build copies each field as set, so unset
	 * values stay null.
	 */
	public static class ComponentsDownloaderBuilder {
		private FixRepo sourceFixRepo;
		private FixRepo destinationFixRepo;
		private Set<String> mirrorPlatforms;
		private String sumHomeDir;
		private EmpowerSession empowerSession;

		public ComponentsDownloaderBuilder setSourceFixRepo(FixRepo sourceFixRepo) {
			this.sourceFixRepo = sourceFixRepo;
			return this;
		}

		public ComponentsDownloaderBuilder setDestinationFixRepo(FixRepo destinationFixRepo) {
			this.destinationFixRepo = destinationFixRepo;
			return this;
		}

		public ComponentsDownloaderBuilder setMirrorPlatforms(Set<String> mirrorPlatforms) {
			this.mirrorPlatforms = mirrorPlatforms;
			return this;
		}

		public ComponentsDownloaderBuilder setSumHomeDir(String sumHomeDir) {
			this.sumHomeDir = sumHomeDir;
			return this;
		}

		public ComponentsDownloaderBuilder setEmpowerSession(EmpowerSession empowerSession) {
			this.empowerSession = empowerSession;
			return this;
		}

		/**
		 * source and destination repos must be set before downloadAndExtractComponents, which
		 * dereferences both right away; the same Set instance is passed through.
		 */
		public ComponentsDownloader build() {
			ComponentsDownloader componentsDownloader = new ComponentsDownloader();
			componentsDownloader.sourceFixRepo = sourceFixRepo;
			componentsDownloader.destinationFixRepo = destinationFixRepo;
			componentsDownloader.mirrorPlatforms = mirrorPlatforms;
			componentsDownloader.sumHomeDir = sumHomeDir;
			componentsDownloader.empowerSession = empowerSession;
			return componentsDownloader;
		}
	}
}
