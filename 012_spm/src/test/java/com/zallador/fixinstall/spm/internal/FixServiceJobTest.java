package com.zallador.fixinstall.spm.internal;

import static com.zallador.fixinstall.spm.internal.TestFixes.FIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.spm.api.IFixManagerService;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.api.IFixServiceProvider;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData.FixesBackUpPeriodType;
import com.zallador.fixinstall.spm.internal.backup.FixesBackUpData;
import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitPatchDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * The library as a platform manager uses it: the part runs as a bundle in Equinox with p2 and
 * Declarative Services, the caller gets the fix-service provider from the service registry,
 * creates the fix service of an install directory with Integration Server 10.5 and one fix
 * installed (install/products, the fix profile install/fix/profile) and lists its installed fixes
 * and the fixes of an image (a zipped p2 repository of fixes and an Update Manager self update).
 * Installs and the backup cleanup run the update manager of the install directory
 * (SAGUpdateManager, a copy of the assembled one).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FixServiceJobTest {

	@TempDir
	static Path dir;

	static P2TestAgent p2;
	static File installDir;
	static File image;

	@BeforeAll
	static void start() throws Exception {
		p2 = P2TestAgent.startWithParts(dir.resolve("osgi"));
		installDir = installDir(fix("wMFix.IS_Core", "10.5.0.0002", "Core Fix 2", false));
		image = image(fix("wMFix.IS_Core", "10.5.0.0003", "Core Fix 3", true),
				fix("wMFix.IS_Adapter", "10.5.0.0001", "Adapter Fix 1", true), updateManagerPatch("11.0.0.0003"));
		Path assembled = Path.of("../assembly/target/SAGUpdateManager");
		try (Stream<Path> files = Files.walk(assembled)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = installDir.toPath().resolve("SAGUpdateManager").resolve(assembled.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}

		// the host's part (README: library example): the install root, a java for the update manager
		// (the install directory has no jvm/jvm/bin/java) and the OSGi profiles of the install directory
		System.setProperty("com.zallador.install.root", installDir.getPath());
		System.setProperty("com.zallador.fixinstall.spm.launcher.javabin", Path.of(System.getProperty("java.home"), "bin", "java").toString());
		p2.context().registerService(IOSGiProfilesFactory.class, new OSGiProfilesFactory(), null);
	}

	@AfterAll
	static void stop() throws Exception {
		p2.stop();
	}

	@Test
	@Order(1)
	void listsInstalledFixesAndTheFixesOfAnImageAndInstallsOne() throws Exception {
		// the caller (README: library example)
		BundleContext context = p2.context();
		IFixServiceProvider provider = context.getService(context.getServiceReference(IFixServiceProvider.class));
		IFixService fixService = provider.createFixService(installDir);
		Collection<IFixUnit> installed = fixService.getInstalledFixUnits();
		FixRepoDescLocal imageRepo = new FixRepoDescLocal("image", image);
		Collection<IFixUnit> available = fixService.listFixesAll(imageRepo);
		for (IFixUnit fix : installed) {
			System.out.println("installed: " + fix.getName() + " (" + fix.getInternalName() + ")");
		}
		for (IFixUnit fix : available) {
			System.out.println("in image:  " + fix.getName() + " (" + fix.getInternalName() + ")");
		}
		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0002", "Installed"), states(installed));
		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0003", "Available", "wMFix.IS_Adapter_10.5.0.0001", "Available",
				"com.zallador.fixinstall.feature.patch.feature.group_11.0.0.0003", "Available"), states(available));
		assertTrue(available.stream().anyMatch(fix -> fix instanceof UpdateManagerFixUnit && fix.getDownloadSize() == 10),
				"the self update with the size of its artifact");
		assertEquals("Core Fix 2", installed.iterator().next().getName());

		// (README: library example, continued) one install from the image
		IFixUnit adapter = available.stream().filter(fix -> fix.getName().equals("Adapter Fix 1")).findFirst().get();
		IFixProvisionSession session = fixService.createInstallSession(imageRepo);
		session.resolveSelectedFixes(List.of(adapter), new NullProgressMonitor());
		System.out.println("install:   " + session.executeProvision(new NullProgressMonitor()).getMessage());
		Collection<IFixUnit> after = fixService.getInstalledFixUnits();
		for (IFixUnit fix : after) {
			System.out.println("installed: " + fix.getName() + " (" + fix.getInternalName() + ")");
		}

		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0002", "Installed", "wMFix.IS_Adapter_10.5.0.0001", "Installed"), states(after));
	}

	@Test
	@Order(2)
	void deleteFixesBackupRunsTheBackupCleanupOfTheUpdateManager() throws Exception {
		BundleContext context = p2.context();
		IFixServiceProvider provider = context.getService(context.getServiceReference(IFixServiceProvider.class));
		// backups older than a day: the fix installed in 2020
		provider.createFixService(installDir).getFixesBackUpResponse()
				.storeBackUpConfFile(new FixesBackUpData(true, FixesBackUpPeriodType.DAYS, 1, installDir));

		assertTrue(provider.deleteFixesBackup().isOK());

		assertEquals("true", fixProfile().get("wMFix.IS_Core_10.5.0.0002"));
	}

	@Test
	@Order(3)
	void createsAnImageOfTheSelectedFixes() throws Exception {
		BundleContext context = p2.context();
		IFixService fixService = context.getService(context.getServiceReference(IFixServiceProvider.class)).createFixService(installDir);
		FixRepoDescLocal imageRepo = new FixRepoDescLocal("image", image);
		File newImage = dir.resolve("new.zip").toFile();
		IFixProvisionSession session = fixService.createImageSession(imageRepo, new FixRepoDescLocal("new", newImage));
		session.resolveSelectedFixes(List.of(fixService.listFixesAll(imageRepo).stream()
				.filter(fix -> fix.getName().equals("Core Fix 3")).findFirst().get()), new NullProgressMonitor());

		assertTrue(session.executeProvision(new NullProgressMonitor()).isOK());

		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0003", "Available", "com.zallador.fixinstall.feature.patch.feature.group_11.0.0.0003",
				"Available"), states(fixService.listFixesAll(new FixRepoDescLocal("new", newImage))));
	}

	@Test
	@Order(4)
	void managerServiceInstallsTheSelectedFixesOfARepository() throws Exception {
		BundleContext context = p2.context();
		IFixManagerService manager = context.getService(context.getServiceReference(IFixManagerService.class));

		assertTrue(manager.installFixes(new FixRepoDescLocal("image", image), Set.of("wMFix.IS_Core_10.5.0.0003"), null,
				new NullProgressMonitor()).isOK());

		assertTrue(fixProfile().containsKey("wMFix.IS_Core_10.5.0.0003"));
	}

	/** The fixes of the install directory's fix profile, as name_version, and their removeBackup property. */
	private static Map<String, String> fixProfile() throws Exception {
		BundleContext context = p2.context();
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgentProvider.class))
				.createAgent(new File(installDir, "install/fix/profile").toURI());
		try {
			IProfile profile = agent.getService(IProfileRegistry.class).getProfile("self");
			Map<String, String> fixes = new TreeMap<>();
			for (IInstallableUnit fix : profile.query(QueryUtil.createIUAnyQuery(), null)) {
				fixes.put(fix.getId() + "_" + fix.getVersion(), String.valueOf(profile.getInstallableUnitProperty(fix, "removeBackup")));
			}
			return fixes;
		} finally {
			agent.stop();
		}
	}

	private static Map<String, String> states(Collection<IFixUnit> fixes) {
		Map<String, String> states = new TreeMap<>();
		fixes.forEach(fix -> states.put(fix.getInternalName(), fix.getState().toString()));
		return states;
	}

	/**
	 * An install directory with Integration Server 10.5, installed on 2020-01-01, and these fixes
	 * installed on 2020-05-05 in its fix profile ("self").
	 */
	private static File installDir(IInstallableUnit... fixes) throws Exception {
		File installDir = Files.createTempDirectory(dir, "install").toFile();
		File products = new File(installDir, "install/products");
		products.mkdirs();
		Files.writeString(new File(products, "IS.prop").toPath(),
				"name=Integration Server\nversion=10.5.0.0.100\ninstallDate=1577836800000\n");
		Files.writeString(new File(products, "license.prop").toPath(), "name=License\nversion=10.5.0.0.100\n");
		BundleContext context = p2.context();
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgentProvider.class))
				.createAgent(new File(installDir, "install/fix/profile").toURI());
		try {
			IEngine engine = agent.getService(IEngine.class);
			IProvisioningPlan plan = engine.createPlan(agent.getService(IProfileRegistry.class).addProfile("self",
					Map.of("regular", "true", "webm_install_dir", installDir.getPath())),
					new ProvisioningContext(agent));
			for (IInstallableUnit fix : fixes) {
				plan.addInstallableUnit(fix);
				plan.setInstallableUnitProfileProperty(fix, "installTimestamp", "1588636800000");
			}
			assertTrue(engine.perform(plan, new NullProgressMonitor()).isOK());
		} finally {
			agent.stop();
		}
		return installDir;
	}

	/**
	 * A fix of IS 10.5; published, as a repository holds it: with the fix touchpoint and its package
	 * as artifact "binary".
	 */
	private static IInstallableUnit fix(String id, String version, String name, boolean published) {
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(Version.create(version));
		desc.setProperty("com.zallador.wm.type.fix", "true");
		desc.setProperty(FIX + "displayName", name);
		desc.setProperty(FIX + "displayGroupName", "Integration Server.10\\.5");
		desc.setProperty(FIX + "targetProduct", "wMProduct.IS_10.5.0");
		desc.setProperty(FIX + "targetProductName", "wMProduct.IS");
		desc.setProperty(FIX + "targetProductVersion", "10.5.0");
		return MetadataFactory.createInstallableUnit(published ? publish(desc) : desc);
	}

	/** A patch of the Update Manager's feature, as images carry self updates. */
	private static IInstallableUnit updateManagerPatch(String version) {
		InstallableUnitPatchDescription desc = new InstallableUnitPatchDescription();
		desc.setId("com.zallador.fixinstall.feature.patch.feature.group");
		desc.setVersion(Version.create(version));
		IRequirement feature = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
				"com.zallador.fixinstall.feature.feature.group", new VersionRange("[11.0.0,11.1.0)"), null, false, false);
		desc.setApplicabilityScope(new IRequirement[][] { { feature } });
		desc.setLifeCycle(feature);
		desc.setRequirementChanges(new IRequirementChange[0]);
		return MetadataFactory.createInstallableUnitPatch((InstallableUnitPatchDescription) publish(desc));
	}

	private static InstallableUnitDescription publish(InstallableUnitDescription desc) {
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), desc.getVersion()) });
		desc.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native", Version.create("1.0.0")));
		desc.setArtifacts(new IArtifactKey[] { new ArtifactKey("binary", desc.getId(), desc.getVersion()) });
		return desc;
	}

	/**
	 * An image: the units and their artifacts (a fix's is its package, without instructions; a
	 * patch's 10 bytes) in a simple repository with a full_repo of the same units, zipped.
	 */
	private static File image(IInstallableUnit... units) throws Exception {
		File folder = dir.resolve("image").toFile();
		IProvisioningAgent agent = p2.agent();
		Map<String, String> compressed = Map.of("p2.compressed", "true");
		IMetadataRepositoryManager metadata = agent.getService(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifacts = agent.getService(IArtifactRepositoryManager.class);
		metadata.createRepository(folder.toURI(), "image", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed)
				.addInstallableUnits(List.of(units));
		metadata.createRepository(new File(folder, "full_repo").toURI(), "image", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY,
				compressed).addInstallableUnits(List.of(units));
		IArtifactRepository artifactRepo = artifacts.createRepository(folder.toURI(), "image",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed);
		for (IInstallableUnit unit : units) {
			ArtifactDescriptor descriptor = new ArtifactDescriptor(unit.getArtifacts().iterator().next());
			descriptor.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, "10");
			try (OutputStream out = artifactRepo.getOutputStream(descriptor)) {
				out.write(unit instanceof IInstallableUnitPatch ? "0123456789".getBytes()
						: com.zallador.fixinstall.testsupport.TestFixes.zip("META-INF/instructions.txt", ""));
			}
		}
		metadata.removeRepository(folder.toURI());
		metadata.removeRepository(new File(folder, "full_repo").toURI());
		artifacts.removeRepository(folder.toURI());
		// the update manager's launcher components of the image's platform
		Files.createDirectories(folder.toPath().resolve("components"));
		Files.writeString(folder.toPath().resolve("components/response.json"), "{\"platform\": \"LNXAMD64\", \"components\": []}");
		File image = dir.resolve("image.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image)); Stream<Path> files = Files.walk(folder.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		return image;
	}
}
