package com.zallador.fixinstall.cmdlineinstaller;

import static com.zallador.fixinstall.app.CoreHost.online;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.app.CipherSession;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

/**
 * Runs the command-line wizard's jobs as Application does, in an embedded Equinox with p2 where the
 * core and this part run as bundles, on install directories the tests make: install/products/*.prop
 * and the fix profile in install/fix/profile with one installed fix.
 */
class CmdLineWizardTest {

	@TempDir
	static Path tmp;

	static P2TestAgent p2;
	static BundleContext context;
	/**
	 * This numbers the SUM home of each run(), so no run reuses another's home.
	 */
	static int runs;
	static final String WEB = "wMFix.IS.Web_10.5.0.0004";

	@BeforeAll
	static void start() throws Exception {
		// the fix server stand-in answers plain http, which p2 would otherwise redirect to https
		System.setProperty("p2.httpRule", "allow");
		p2 = P2TestAgent.startWithParts(tmp.resolve("osgi"));
		context = p2.context();
	}

	@AfterAll
	static void stop() throws Exception {
		p2.stop();
	}

	@Test
	void viewInstalledFixesPrintsTheFixesOfTheInstallDirectory() throws Exception {
		File installDir = installDirWithFix("view");

		String out = run("", "-action", "View installed fixes", "-installDir", installDir.getAbsolutePath());

		assertTrue(out.contains("Installed fixes"), out);
		assertTrue(out.contains("IS.Core Fix 0002"), out);
	}

	@Test
	void scriptedUninstallRemovesTheFixFromTheProfile() throws Exception {
		File installDir = installDirWithFix("uninstall");
		File script = tmp.resolve("uninstall.script").toFile();
		Files.writeString(script.toPath(), "action=Uninstall fixes\ninstallDir=" + installDir.getAbsolutePath().replace("\\", "/")
				+ "\nselectedFixes=wMFix.IS.Core_10.5.0.0002\n");

		String out = run("", "-readScript", script.getAbsolutePath());

		assertTrue(out.contains("Uninstallation result"), out);
		assertFalse(installedFixes(installDir).contains("wMFix.IS.Core"), out);
	}

	@Test
	void interactiveUninstallAsksWhetherToRecordAScriptAndRecordsIt() throws Exception {
		File installDir = installDirWithFix("interactive");
		File script = tmp.resolve("recorded.txt").toFile();

		// install directory (as given), script question, script file, Next, fix 4 (the installed fix), the rest as offered
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("\nY\n" + script.getAbsolutePath() + "\n\n4\n",
				"-action", "Uninstall fixes", "-installDir", installDir.getAbsolutePath()));

		assertTrue(out.contains("Record the choices in a script file (Y or N): [N]?"), out);
		assertFalse(installedFixes(installDir).contains("wMFix.IS.Core"), out);
		String recorded = Files.readString(script.toPath());
		assertTrue(recorded.contains("action=Uninstall fixes") && recorded.contains("selectedFixes=wMFix.IS.Core_10.5.0.0002"), recorded);
	}

	@Test
	void createAScriptOnTheFixServerThenRunItSilently() throws Exception {
		File installDir = installDirWithFix("script");
		File script = tmp.resolve("online.txt").toFile();
		FixDownloadServer server = server();
		try {
			// install directory, user and password (as given), Next, fix 4 (the server's fix), the rest as offered
			String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("\n\n\n\n4\n", app -> online(app, server),
					"-action", "Create script", "-installDir", installDir.getAbsolutePath(), "-scriptFile", script.getAbsolutePath()));

			assertTrue(out.contains("The script file was created."), out);
			assertFalse(installedFixes(installDir).contains("wMFix.IS.Web"), out);
			assertTrue(Files.readString(script.toPath()).contains("selectedFixes=" + WEB), out);

			out = run("", app -> online(app, server), "-readScript", script.getAbsolutePath());

			assertTrue(installedFixes(installDir).contains("wMFix.IS.Web"), out);
		} finally {
			server.stop();
		}
	}

	@Test
	void interactiveOnlineRunAsksForTheFixServerCredentials() throws Exception {
		File installDir = installDirWithFix("credentials");
		// This is an array because the lambda cannot assign a local variable, only an element.
		IFixApplication[] app = new IFixApplication[1];

		// install directory (as given), user, password, no script, no support patch, Exit
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("\nalice\npw\nN\nN\nX\n", a -> app[0] = a,
				"-action", "Install fixes from Empower", "-installDir", installDir.getAbsolutePath()));

		assertTrue(out.contains("Fix server user name:"), out);
		assertEquals("alice", app[0].getUserInput("empowerUser").getValue());
		assertEquals("pw", app[0].getUserInput("empowerPwd").getValue());
	}

	@Test
	void viewAvailableFixesPrintsTheFixesOfTheServer() throws Exception {
		File installDir = installDirWithFix("available");
		FixDownloadServer server = server();
		try {
			String out = run("", app -> online(app, server), "-action", "viewAvailableFixes", "-installDir", installDir.getAbsolutePath());

			assertTrue(out.contains("IS.Web Fix 0004"), out);
		} finally {
			server.stop();
		}
	}

	@Test
	void silentRunWithAWrongPasswordEndsAtTheLogin() throws Exception {
		File script = tmp.resolve("badpassword.script").toFile();
		Files.writeString(script.toPath(), "action=Install fixes from Empower\ninstallDir="
				+ installDirWithFix("badpassword").getAbsolutePath().replace("\\", "/") + "\nselectedFixes=" + WEB + "\n");
		FixDownloadServer server = server();
		try {
			String out = run("", app -> {
				online(app, server);
				// This is set after online(), so the wrong password replaces the one online()
				// gave.
				app.getUserInput("empowerPwd").setValue("wrong");
			}, "-readScript", script.getAbsolutePath());

			assertTrue(out.contains("Bad Credentials") && !out.contains("Fixes available"), out);
		} finally {
			server.stop();
		}
	}

	@Test
	void installFromCacheReinstallsTheSelectedInstalledFix() throws Exception {
		File installDir = installDirWithFix("cache");
		File image = TestFixes.image(p2.agent(), tmp, "cache", "", TestFixes.fix(WEB));
		File script = tmp.resolve("cache.script").toFile();
		Files.writeString(script.toPath(), ("action=Install fixes from image\ninstallDir=" + installDir.getAbsolutePath() + "\nimageFile="
				+ image.getAbsolutePath() + "\nselectedFixes=" + WEB + "\n").replace("\\", "/"));
		// the install puts the fix into the download cache
		run("", "-readScript", script.getAbsolutePath());

		// install directory (as given), Next, fix 7 (the web fix from the cache), the rest as offered
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("\n\n7\n\n\n\n",
				"-action", "installFromCache", "-installDir", installDir.getAbsolutePath()));

		assertTrue(out.contains("The fixes were installed.") && out.contains("IS.Web Fix 0004(overinstall)"), out);
	}

	@Test
	void silentRunRefusedForAMissingImageRecordsTheRefusal() throws Exception {
		File script = tmp.resolve("noimage.script").toFile();
		Files.writeString(script.toPath(), ("action=Install fixes from image\ninstallDir=" + installDirWithFix("noimage").getAbsolutePath()
				+ "\nimageFile=" + tmp.resolve("none.zip") + "\nselectedFixes=" + WEB + "\n").replace("\\", "/"));
		// where the fix-service library reads the result, beside the update manager home
		File result = tmp.resolve("bin/result.json").toFile();
		result.getParentFile().mkdirs();
		// Deleting the file first means isFile below proves this run wrote it.
		result.delete();

		String out = run("", "-readScript", script.getAbsolutePath());

		assertTrue(out.contains("The image file does not exist.") && result.isFile(), out);
	}

	@Test
	void encryptPasswordPrintsAPasswordTheCoreDecrypts() {
		// The password is typed twice, then a blank line.
		String out = run("secret\nsecret\n\n", "-action", "Encrypt password");

		Matcher encrypted = Pattern.compile("Encrypted password: (\\S+)").matcher(out);
		assertTrue(encrypted.find(), out);
		CipherSession cipher = new CipherSession();
		cipher.initialize(null);
		assertEquals("secret", cipher.decrypt(encrypted.group(1)));
	}

	@Test
	void helpPrintsTheUsageLineByLine() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			// The arguments are passed in the map under "application.args".
			CmdLineApp.start1(Map.of("application.args", new String[] { "-help" }));
		} finally {
			System.setOut(console);
		}
		String usage = out.toString(StandardCharsets.UTF_8);
		assertTrue(usage.lines().anyMatch(line -> line.trim().startsWith("-readScript <file>")), usage);
		// A semicolon in the usage would mean lines were joined rather than printed one by one.
		assertFalse(usage.contains(";"), usage);
	}

	/**
	 * Runs the wizard as CmdLineApp does, with the given console input and a SUM home of its own
	 * (a running update manager locks its home), and returns what it printed.
	 */
	static String run(String input, String... args) {
		return run(input, app -> {}, args);
	}

	/** As run, with the application set up before the wizard runs. */
	static String run(String input, Consumer<IFixApplication> setup, String... args) {
		// ++runs comes before its use, so the first run's home is sum1.
		File sumHome = tmp.resolve("sum" + ++runs).toFile();
		new File(sumHome, "conf").mkdirs();
		System.setProperty("SUM.HOME", sumHome.getAbsolutePath());
		PrintStream console = System.out;
		InputStream keyboard = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		System.setIn(new Lines(input));
		try {
			CmdLineWizard wizard = new CmdLineWizard();
			IStatus status = wizard.initialize(args);
			assertTrue(status.isOK(), status.toString());
			// The setup runs after initialize and before perform, so what it sets is in place when
			// the pages run.
			setup.accept(wizard.getApplication());
			wizard.perform();
		} finally {
			System.setOut(console);
			System.setIn(keyboard);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Console input that hands out one line a read, as typed: each page reads with a reader of its own. */
	static final class Lines extends ByteArrayInputStream {
		Lines(String text) {
			super(text.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			int n = 0;
			while (n < len && pos < count) {
				b[off + n++] = buf[pos++];
				// The check comes after the copy, so the newline is handed out with its line.
				if (b[off + n - 1] == '\n') {
					break;
				}
			}
			// Only at the end of the input does a read return -1.
			return n == 0 ? -1 : n;
		}

		/** Nothing is ready before the next line is asked for, as at a console. */
		@Override
		public synchronized int available() {
			return 0;
		}
	}

	/** An install directory (TestFixes.installDir) with one fix installed. */
	static File installDirWithFix(String name) throws Exception {
		File installDir = TestFixes.installDir(context, tmp.resolve(name).toFile(), TestFixes.fix("wMFix.IS.Core_10.5.0.0002"));
		// Each call points the install root at the newest directory, replacing the one before.
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
		return installDir;
	}

	static String installedFixes(File installDir) throws Exception {
		// The ids are printed as text, such as "[wMFix.IS.Core]", for the contains checks.
		return TestFixes.installed(context, installDir).keySet().toString();
	}

	/** The fix server stand-in with the web fix. */
	static FixDownloadServer server() throws Exception {
		// Each server gets a fresh, uniquely named folder, so no two servers share files.
		return TestFixes.server(p2.agent(), Files.createTempDirectory(tmp, "server").toFile(), TestFixes.fix(WEB));
	}
}
