/*
 * Installs a fix package built in a temporary directory by running the core's install phases 1 to
 * 5 and the post-install phase against a temporary install directory, then checks the files on
 * disk. One test then runs the uninstall phases from a new context and checks that each change is
 * undone and the backup location is removed. The extension registry is loaded once before all
 * tests, and each test gets a fresh install directory with conf/server.cnf. install() and
 * context() assemble a SAGProvContext from an AppContext, an InstallationImpl and a SharedContext,
 * and FixPackageInstallPhase supplies each phase's actions from META-INF/instructions.txt inside
 * the package.
 */
package com.zallador.fixinstall.core.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.core.FixActionParser;
import com.zallador.fixinstall.core.FixActionStatus;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.InstructionReader;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.SharedContext;
import com.zallador.fixinstall.core.phases.SAGInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPostInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPostUnInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPreInstallPhase;
import com.zallador.fixinstall.core.phases.SAGPreUnInstallPhase;
import com.zallador.fixinstall.core.phases.SAGUnInstallPhase;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.testsupport.TestFixes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs a fix made here through the core's phases (instructions of META-INF/instructions.txt
 * read by InstructionReader, actions looked up by name in the extension registry that 003's and
 * this part's plugin.xml fill) and uninstalls it again from the recorded uninstall instructions.
 */
class FixActionsInstallUninstallTest {

	/** a fix of IS 10.5 (TestFixes.fix) */
	static final String FIX = "wMFix.IS.Test_10.5.0.0001";

	/**
	 * Shared by the whole class and used only as SUM.HOME.
	 */
	@TempDir
	static Path sumHome;

	/**
	 * A fresh directory per test, so files one test writes or deletes never reach another.
	 */
	@TempDir
	Path installDir;

	/**
	 * Holds fix.zip and, in the link test, the link target outside the install directory.
	 */
	@TempDir
	Path work;

	@BeforeAll
	static void registryOfCoreAndActions() throws Exception {
		// Set before the registry is loaded, so it is in place for the code the registry brings
		// in.
		System.setProperty("SUM.HOME", sumHome.toString());
		// plugin.xml of 003 (extension points) and of this part (its actions)
		TestFixes.registry("com.zallador.fixinstall.actions", "plugin.xml");
	}

	/** An install directory holding Integration Server 10.5 (TestFixes.installDir) and its conf/server.cnf. */
	@BeforeEach
	void installation() throws Exception {
		File home = installDir.toFile();
		// The install root property points at this test's directory and is reset before every
		// test.
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", home.getAbsolutePath());
		TestFixes.installDir(null, home);
		// The comment line and watt.port=5555 give the setProperty steps an existing line to
		// change and a line to keep.
		write(home, "conf/server.cnf", "# ports\nwatt.port=5555\n");
	}

	@Test
	void installPhaseAppliesInstructionsAndUninstallRevertsThem() throws Exception {
		File home = installDir.toFile();
		// Starting state that the instructions change: a token to replace, a v1 jar to be
		// overwritten and a jar to be deleted.
		write(home, "config/settings.xml", "<port>@PORT@</port>");
		write(home, "lib/common.jar", "v1");
		write(home, "lib/old.jar", "old");

		// All steps sit on the install.phase2 line: extract copies only entries under lib/, the
		// first setProperty adds watt.debug, the second changes watt.port from 5555 to 6666
		// because of overwrite:true, replace swaps the token, and delete removes old.jar.
		File fix = fix(TestFixes.zip("META-INF/instructions.txt", "install.phase2=extract(include:lib/**);"
				+ "setProperty(file:conf/server.cnf,key:watt.debug,value:true);"
				+ "setProperty(file:conf/server.cnf,key:watt.port,value:6666,overwrite:true);"
				+ "replace(file:config/settings.xml,token:@PORT@,replaceText:5556);"
				+ "delete(file:lib/old.jar)\n", "lib/common.jar", "v2", "lib/added/new.jar", "new"));
		IInstallableUnit iu = TestFixes.fix(FIX);
		List<IInstallableUnit> ius = Collections.singletonList(iu);

		SAGProvContext install = install(home, iu, fix);

		assertEquals("v2", read(home, "lib/common.jar"));
		assertEquals("new", read(home, "lib/added/new.jar"));
		assertFalse(new File(home, "META-INF").exists());
		// the comment and the changed line stay in place
		assertEquals("# ports\nwatt.port=6666\nwatt.debug=true\n", read(home, "conf/server.cnf"));
		assertEquals("<port>5556</port>", read(home, "config/settings.xml"));
		assertFalse(new File(home, "lib/old.jar").exists());
		// Uninstall reads its steps from uninstall_instructions.txt in this backup location, so
		// its presence is checked before uninstalling.
		File backup = install.getBackupLocation(iu);
		assertTrue(new File(backup, "uninstall_instructions.txt").isFile());

		// uninstall: the instructions recorded in the backup location undo every step
		SAGProvContext uninstall = context(AppAction.UNINSTALL, home);
		new SAGPreUnInstallPhase(null).execute(ius, uninstall, new NullProgressMonitor());
		// The same five phase ids as the install, under the uninstall.phase prefix.
		for (int phase = 1; phase <= 5; phase++) {
			new SAGUnInstallPhase("uninstall.phase" + phase, null).execute(ius, uninstall, new NullProgressMonitor());
		}
		new SAGPostUnInstallPhase(null).execute(ius, uninstall, new NullProgressMonitor());

		assertEquals("v1", read(home, "lib/common.jar"));
		assertFalse(new File(home, "lib/added").exists());
		assertEquals("# ports\nwatt.port=5555\n", read(home, "conf/server.cnf"));
		assertEquals("<port>@PORT@</port>", read(home, "config/settings.xml"));
		assertEquals("old", read(home, "lib/old.jar"));
		// The backup location is gone once the post-uninstall phase has run.
		assertFalse(backup.exists());
	}

	@Test
	void extractEntryOutsideInstallDirFailsAndExitOnFailureSkipsTheRest() throws Exception {
		File home = installDir.toFile();
		File fix = fix(TestFixes.zip("META-INF/instructions.txt", "install.phase2=extract(include:**/*.txt,exitOnFailure:true);"
				+ "setProperty(file:conf/server.cnf,key:watt.debug,value:true)\n", "../outside.txt", "x"));
		IInstallableUnit iu = TestFixes.fix(FIX);

		SAGProvContext install = install(home, iu, fix);

		assertFalse(new File(home.getParentFile(), "outside.txt").exists());
		assertTrue(install.getFailedIUs().contains(iu));
		Collection<FixActionStatus> statuses = install.getProvStatus(iu).getActionsStatus();
		assertEquals(1, statuses.size());
		assertTrue(statuses.iterator().next().getMessage().contains("outside of target dir"));
		assertNull(properties(home, "conf/server.cnf").getProperty("watt.debug"));
	}

	@Test
	void deleteOfAFolderHoldingALinkToAFolderRemovesTheLinkOnly() throws Exception {
		File home = installDir.toFile();
		write(home, "lib/plugins/a.jar", "a");
		write(work.toFile(), "shared/keep.txt", "keep");
		// A symbolic link inside lib/plugins that points at a folder outside the install
		// directory.
		Files.createSymbolicLink(new File(home, "lib/plugins/shared").toPath(), work.resolve("shared"));

		install(home, TestFixes.fix(FIX), fix(TestFixes.zip("META-INF/instructions.txt", "install.phase2=delete(file:lib/plugins)\n")));

		assertFalse(new File(home, "lib/plugins").exists());
		// The link's target and its file remain after the folder holding the link is deleted.
		assertEquals("keep", read(work.toFile(), "shared/keep.txt"));
	}

	/**
	 * Runs install phases 1 to 5 and the post-install phase; the set-up is SAGPreInstallPhase's,
	 * except that the fix package comes from the p2 download cache there.
	 */
	private static SAGProvContext install(File home, IInstallableUnit iu, File fix) throws Exception {
		List<IInstallableUnit> ius = Collections.singletonList(iu);
		SAGProvContext install = context(AppAction.INSTALL_IMAGE, home);
		// The temp and backup directories are set up before any phase runs; the uninstall later
		// reads its instructions from the backup location.
		SAGPreInstallPhase.setupTempDir(iu, install);
		SAGPreInstallPhase.setupBackupDir(iu, install);
		// Target products come from the installation's own lookup for this fix.
		install.setTargetProducts(iu, ((InstallationImpl) install.getInstallation()).getTargetFixProducts(iu));
		install.setFixPackage(iu, fix);
		// Status is initialised before the phases, which record per-action results that the tests
		// read through getProvStatus.
		install.initializeProvStatus(iu);
		for (int phase = 1; phase <= 5; phase++) {
			new FixPackageInstallPhase("install.phase" + phase).execute(ius, install, new NullProgressMonitor());
		}
		new SAGPostInstallPhase(null).execute(ius, install, new NullProgressMonitor());
		return install;
	}

	/** The fix package file of the zip (META-INF/instructions.txt and the fix's files). */
	private File fix(byte[] zip) throws Exception {
		// Always written to work/fix.zip; each test builds exactly one package.
		return Files.write(work.resolve("fix.zip"), zip).toFile();
	}

	/** The provisioning context as the install and uninstall sessions set it up for an install directory. */
	private static SAGProvContext context(AppAction action, File home) {
		AppContext appContext = new AppContext();
		appContext.setAction(action);
		appContext.setInstallDirectory(home);
		appContext.setFailedIUs(new HashSet<IInstallableUnit>());
		appContext.setInstallerSession(new InstallerSession(home));
		SAGProvContext context = new SAGProvContext(appContext);
		InstallationImpl installation = new InstallationImpl(home, null, appContext);
		context.setInstallation(installation);
		SharedContext shared = new SharedContext(appContext);
		shared.setTargetInstallation(installation);
		shared.setTargetInstallDir(home);
		// The work area is install/fix under the install directory.
		shared.setTargetWorkArea(new File(home, "install/fix"));
		shared.setLogger(context.getLogger());
		// Only INSTALL_IMAGE sets the install flag and only UNINSTALL sets the uninstall flag, so
		// each context has at most one of them.
		shared.setInstall(action == AppAction.INSTALL_IMAGE);
		shared.setUnInstall(action == AppAction.UNINSTALL);
		context.setSharedContext(shared);
		context.setActionParser(new FixActionParser());
		return context;
	}

	/** SAGInstallPhase reading META-INF/instructions.txt of the fix package set in the context. */
	static class FixPackageInstallPhase extends SAGInstallPhase {
		FixPackageInstallPhase(String phaseId) {
			super(phaseId, null);
		}

		@Override
		protected Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params) throws Exception {
			SAGProvContext context = (SAGProvContext) params.get(CONTEXT);
			// Instruction lines are keyed by phase id, such as install.phase2, and the actions are
			// read inside the try before the zip closes.
			try (ZipFile zip = new ZipFile(context.getFixPackage(iu))) {
				return InstructionReader.readInstructions(zip.getInputStream(zip.getEntry("META-INF/instructions.txt")),
						getPhaseId(), context, iu);
			}
		}
	}

	private static void write(File dir, String path, String content) throws Exception {
		File file = new File(dir, path);
		// Creates missing parent folders so nested paths like lib/added/new.jar can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File dir, String path) throws Exception {
		// Reads back as UTF-8, the same charset write uses, so content compares exactly.
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Loads the file as a Properties set so a test can check whether a key is present.
	 */
	private static Properties properties(File dir, String path) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, path))) {
			props.load(in);
		}
		return props;
	}
}
