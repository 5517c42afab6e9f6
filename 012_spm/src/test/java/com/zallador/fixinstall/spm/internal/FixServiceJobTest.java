package com.zallador.fixinstall.spm.internal;

import static com.zallador.fixinstall.spm.internal.TestFixes.FIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.spm.api.IFixManagerService;
import com.zallador.fixinstall.spm.api.IFixProvisionSession;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.api.IFixServiceProvider;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescLocal;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData.FixesBackUpPeriodType;
import com.zallador.fixinstall.spm.internal.backup.FixesBackUpData;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;
import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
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
 * (SAGUpdateManager, a copy of the assembled one). The install from the fix server needs port 80
 * for its stand-in (the library reaches a server repository on the default port); it is skipped
 * where that port is not free.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FixServiceJobTest {

	@TempDir
	static Path dir;

	static P2TestAgent p2;
	static File installDir;
	static File image;
	static File newImage;

	@BeforeAll
	static void start() throws Exception {
		p2 = P2TestAgent.startWithParts(dir.resolve("osgi"));
		installDir = TestFixes.installDir(p2.context(), dir.resolve("install").toFile(), fix("wMFix.IS_Core_10.5.0.0002", "Core Fix 2"));
		// the image holds the update manager's launcher components of its platform
		Files.createDirectories(dir.resolve("image.repo/components"));
		Files.writeString(dir.resolve("image.repo/components/response.json"), "{\"platform\": \"LNXAMD64\", \"components\": []}");
		// and a self update of update manager 10.0, which the installs of the shipped one (11.0.0) do not take
		image = TestFixes.image(p2.agent(), dir, "image", "", fix("wMFix.IS_Core_10.5.0.0003", "Core Fix 3"),
				fix("wMFix.IS_Adapter_10.5.0.0001", "Adapter Fix 1"), TestFixes.updateManagerPatch("11.0.0.0003"));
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

		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0002", "Installed", "wMFix.IS_Adapter_10.5.0.0001", "Installed",
				"com.zallador.fixinstall.feature.patch.feature.group_11.0.0.0003", "Installed"), states(after));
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

		assertEquals("true", TestFixes.installed(p2.context(), installDir).get("wMFix.IS_Core_10.5.0.0002").get("removeBackup"));
	}

	@Test
	@Order(3)
	void createsAnImageOfTheSelectedFixes() throws Exception {
		BundleContext context = p2.context();
		IFixService fixService = context.getService(context.getServiceReference(IFixServiceProvider.class)).createFixService(installDir);
		FixRepoDescLocal imageRepo = new FixRepoDescLocal("image", image);
		newImage = dir.resolve("new.zip").toFile();
		IFixProvisionSession session = fixService.createImageSession(imageRepo, new FixRepoDescLocal("new", newImage));
		session.resolveSelectedFixes(List.of(fixService.listFixesAll(imageRepo).stream()
				.filter(fix -> fix.getName().equals("Core Fix 3")).findFirst().get()), new NullProgressMonitor());

		assertTrue(session.executeProvision(new NullProgressMonitor()).isOK());

		assertEquals(Map.of("wMFix.IS_Core_10.5.0.0003", "Available", "com.zallador.fixinstall.feature.patch.feature.group_11.0.0.0003",
				"Available"), states(fixService.listFixesAll(new FixRepoDescLocal("new", newImage))));
		try (ZipFile zip = new ZipFile(newImage)) {
			List<String> entries = zip.stream().map(ZipEntry::getName).toList();
			assertTrue(entries.containsAll(List.of("components/response.json", "readme/wMFix.IS_Core_10.5.0.0003_readme.txt")),
					entries.toString());
		}
	}

	@Test
	@Order(4)
	void managerServiceInstallsTheSelectedFixesOfARepository() throws Exception {
		BundleContext context = p2.context();
		IFixManagerService manager = context.getService(context.getServiceReference(IFixManagerService.class));

		// the image made above
		assertTrue(manager.installFixes(new FixRepoDescLocal("new", newImage), Set.of("wMFix.IS_Core_10.5.0.0003"), null,
				new NullProgressMonitor()).isOK());

		assertTrue(TestFixes.installed(p2.context(), installDir).containsKey("wMFix.IS_Core_10.5.0.0003"));
	}

	@Test
	@Order(5)
	void readsTheProfileOfTheUpdateManager() throws Exception {
		BundleContext context = p2.context();
		IFixService fixService = context.getService(context.getServiceReference(IFixServiceProvider.class)).createFixService(installDir);

		// the shipped profile of the update manager (SAGUpdateManager/UpdateManager/profile/p2), its feature at 11.0.0
		assertEquals(1, fixService.getManagerProfile().query(QueryUtil.createIUQuery("com.zallador.fixinstall.feature.feature.group",
				Version.create("11.0.0")), null).toUnmodifiableSet().size());
	}

	@Test
	@Order(6)
	void installsAFixFromTheFixServer() throws Exception {
		// the stand-in where the library reaches a server repository: on the default port (README: library example)
		TestFixes.server(p2.agent(), dir.resolve("server").toFile(), TestFixes.fix("wMFix.IS_Extra_10.5.0.0001")).stop();
		FixDownloadServer server = null;
		try {
			server = FixDownloadServer.start(80, dir.resolve("server").toFile());
		} catch (IOException e) {
			Assumptions.abort("port 80 is not free: " + e);
		}
		try {
			BundleContext context = p2.context();
			IFixService fixService = context.getService(context.getServiceReference(IFixServiceProvider.class)).createFixService(installDir);
			FixRepoDescRemote repo = new FixRepoDescRemote("fix server", new URL("http://localhost/prodRepo"));
			repo.setEmpowerUserId("alice");
			repo.setEmpowerPassword("pw".toCharArray());
			assertTrue(fixService.loginRepo(repo, new ProvisionOptions()).isOK());
			IFixProvisionSession session = fixService.createInstallSession(repo);
			session.resolveSelectedFixes(fixService.listFixesAll(repo), new NullProgressMonitor());

			IStatus status = session.executeProvision(new NullProgressMonitor());

			assertTrue(status.isOK(), status.toString());
			assertTrue(TestFixes.installed(context, installDir).containsKey("wMFix.IS_Extra_10.5.0.0001"));
		} finally {
			server.stop();
		}
	}

	@Test
	void aFailedRunLeavesTheSharedExitCodesAsDeclared() throws Exception {
		// the update manager's bin/result.json with a failed call of a code that has no constant
		Path bin = Files.createDirectories(dir.resolve("failed/bin"));
		Files.writeString(bin.resolve("result.json"), "{\"install\": {\"isRead\": \"false\", \"exitCode\": \"99\", "
				+ "\"detailedMessage\": \"" + Base64.getEncoder().encodeToString("Disk full".getBytes()) + "\"}}");

		assertEquals(UpdateManagerExitCodes.UNKNOWN, UpdateManagerExitCodes.getExitCode(bin.toFile()).get());

		assertEquals(-1, UpdateManagerExitCodes.UNKNOWN.getErrorCode());
	}

	private static Map<String, String> states(Collection<IFixUnit> fixes) {
		Map<String, String> states = new TreeMap<>();
		fixes.forEach(fix -> states.put(fix.getInternalName(), fix.getState().toString()));
		return states;
	}

	/** A fix of IS 10.5 (TestFixes.fix) with its display name. */
	private static IInstallableUnit fix(String nameVersion, String name) {
		return TestFixes.fix(nameVersion, Map.of(FIX + "displayName", name));
	}
}
