/*
 * Loads the action extensions of two plugin.xml files into one registry and checks that every
 * action gets a name of its own, then runs single actions against files laid out in temporary
 * folders. The actions receive their context, installation and product as java.lang.reflect.Proxy
 * objects. Each handler either answers by method name or returns one fixed value for every method,
 * so a test supplies an action only what it reads. mwsContext builds the fullest of these: an
 * installing context on installDir, with its backup store under sumHome.
 */
package com.zallador.fixinstall.shared.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.FixActionParser;
import com.zallador.fixinstall.core.FixTreeProcessorFactory;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.shared.actions.csp.utils.CSPUtils;
import com.zallador.fixinstall.shared.actions.deployer.ACDLActionRegenrateBatchFile;
import com.zallador.fixinstall.shared.actions.iaf.actions.StopIAFServices;
import com.zallador.fixinstall.shared.actions.is.ISUpdateClasspath;
import com.zallador.fixinstall.shared.actions.is.PackageInstallAction;
import com.zallador.fixinstall.shared.actions.mws.MWSCDExtractAction;
import com.zallador.fixinstall.shared.actions.mws.MWSCopyFileAction;
import com.zallador.fixinstall.shared.actions.mws.MWSExtractAction;
import com.zallador.fixinstall.shared.actions.mws.MergeUtil;
import com.zallador.fixinstall.testsupport.TestFixes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions, token and tree processors this part's plugin.xml registers load the way the core
 * loads them: every action under a name of its own, no token claimed twice.
 */
class ActionRegistrationTest {

	@TempDir
	Path sumHome;

	@TempDir
	Path installDir;

	@Test
	void everyRegisteredActionLoadsUnderItsOwnName() throws Exception {
		// SUM.HOME is set before the registry and the contexts are built, so logs go to this
		// test's folder.
		System.setProperty("SUM.HOME", sumHome.toString());
		IExtensionRegistry registry = TestFixes.registry("com.zallador.fixinstall.actions", "../002_fixinstall/plugin.xml",
				"com.zallador.fixinstall.shared.actions", "plugin.xml");

		AppContext appContext = new AppContext();
		appContext.setAction(AppAction.INSTALL_IMAGE);
		SAGProvContext context = new SAGProvContext(appContext);

		// The map must have as many entries as there are fixActions elements. Two elements sharing
		// a name would leave the map one short.
		assertEquals(registry.getConfigurationElementsFor("com.zallador.fixinstall.core.fixActions").length,
				context.getAllActionsMap().size());
		// The test needs only that constructing the parser throws nothing.
		new FixActionParser();
		// Exactly two tree processors must be registered.
		assertEquals(2, new FixTreeProcessorFactory().getProcessors().size());
	}

	/** A CSP fix zip at the root of the fix package, whose files lie in folders without folder entries. */
	@Test
	void cspFixZipAtRootUnpacksIntoItsFolders() throws Exception {
		ByteArrayOutputStream fixZip = new ByteArrayOutputStream();
		// The inner zip has only the file entry server/lib/csp.jar, with no entries for its
		// folders.
		try (ZipOutputStream zip = new ZipOutputStream(fixZip)) {
			zip.putNextEntry(new ZipEntry("server/lib/csp.jar"));
			zip.write("v2".getBytes(StandardCharsets.UTF_8));
		}
		File fixPackage = sumHome.resolve("fix.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(fixPackage.toPath()))) {
			// The inner zip is stored at the root of the fix package, under the name the action is
			// given.
			zip.putNextEntry(new ZipEntry("CSP_any.zip"));
			zip.write(fixZip.toByteArray());
		}
		File installDir = sumHome.resolve("install").toFile();

		CSPUtils.unZipFixIntoInstallDir(sumHome.resolve("backup").toFile(), fixPackage, "CSP_any.zip", installDir);

		// The file must land under a CSP folder of the install directory, with its folders created
		// along the way.
		assertEquals("v2", Files.readString(installDir.toPath().resolve("CSP/server/lib/csp.jar")));
	}

	/** An old build.sh without a JAVA_MAX_PERM_SIZE line keeps its other settings in the new one. */
	@Test
	void buildFileKeepsOldSettingsWhenOneIsMissing() throws Exception {
		Path bin = Files.createDirectories(sumHome.resolve("common/AssetBuildEnvironment/bin"));
		// The backup holds the old JAVA_HOME and JAVA_MAX_MEM but no JAVA_MAX_PERM_SIZE line. The
		// new build.sh holds defaults for all three plus a run line.
		Files.writeString(bin.resolve("build.sh.bak"), "JAVA_HOME=/opt/java\nJAVA_MAX_MEM=2048m\n");
		Files.writeString(bin.resolve("build.sh"), "JAVA_HOME=/default\nJAVA_MAX_MEM=512m\nJAVA_MAX_PERM_SIZE=256m\nrun\n");
		// Every method of this installation returns sumHome, and every method of the context
		// returns the installation, so the action sees sumHome as its install directory.
		IInstallation installation = (IInstallation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInstallation.class }, (proxy, method, args) -> sumHome.toFile());
		IFixActionContext context = (IFixActionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixActionContext.class }, (proxy, method, args) -> installation);

		assertTrue(new ACDLActionRegenrateBatchFile().execute(context, new HashMap<>()).getStatus().isOK());
		// The backup's values replace the defaults for the two keys it has, while the perm size
		// and the run line are kept from the new file. Line separators are normalised before
		// comparing.
		assertEquals("JAVA_HOME=/opt/java\nJAVA_MAX_MEM=2048m\nJAVA_MAX_PERM_SIZE=256m\nrun\n",
				Files.readString(bin.resolve("build.sh")).replace(System.lineSeparator(), "\n"));
	}

	@Test
	void mwsCopyFileKeepsTheSourceWhenAMoveFailsWithoutFailOp() throws Exception {
		Path source = Files.writeString(installDir.resolve("custom.properties"), "a=1");
		Files.createDirectories(installDir.resolve("backup"));
		// getTargetInstallDir returns installDir, and every other method returns the logger.
		IFixActionContext context = (IFixActionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixActionContext.class }, (proxy, method, args) -> "getTargetInstallDir".equals(
						method.getName()) ? installDir.toFile() : FixFrameworkUtil.getLogger());
		Map<String, String> args = new HashMap<String, String>();
		args.put("source", "custom.properties");
		args.put("target", "backup");
		args.put("move", "true");
		// move is true and failOp false, and the target folder already exists.
		args.put("failOp", "false");

		new MWSCopyFileAction().execute(context, args);

		// The source file must still exist after the action.
		assertTrue(Files.exists(source));
	}

	/** An IAF core stop script that does not report "stopped" fails the action. */
	@Test
	void stopIAFServicesReportsAFailedCoreStop() throws Exception {
		Files.createDirectories(installDir.resolve("iaf/service"));
		Path script = Files.createDirectories(installDir.resolve("iaf/iaftemp")).resolve("stopIAFCore.sh");
		IInstallation installation = (IInstallation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInstallation.class }, (proxy, method, args) -> installDir.toFile());
		IFixActionContext context = (IFixActionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixActionContext.class }, (proxy, method, args) -> "getTargetInstallation".equals(
						method.getName()) ? installation : FixFrameworkUtil.getLogger());

		// The script's output is the only difference between the two runs: stopped must pass and
		// failed must not.
		Files.writeString(script, "echo iafsrv stopped\n");
		assertTrue(new StopIAFServices().execute(context, new HashMap<>()).getStatus().isOK());
		Files.writeString(script, "echo iafsrv failed\n");
		assertFalse(new StopIAFServices().execute(context, new HashMap<>()).getStatus().isOK());
	}

	/** A jar given by its bare name is added under the product directory. */
	@Test
	void isClasspathAddsAJarGivenByItsName() throws Exception {
		Path ini = Files.createDirectories(installDir.resolve("IntegrationServer/bin")).resolve("ini.cnf");
		// The product directory is /opt/sag/IntegrationServer, and the classpath holds one jar
		// followed by a trailing colon.
		Files.writeString(ini, "application.productDirectory=/opt/sag/IntegrationServer\napplication.classpath=/opt/sag/lib/a.jar:\n");
		IFixActionContext context = (IFixActionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixActionContext.class }, (proxy, method, args) -> "getTargetInstallDir".equals(
						method.getName()) ? installDir.toFile() : FixFrameworkUtil.getLogger());

		// Only the jar's bare name, b.jar, is given.
		new ISUpdateClasspath().execute(context, new HashMap<>(Map.of("action", "add", "jar", "b.jar")));

		Properties prop = new Properties();
		try (Reader reader = Files.newBufferedReader(ini)) {
			prop.load(reader);
		}
		// b.jar becomes /opt/sag/b.jar, placed under the parent of the product directory after the
		// existing jar, and the trailing colon is kept.
		assertEquals("/opt/sag/lib/a.jar:/opt/sag/b.jar:", prop.getProperty("application.classpath"));
	}

	@Test
	void mergeKeepsAFixLineAddedAtTheEnd() throws Exception {
		File merged = installDir.resolve("merged.cnf").toFile();
		ArrayList<String> customer = new ArrayList<String>(Arrays.asList("first", "second"));

		// The fix's lines are first, second and third, while the customer's file has only the
		// first two.
		MergeUtil.mergeFiles(merged, new ArrayList<String>(Arrays.asList("first", "second", "third")), customer);

		// The merged file must end with third, each line followed by \n.
		assertEquals("first\nsecond\nthird\n", Files.readString(merged.toPath()));
	}

	@Test
	void mwsInstanceExtractKeepsTheBackupOfEveryInstance() throws Exception {
		// Two instances, default and second, each with a web.xml and an old config.txt.
		for (String instance : new String[] { "default", "second" }) {
			mwsInstance(instance);
			Files.writeString(installDir.resolve("MWS/server/" + instance + "/config.txt"), "old");
		}
		Map<String, String> args = new HashMap<String, String>();
		args.put("include", "MWS/server/default/config.txt");
		// Only the default instance's file is included, with IsInstance true.
		args.put("IsInstance", "true");

		Set<String> saved = new TreeSet<String>();
		for (IInstruction instruction : new MWSExtractAction().execute(mwsContext(fixZip("MWS/server/default/config.txt", "new")), args)
				.getUnInstallInstructions()) {
			// The source of each uninstall instruction is a backup zip, and the entry names of all
			// of them are gathered into one sorted set.
			try (ZipFile backup = new ZipFile(instruction.getArgs().get("source"))) {
				backup.stream().forEach(entry -> saved.add(entry.getName()));
			}
		}

		// The backups must hold the config file of both instances, not only the one named in
		// include.
		assertEquals(new TreeSet<String>(Arrays.asList("MWS/server/default/config.txt", "MWS/server/second/config.txt")), saved);
	}

	@Test
	void mwsExtractReportsAComponentXmlThatFailsForAnInstance() throws Exception {
		mwsInstance("default");

		// The fix package holds only MWS/updates/component.xml with the text <component>, and the
		// action's status must not be OK.
		assertFalse(new MWSExtractAction().execute(mwsContext(fixZip("MWS/updates/component.xml", "<component>")), new HashMap<String, String>())
				.getStatus().isOK());
	}

	@Test
	void mwsCDExtractReportsAFailedExtract() throws Exception {
		mwsInstance("default");
		Files.writeString(installDir.resolve("MWS/server/default/config.txt"), "old");
		Map<String, String> args = new HashMap<String, String>();
		args.put("include", "MWS/server/default/config.txt");

		// The fix package missing.zip was never created, so the status must not be OK.
		assertFalse(new MWSCDExtractAction().execute(mwsContext(sumHome.resolve("missing.zip").toFile()), args).getStatus().isOK());
	}

	/** A package install that fails on the last directory it takes leaves rollback instructions for every directory it reached. */
	@Test
	void packageInstallFailingOnALaterInstanceKeepsTheRollbackOfTheOthers() throws Exception {
		// Two profiles, IS_a and IS_b, for ISMultiInstanceUtil to find as instances.
		Files.createDirectories(installDir.resolve("profiles/IS_a"));
		Files.createDirectories(installDir.resolve("profiles/IS_b"));
		// in the order the action takes them
		Map<File, File> dirs = new HashMap<File, File>();
		// The main packages folder and one packages folder per instance, each mapped to null,
		// since only the keys are used.
		dirs.put(installDir.resolve("IntegrationServer/packages/WmPkg").toFile(), null);
		for (String instance : ISMultiInstanceUtil.getAllInstances(installDir.toString())) {
			dirs.put(installDir.resolve("IntegrationServer/instances/" + instance + "/packages/WmPkg").toFile(), null);
		}
		Set<String> reached = new TreeSet<String>();
		File last = null;
		// Creates every folder and records its path, keeping the last one in the map's iteration
		// order.
		for (File dir : dirs.keySet()) {
			Files.createDirectories(dir.toPath());
			reached.add(dir.getAbsolutePath());
			last = dir;
		}
		// A plain file named data in the last folder clashes with the data folder in the package
		// zip.
		Files.writeString(last.toPath().resolve("data"), "a file where the package has a folder");
		Path inbound = Files.createDirectories(installDir.resolve("IntegrationServer/replicate/inbound"));
		// The package zip sits in replicate/inbound and holds data/new.txt.
		Files.write(inbound.resolve("WmPkg.zip"), TestFixes.zip("data/new.txt", "new"));
		Map<String, String> args = new HashMap<String, String>();
		args.put("packageFile", "WmPkg.zip");
		args.put("packageName", "WmPkg");

		Set<String> restored = new TreeSet<String>();
		// The context has no fix package. Only copyDirectory instructions count, and each names a
		// restored folder by its target argument.
		for (IInstruction instruction : new PackageInstallAction().execute(mwsContext(null), args).getUnInstallInstructions()) {
			if (instruction.getActionName().equals("copyDirectory")) {
				restored.add(instruction.getArgs().get("target"));
			}
		}

		// Every folder created above must have a rollback instruction.
		assertEquals(reached, restored);
	}

	private void mwsInstance(String name) throws Exception {
		// Lays out an instance folder with a minimal web.xml under deploy/portal.war.
		Path webXml = installDir.resolve("MWS/server/" + name + "/deploy/portal.war/WEB-INF/web.xml");
		Files.createDirectories(webXml.getParent());
		Files.writeString(webXml, "<web-app/>");
	}

	private File fixZip(String entry, String content) throws Exception {
		// Always the same file, so each call replaces the previous package.
		File fixPackage = sumHome.resolve("fix.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(fixPackage.toPath()))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return fixPackage;
	}

	/** An installing context on installDir, with its backup store in sumHome. */
	private IFixActionContext mwsContext(File fixPackage) throws Exception {
		// The backup store folder is created under sumHome.
		File backupStore = Files.createDirectories(sumHome.resolve("backup")).toFile();
		IInstallation installation = (IInstallation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInstallation.class }, (proxy, method, args) -> installDir.toFile());
		// Every method of the product returns the text IntegrationServer.
		IFixProduct product = (IFixProduct) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFixProduct.class },
				(proxy, method, args) -> "IntegrationServer");
		return (IFixActionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFixActionContext.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getTargetInstallation" -> installation;
					case "getLogger" -> FixFrameworkUtil.getLogger();
					case "getBackupStore" -> backupStore;
					case "getFixPackage" -> fixPackage;
					case "isInstall" -> true;
					case "getTargetProduct" -> product;
					default -> null;
				});
	}
}
