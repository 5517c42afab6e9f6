/*
 * Drives the fix application's jobs in a fixed order against one shared install directory, so each
 * ordered test starts from the fixes the earlier ones left installed. The start-up step copies the
 * update manager's profile into the directory, builds a CoreHost on it and serves three generated
 * fixes from a local FixDownloadServer. provision then walks an application through the command
 * line's steps, from validation to processing. Tests without an Order run after all the ordered
 * ones, and they either use a directory of their own or leave the installed fixes alone.
 */
package com.zallador.fixinstall.app;

import static com.zallador.fixinstall.app.CoreHost.assertOK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.common.FixManagerServiceImpl;
import com.zallador.fixinstall.common.FixTreeFilter;
import com.zallador.fixinstall.common.ProgressMonitor;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.common.filters.JavaFilterAction;
import com.zallador.fixinstall.core.FixDependencyOrderer;
import com.zallador.fixinstall.core.FixDependencyOrderer.FixSortWrapper;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.ErrorReporting;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.core.inventory.InventoryGenerator;
import com.zallador.fixinstall.dto.OperationDto;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.HttpsURLConnection;

/**
 * The core's jobs as the command line drives them, one after the other on one install directory:
 * an image is made from the fix server, installed from by script, read, uninstalled (recording a
 * script), reverted, the script run, more fixes installed online, caches cleared, backups deleted, the
 * inventory written.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreJobsTest {

	/**
	 * Fix names are an id, an underscore and a version, and node splits on that underscore. WEB is
	 * built with CORE as its dependency in the set-up, so choosing WEB alone also brings CORE in.
	 */
	static final String CORE = "wMFix.IS.Core_10.5.0.0002";
	static final String WEB = "wMFix.IS.Web_10.5.0.0004";
	static final String EXTRA = "wMFix.IS.Extra_10.5.0.0001";

	/**
	 * Being static, this one folder serves the whole class: it holds the install, the fix server's
	 * files, the image, the scripts and the mirror.
	 */
	@TempDir
	static Path dir;
	/**
	 * Built on dir in the set-up and shared by every test; it creates the applications and reports
	 * which fixes are installed.
	 */
	static CoreHost host;
	static FixDownloadServer server;
	/**
	 * The file does not exist yet when the class starts. The first ordered test writes it, and
	 * later tests install from it and mirror it.
	 */
	static File image;

	@BeforeAll
	static void start() throws Exception {
		// the update manager's own profile, as the assembly ships it in the p2 data area
		String profile = "org.eclipse.equinox.p2.engine/profileRegistry/self.profile/1.profile";
		// The target's parent folders must exist first, since Files.copy does not create them.
		Files.createDirectories(dir.resolve("osgi/p2/" + profile).getParent());
		// The source is a relative path resolved against the working directory, so the tests must
		// run from the module's own folder.
		Files.copy(Path.of("../assembly/src/main/dist/UpdateManager/profile/p2", profile), dir.resolve("osgi/p2/" + profile));
		host = new CoreHost(dir);
		IInstallableUnit core = TestFixes.fix(CORE);
		// the extra fix asks for the core's sudo panel
		IInstallableUnit extra = TestFixes.fix(EXTRA, Map.of("com.zallador.wm.fix.panelsCnt", "1", "com.zallador.wm.fix.panels.1", "sudo.panel"));
		// Serves three fixes from the fixes folder: CORE; WEB, made with CORE as its second
		// argument; and EXTRA, which carries its one panel.
		server = TestFixes.server(host.agent, dir.resolve("fixes").toFile(), core, TestFixes.fix(WEB, core), extra);
		image = dir.resolve("made.zip").toFile();
	}

	@AfterAll
	static void stop() throws Exception {
		// The fix server is stopped before the host.
		server.stop();
		host.stop();
	}

	static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/** The product panels of the last job. */
	static Collection<IProductPanel> panels;

	/** The steps of a job on the fix tree, as the command line takes them; selects the fixes unless a script did. */
	static AppResponse.ProcessedTree provision(IFixApplication app, String... select) {
		// Each step must return an OK status before the next one runs, and the first failure ends
		// the test.
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateUserInputs().getStatus());
		assertOK(app.loginEmpower(MONITOR).getStatus());
		assertOK(app.checkForSumUpdate(MONITOR).getStatus());
		AppResponse.Tree tree = app.getFixTree(MONITOR);
		assertOK(tree.getStatus());
		// A script-driven run passes no names here, because the script already selected the fixes;
		// each name toggles one node of the tree.
		for (String fix : select) {
			assertOK(tree.getFixTree().toggleNode(node(tree.getFixTree(), fix)));
		}
		assertOK(app.resolveFixTree().getStatus());
		AppResponse.Panels response = app.getProductPanels();
		assertOK(response.getStatus());
		// Kept in the static field so a test can check the offered panels after provision returns,
		// as the online install test does.
		panels = response.getPanels();
		for (IProductPanel panel : panels) {
			assertOK(app.validateProductPanel(panel, MONITOR).getStatus());
		}
		// The tree is processed only after every panel has validated, and the caller checks the
		// installed fixes only after this step.
		AppResponse.ProcessedTree processed = app.processFixTree(MONITOR);
		assertOK(processed.getStatus());
		// The application is closed here, so the caller works only with the returned result and
		// the panels field.
		app.close();
		return processed;
	}

	static IFixEntryNode node(IFixTree tree, String fix) {
		// For WEB the split gives wMFix.IS.Web and 10.5.0.0004. Only the first two parts are used,
		// so a fix id must hold no underscore.
		String[] nv = fix.split("_");
		return (IFixEntryNode) tree.findNodeByNameVersion(nv[0], Version.create(nv[1]));
	}

	static IFixApplication app(String... args) {
		// Every application these tests build is of the command-line type, with args given as flag
		// and value pairs.
		return host.app(IFixApplication.TYPE_CMDLINE, args);
	}

	@Test
	@Order(1)
	void createImageTakesTheFixesFromTheServerWithTheirDependencies() throws Exception {
		// The job writes the image file named by -imageFile, and N answers both yes-or-no inputs.
		IFixApplication app = CoreHost.online(app("-action", "Create or add fixes to fix image", "-installDir",
				host.installDir.getPath(), "-imageFile", image.getPath(), "-createEmpowerImage", "N", "-scriptConfirm", "N"), server);

		// the image's working repository is seeded at once (no retries waiting for one)
		assertTimeout(Duration.ofSeconds(20), () -> provision(app, WEB));

		// The image must hold both metadata jars, the full repository, the binaries of WEB and of
		// its dependency CORE, and WEB's readme.
		try (ZipFile zip = new ZipFile(image)) {
			Set<String> entries = zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
			assertTrue(entries.containsAll(Set.of("content.jar", "artifacts.jar", "content_sag.jar", "full_repo/content.jar",
					"binary/" + WEB, "binary/" + CORE, "readme/" + WEB + "_readme.txt")), entries.toString());
			// EXTRA was not selected and nothing requires it, so its binary stays out of the
			// image.
			assertFalse(entries.contains("binary/" + EXTRA));
		}
	}

	@Test
	@Order(2)
	void installFromImageBySilentScript() throws Exception {
		// host.script writes one key=value line per argument, and the script names only WEB.
		File script = host.script("install.txt", "action=Install fixes from image", "installDir=" + host.installDir,
				"imageFile=" + image, "selectedFixes=" + WEB);

		provision(app("-readScript", script.getPath()));

		// CORE is installed as well, because WEB depends on it.
		assertEquals(Set.of(CORE, WEB), host.installed());
	}

	@Test
	@Order(3)
	void readmeAndContentOfAnImageFix() throws Exception {
		IFixApplication app = app("-action", "Install fixes from image", "-installDir", host.installDir.getPath(), "-imageFile",
				image.getPath(), "-scriptConfirm", "N");
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateUserInputs().getStatus());
		IFixTree tree = app.getFixTree(MONITOR).getFixTree();

		// filter the tree by a word of the display name, by id, by a query
		for (String keyword : new String[] { "web fix", "wMFix.IS.Web", "!wMFix.IS.Core" }) {
			// Each keyword must leave WEB as the only indexed fix node. The keywords are a word of
			// its display name, its id, and a query with ! before the core's id.
			IFixTree filtered = new FixTreeFilter(tree, app.getContext()).filterTree(FixTreeFilter.searchFilter(keyword));
			assertEquals(Set.of(WEB), ((FixTree) filtered).getIndexedNodesWithoutGroups().stream()
					.map(n -> n.getFixName() + "_" + n.getFixVersion()).collect(Collectors.toSet()), keyword);
		}

		// The readme comes from the image built by the first test, and its text is compared
		// exactly, trailing newline included.
		AppResponse.Readme readme = app.getReadme(node(tree, WEB));
		assertOK(readme.getStatus());
		assertEquals("Readme of IS.Web Fix 0004\n", readme.getReadme().getText());
		// the image holds the contents the image job listed from the fix package (3 files)
		AppResponse.FixContent content = app.getFixContent("wMFix.IS.Web", "10.5.0.0004");
		// Polls up to 50 times with 100 ms between tries, about five seconds in all, until the
		// background fetch reports OK.
		for (int i = 0; i < 50 && !content.getStatus().isOK(); i++) {
			// the fix contents are fetched in the background
			Thread.sleep(100);
			content = app.getFixContent("wMFix.IS.Web", "10.5.0.0004");
		}
		assertOK(content.getStatus());
		// The count of 3 is the number of files the image job listed for the package, read from
		// the start of the status-bar message.
		assertTrue(content.getFixContent().getStatusBarMessage().startsWith("Files in the package:3"),
				content.getFixContent().getStatusBarMessage());
		app.close();
	}

	@Test
	@Order(4)
	void uninstallRecordsItsScript() throws Exception {
		// The script does not exist yet. Y for -scriptConfirm makes the job record itself into
		// this file while it runs.
		File script = dir.resolve("uninstall.txt").toFile();

		provision(app("-action", "Uninstall fixes", "-installDir", host.installDir.getPath(), "-scriptConfirm", "Y",
				"-scriptFile", script.getPath()), WEB);

		assertEquals(Set.of(CORE), host.installed());
		String recorded = Files.readString(script.toPath());
		// The recorded script must hold the action and the selected fix, the two keys the silent
		// replay two tests later relies on.
		assertTrue(recorded.contains("action=Uninstall fixes") && recorded.contains("selectedFixes=" + WEB), recorded);
	}

	@Test
	@Order(5)
	void revertToTheSessionBeforeTheUninstall() throws Exception {
		// A revert selects no fixes; the session chosen below decides what is restored.
		IFixApplication app = app("-action", "Revert", "-installDir", host.installDir.getPath());
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateUserInputs().getStatus());
		assertOK(app.getFixTree(MONITOR).getStatus());
		// By now three sessions exist: one for the image install, one for the uninstall and the
		// current one.
		Object[] sessions = (Object[]) app.getSessionParam("availableSessions");
		// the newest session first: now, before the uninstall, before the install
		assertEquals(3, sessions.length);

		// Index 1 is the session before the uninstall, when CORE and WEB were both installed. The
		// tree is read again after the choice so that it reflects that session.
		app.setSessionParam("selectedSession", sessions[1]);
		assertOK(app.getFixTree(MONITOR).getStatus());
		assertOK(app.resolveFixTree().getStatus());
		assertOK(app.processFixTree(MONITOR).getStatus());

		// The revert brings back WEB, which the recorded script removes again in the next test.
		assertEquals(Set.of(CORE, WEB), host.installed());
	}

	@Test
	@Order(6)
	void runTheRecordedScriptSilently() throws Exception {
		// Replays the uninstall script recorded two tests earlier, now that the revert has put WEB
		// back.
		provision(app("-readScript", dir.resolve("uninstall.txt").toString()));

		assertEquals(Set.of(CORE), host.installed());
	}

	@Test
	@Order(7)
	void installFromTheServerWithDependencyAndPanel() throws Exception {
		// Runs online against the test server with WEB and EXTRA toggled; CORE is already
		// installed.
		provision(CoreHost.online(app("-action", "Install fixes from Empower", "-installDir", host.installDir.getPath(),
				"-scriptConfirm", "N"), server), WEB, EXTRA);

		assertEquals(Set.of(CORE, WEB, EXTRA), host.installed());
		// EXTRA declares one panel, sudo.panel, so the job offers exactly that panel, and
		// provision has already validated it.
		assertEquals(Set.of("sudo.panel"), panels.stream().map(IProductPanel::getPanelName).collect(Collectors.toSet()));
	}

	@Test
	@Order(9)
	void uninstallOfListedFixesLeavesTheOthers() throws Exception {
		// as the headless server asks the core
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", host.installDir.getPath());

		// Goes through the service singleton rather than an application, which finds the install
		// through the system property set above. Only EXTRA is listed for removal.
		assertOK(FixManagerServiceImpl.getInstance().uninstall(Set.of(EXTRA), MONITOR).getStatus());

		// Order 8, which clears the cache, ran between the online install and this test.
		assertEquals(Set.of(CORE, WEB), host.installed());
	}

	@Test
	@Order(10)
	void fixBackupCleanupDeletesTheBackupsOlderThanItsPeriod() throws Exception {
		// the core fix was installed three days ago
		host.setInstalledProperty(CORE, "installTimestamp", Long.toString(System.currentTimeMillis() - 3 * 86400000L));
		// Cleanup is switched on with a period of one day for this install directory. CORE's
		// install time, 3 × 86400000 = 259200000 ms ago, lies before the cut-off; WEB was
		// installed earlier in this same run, so it does not.
		Files.writeString(new File(host.sumHome, "conf/fix_backup_cleanup.cnf").toPath(),
				"fix.backup.cleanup=true\nfbc.period.type=DAYS\nfbc.period.value=1\nfbc.product.dir=" + host.installDir + "\n");

		assertOK(host.create(IFixApplication.TYPE_CMDLINE).getApplication().processAppArgs(new String[] { "-fixBackupCleanup", "true" })
				.getStatus());

		// Only the fix older than the period is marked, and on WEB the property stays unset rather
		// than false.
		assertEquals("true", host.installedProperty(CORE, "removeBackup"));
		assertEquals(null, host.installedProperty(WEB, "removeBackup"));
		// the audit record names the day the backups were deleted before
		String log = Files.readString(new File(host.sumHome, "logs/info/info.log").toPath());
		// The bracketed date starts with three-letter day and month names, the form Date.toString
		// gives. The (?s) flag lets .* run across the log's line breaks.
		assertTrue(log.matches("(?s).*All Fix Backups before this date will be deleted \\[\\w{3} \\w{3} .*"), "no date");
	}

	@Test
	@Order(11)
	void deleteBackupsMakesTheFixesPermanent() throws Exception {
		IFixApplication app = app("-action", "fixBackupCleanup", "-installDir", host.installDir.getPath());
		assertOK(app.validateAction().getStatus());
		app.getContext().getParameters().put("date", "now");

		// A cut-off one second after now takes every installed fix that still has a backup. CORE's
		// backup was marked removed by the previous test and EXTRA was uninstalled, so only the
		// web fix's id remains.
		DeleteBackupFixes fixes = app.getFixesForDeleteBackup(System.currentTimeMillis() + 1000, MONITOR, host.installDir.getPath());
		assertEquals(Set.of("wMFix.IS.Web"), fixes.getFixesForDeleteBackup().keySet().stream().map(IInstallableUnit::getId)
				.collect(Collectors.toSet()));
		// deleteFixBackup returns the status itself rather than a response wrapper.
		assertOK(app.deleteFixBackup(host.installDir.getPath(), fixes, MONITOR));

		IFixApplication view = app("-action", "View installed fixes", "-installDir", host.installDir.getPath());
		assertOK(view.validateAction().getStatus());
		assertOK(view.validateUserInputs().getStatus());
		IFixTree tree = view.getFixTree(MONITOR).getFixTree();
		// Once its backup is deleted, the web fix's node in the installed-fixes view can no longer
		// be selected.
		assertFalse(node(tree, WEB).isSelectable());
	}

	@Test
	@Order(12)
	void inventoryListsTheInstalledFixes() throws Exception {
		IFixApplication app = app("-action", "Create inventory", "-installDir", host.installDir.getPath());
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateInstallDirAndSUMCompatibility(host.installDir.getPath()));

		// The generator runs directly on the application's context, after the install directory
		// has passed its check.
		IStatus status = new InventoryGenerator(app.getContext()).inventoryGenerate();

		assertOK(status);
		// The inventory file's path is taken from between the single quotes of the status message.
		File inventory = new File(status.getMessage().replaceAll(".*'(.*)'.*", "$1"));
		String json = Files.readString(inventory.toPath());
		assertTrue(json.contains("wMFix.IS.Web") && json.contains("Integration Server"), json);
	}

	@Test
	void inventoryListsNoProductUnitOfTheProfileAsAFix() throws Exception {
		// A product unit rather than a fix, with id TestFixes.IS and version 10.5.0. It is
		// installed next to CORE in a separate directory, so the shared install is untouched.
		InstallableUnitDescription product = new InstallableUnitDescription();
		product.setId(TestFixes.IS);
		product.setVersion(Version.create("10.5.0"));
		File other = TestFixes.installDir(host.context(), dir.resolve("withProduct").toFile(), TestFixes.fix(CORE),
				MetadataFactory.createInstallableUnit(product));
		IFixApplication app = app("-action", "Create inventory", "-installDir", other.getPath());
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateInstallDirAndSUMCompatibility(other.getPath()));

		IStatus status = new InventoryGenerator(app.getContext()).inventoryGenerate();

		assertOK(status);
		JSONArray fixes = new JSONObject(Files.readString(Path.of(status.getMessage().replaceAll(".*'(.*)'.*", "$1"))))
				.getJSONArray("installedFixes");
		// The product unit is left out, so the list holds a single entry, the core fix.
		assertEquals(1, fixes.length(), fixes.toString());
		assertEquals("wMFix.IS.Core", fixes.getJSONObject(0).getString("id"));
	}

	@Test
	@Order(8)
	void clearCacheEmptiesTheDownloadCache() throws Exception {
		// The online install at order 7 filled this download cache, which is why this test is
		// ordered 8 and first checks that the cache is not empty.
		File cache = new File(host.installDir, "install/fix/profile/org.eclipse.equinox.p2.core/cache/binary");
		assertTrue(cache.list().length > 0);

		assertOK(host.create(IFixApplication.TYPE_CMDLINE).getApplication()
				.processAppArgs(new String[] { "-clearCache", "true", "-installDir", host.installDir.getPath() }).getStatus());

		// Passes whether the cache folder was deleted or only emptied.
		assertFalse(cache.exists() && cache.list().length > 0);
	}

	@Test
	@Order(13)
	void installOfAFixWithAnUnknownActionFailsWithItsMessage() throws Exception {
		// An image with one fix whose install.phase2 calls an action named NOA, and no registered
		// action answers to that name.
		File bad = TestFixes.image(host.agent, dir, "bad", "install.phase2=NOA();", TestFixes.fix("wMFix.IS.Bad_10.5.0.0001"));
		IFixApplication app = app("-readScript", host.script("bad.txt", "action=Install fixes from image", "installDir=" + host.installDir,
				"imageFile=" + bad, "selectedFixes=wMFix.IS.Bad_10.5.0.0001").getPath());
		assertOK(app.validateAction().getStatus());
		assertOK(app.validateUserInputs().getStatus());
		assertOK(app.getFixTree(MONITOR).getStatus());
		assertOK(app.resolveFixTree().getStatus());

		AppResponse.ProcessedTree processed = app.processFixTree(MONITOR);

		// The failure shows in the processed tree's status, with ERROR severity and a message
		// naming the action.
		assertEquals(IStatus.ERROR, processed.getStatus().getSeverity());
		assertTrue(processed.getStatus().getMessage().contains("NO Action: 'NOA' found"), processed.getStatus().getMessage());
		// The failed install leaves the installed fixes as they were: CORE and WEB, since EXTRA
		// was uninstalled at order 9.
		assertEquals(Set.of(CORE, WEB), host.installed());
	}

	@Test
	@Order(14)
	void createAScriptThenRunItSilently() throws Exception {
		File script = dir.resolve("online.txt").toFile();

		// Create script records the selection of EXTRA into the file without installing it.
		provision(CoreHost.online(app("-action", "Create script", "-installDir", host.installDir.getPath(), "-scriptConfirm", "Y",
				"-scriptFile", script.getPath()), server), EXTRA);

		// Still only CORE and WEB, because creating a script installs nothing.
		assertEquals(Set.of(CORE, WEB), host.installed());
		String recorded = Files.readString(script.toPath());
		assertTrue(recorded.contains("action=Install fixes from Empower") && recorded.contains("selectedFixes=" + EXTRA), recorded);

		// The recorded script is replayed online with no selection given, and this time EXTRA is
		// installed.
		provision(CoreHost.online(app("-readScript", script.getPath()), server));

		assertEquals(Set.of(CORE, WEB, EXTRA), host.installed());
	}

	@Test
	@Order(15)
	void selfUpdateInstallsTheNewerPatchOfTheUpdateManager() throws Exception {
		// the update manager's own profile holds its feature; the server has a patch of it
		FixDownloadServer updates = TestFixes.server(host.agent, dir.resolve("updates").toFile(),
				TestFixes.updateManagerPatch("11.0.0.0001"));
		// the last session saved another action, whose window the GUI would open
		Files.writeString(new File(host.sumHome, "conf/preferences").toPath(), "action=Create or add fixes to fix image\n");
		try {
			// Only -selfUpdate is given, with no -action. The application must still take the
			// online install action, whatever the preferences file holds.
			IFixApplication app = CoreHost.online(app("-selfUpdate", "true"), updates);
			assertTrue(app.isSelfUpdate());
			assertEquals("Install fixes from Empower", app.getUserInput("action").getValue());
			assertOK(app.loginEmpower(MONITOR).getStatus());
			AppResponse.SelfUpadteCheck check = app.checkForSumUpdate(MONITOR);
			assertOK(check.getStatus());
			assertTrue(check.isSelfupdateAvailable() && check.isSilentSelfUpdate());

			// A successful update must ask for a restart, after which the reported version is the
			// patch's 11.0.0.0001.
			assertOK(app.updateSUM(MONITOR).getStatus());

			assertTrue(app.isRestart());
			assertEquals("11.0.0.0001", new AppInfoService().getVersion());
		} finally {
			// The update server is stopped even when an assertion above fails.
			updates.stop();
		}
	}

	@Test
	@Order(16)
	void mirrorTwiceIntoTheSameMirror() throws Exception {
		// The same mirror folder receives CORE on the first pass and WEB on the second, so the
		// second request must add to an existing mirror.
		File mirror = dir.resolve("mirror").toFile();
		for (String fix : new String[] { CORE, WEB }) {
			// as the headless server asks the core (/mirror/create)
			OperationDto request = new OperationDto();
			// The source is the image file from the first test, and the destination type is a
			// mirror folder.
			request.setSourceRepoType(FixRepo.RepoType.IMAGE);
			request.setSourceRepoUrl(image.getPath());
			request.setDestinationRepoType(FixRepo.RepoType.MIRROR);
			request.setDestinationRepoUrl(mirror.getPath());
			request.setFixes(Set.of(fix));
			request.setProvisionOptions(new ProvisionOptions());

			assertOK(FixManagerServiceImpl.getInstance().mirror(request, new ProgressMonitor()).getStatus());
		}

		assertTrue(new File(mirror, "binary/" + CORE).isFile() && new File(mirror, "binary/" + WEB).isFile());
		// the image phase unzips an image file, not the mirror folder
		String log = Files.readString(new File(host.sumHome, "logs/info/info.log").toPath());
		assertFalse(log.contains("(Is a directory)"), "mirror folder taken for an image");
	}

	@Test
	void installOrderHoldsAFixThatRequiresOnlyAnEngineeringFix() {
		// The engineering fix's id starts with digits, and the other fix is made requiring it.
		IInstallableUnit eng = TestFixes.fix("12345.EngFix_10.5.0.0001");
		IInstallableUnit fix = TestFixes.fix("wMFix.IS.OnEng_10.5.0.0001", eng);
		FixSortWrapper engNode = new FixSortWrapper(eng);
		FixSortWrapper fixNode = new FixSortWrapper(fix);
		// The link is set in both directions by hand: the fix's node gets the dependency and the
		// engineering fix's node gets the dependent.
		fixNode.addDepedencyFix(engNode);
		engNode.addDependentFix(fixNode);

		Collection<IInstallableUnit> order = new FixDependencyOrderer(LoggerFactory.getLogger(CoreJobsTest.class))
				.sortIus(List.of(engNode, fixNode), ProvisionAction.INSTALL);

		// engineering fixes are installed last
		assertEquals(List.of(fix, eng), new ArrayList<>(order));
	}

	@Test
	void only32BitJavaFixFailsWithout32BitJava() {
		String java32 = "wMFix.SJP.Java32.W64";
		// The filter is given the ids of the 32-bit Java fix and of the web fix, with false as its
		// flag.
		JavaFilterAction filter = new JavaFilterAction(Set.of(java32, "wMFix.IS.Web"), false);

		filter.execute(Set.of(new FixUnit(TestFixes.fix(java32 + "_10.5.0.0001"), FixUnitState.AVAILABLE),
				new FixUnit(TestFixes.fix(WEB), FixUnitState.AVAILABLE)));

		// Of the two available fixes only the 32-bit Java one fails, and the web fix passes the
		// filter.
		assertEquals(Set.of(java32), filter.getFailedFixes().keySet());
	}

	@Test
	void aResultFileThatIsNoJsonIsBackedUpAndWrittenAgain() throws Exception {
		Path bin = Files.createDirectories(dir.resolve("SAG10.15/bin"));
		// A result.json cut off after its first key, which JSONObject cannot parse.
		Files.writeString(bin.resolve("result.json"), "{\"Client\":");

		new ErrorReporting(bin.toString()).makeIt(new Status(IStatus.ERROR, "test", "failed"));

		assertTrue(new JSONObject(Files.readString(bin.resolve("result.json"))).has("Client"));
		// The folder then holds exactly two files: the backup of the broken file and the newly
		// written result.json.
		assertEquals(2, bin.toFile().list().length);
	}

	@Test
	void loadingAnHttpsMirrorKeepsTheHostCheck() {
		// After this call for an https mirror URI, the default hostname verifier must still refuse
		// a host name the certificate does not match.
		RepositoryUtil.trustAllHostsSSL(URI.create("https://mirror.example:8443/repository"));

		// asked only when the certificate does not name the host, which then stays refused
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("mirror.example", null));
	}

	@Test
	@Order(17)
	void anOnlineActionWithoutCredentialsIsRefusedAtTheLogin() {
		// the default fix server is the production one, whose logins are asked about statistics
		IFixApplication app = app("-action", "Create script", "-installDir", host.installDir.getPath());
		assertOK(app.validateAction().getStatus());

		// Without credentials the login step must return a status that is not OK.
		assertFalse(app.loginEmpower(MONITOR).getStatus().isOK());
	}
}
