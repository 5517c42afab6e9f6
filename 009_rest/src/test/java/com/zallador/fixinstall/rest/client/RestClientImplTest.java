/*
 * Checks the REST client against a HeadlessServer started once in a temporary install directory.
 * The setup builds an update manager layout whose sum.cnf points at the server's port, sets the
 * install root and the java binary as system properties, and then takes the client as an OSGi
 * service. The tests run in a fixed order because the third one uninstalls the fixes that the
 * first one lists, and the last assertion needs an empty install.
 */
package com.zallador.fixinstall.rest.client;

import static com.zallador.fixinstall.headless.verticles.HeadlessServer.INSTALLED;
import static com.zallador.fixinstall.headless.verticles.HeadlessServer.OTHER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.headless.verticles.HeadlessServer;
import com.zallador.fixinstall.rest.api.client.RestClient;
import com.zallador.fixinstall.rest.api.dto.JobProgressDto;
import com.zallador.fixinstall.rest.api.dto.JobStatus;
import com.zallador.fixinstall.rest.api.dto.OperationDto;
import com.zallador.fixinstall.rest.api.exception.FixException;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The client against a running headless server: the update manager of the install directory
 * (SAGUpdateManager) holds bin/UpdateManagerCMD.sh and UpdateManager/conf/sum.cnf, where the
 * server listens.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestClientImplTest {

	/**
	 * Static so that the static setup can create the server's install directory here.
	 */
	@TempDir
	static Path tmp;

	static HeadlessServer headless;
	static RestClient client;

	@BeforeAll
	static void start() throws Exception {
		// The started server gives the installDir and port used to build the layout below.
		headless = HeadlessServer.start(tmp);
		File updateManager = new File(headless.installDir, "SAGUpdateManager");
		new File(updateManager, "bin").mkdirs();
		Files.writeString(new File(updateManager, "bin/UpdateManagerCMD.sh").toPath(), "");
		new File(updateManager, "UpdateManager/conf").mkdirs();
		// One key per line, for example port=8080 when the server listens on 8080.
		Files.writeString(new File(updateManager, "UpdateManager/conf/sum.cnf").toPath(),
				"scheme=http\nhost=localhost\nport=" + headless.port + "\n");
		// Both properties are set before the client service is taken below.
		System.setProperty("com.zallador.install.root", headless.installDir.getAbsolutePath());
		// the java of this machine, not one of the install directory
		System.setProperty("com.zallador.fixinstall.spm.launcher.javabin", Path.of(System.getProperty("java.home"), "bin", "java").toString());
		// the client as the fix-service provider gets it: the service of the part's component
		BundleContext context = FrameworkUtil.getBundle(RestClientImpl.class).getBundleContext();
		// The test runs inside an OSGi framework; the bundle of RestClientImpl supplies the
		// context to look up the service.
		client = context.getService(context.getServiceReference(RestClient.class));
	}

	@AfterAll
	static void stop() throws Exception {
		headless.stop();
	}

	@Test
	@Order(1)
	void listsTheInstalledFixesOfARunningServer() {
		assertTrue(client.isUpdateManagerHeadlessAlreadyStarted());

		Collection<IFixUnit> fixes = client.getAllInstalledFixes();

		// Compared as sets, so the order of the fixes does not matter, but exactly these two must
		// be returned.
		assertEquals(Set.of(INSTALLED, OTHER), fixes.stream().map(IFixUnit::getInternalName).collect(Collectors.toSet()));
		IFixUnit installed = fixes.stream().filter(f -> f.getInternalName().equals(INSTALLED)).findFirst().get();
		assertEquals("Installed Fix 2", installed.getName());
		// createOSGi(10, 5, 0, "0002") is version 10.5.0.0002.
		assertEquals(Version.createOSGi(10, 5, 0, "0002"), installed.getVersion());
	}

	@Test
	@Order(2)
	void reportsTheServersMessageOfAFailedAnswer() {
		// no fixes: the server answers 500 with its message
		FixException e = assertThrows(FixException.class, () -> client.resolveSelectedFixes(new OperationDto()));

		// An empty OperationDto selects no fixes; the exception message must carry the server's
		// own text.
		assertTrue(e.getMessage().contains("Cannot resolve uninstall dependencies because"), e.getMessage());
	}

	@Test
	@Order(3)
	void followsAnUninstallJobToItsEnd() throws Exception {
		OperationDto uninstall = new OperationDto();
		uninstall.setFixes(Set.of(INSTALLED, OTHER));

		// The returned job id is then polled for its progress.
		int id = client.uninstallFixes(uninstall);
		JobProgressDto job = client.getJobProgress(id);
		// Polls at most 300 times, 100 ms apart, which is about 30 seconds, and stops as soon as
		// the status is neither RUNNING nor SCHEDULED.
		for (int i = 0; i < 300 && (job.getJobStatus() == JobStatus.RUNNING || job.getJobStatus() == JobStatus.SCHEDULED); i++) {
			Thread.sleep(100);
			job = client.getJobProgress(id);
		}

		// On failure the job's error message is shown.
		assertEquals(JobStatus.DONE, job.getJobStatus(), job.getErrorMsg());
		assertEquals("Fix uninstall", job.getJobName());
		// Both fixes were uninstalled, so nothing is left installed; this is why the test runs
		// last.
		assertTrue(client.getAllInstalledFixes().isEmpty());
	}
}
