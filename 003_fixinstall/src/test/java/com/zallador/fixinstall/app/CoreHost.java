package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixApplicationProvider;
import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;

/**
 * The core as the programs run it, for the tests: its bundle in an embedded Equinox with p2, and an
 * install directory with the update manager (SAGUpdateManager/UpdateManager) and Integration Server 10.5
 * (TestFixes.installDir), whose fix profile (install/fix/profile) the core makes; the fixes are those of
 * {@link TestFixes}. Its test jar serves 004's tests too.
 */
public final class CoreHost {

	final Path dir;
	final File sumHome;
	final File installDir;
	final P2TestAgent p2;
	final IProvisioningAgent agent;

	CoreHost(Path dir) throws Exception {
		this.dir = dir;
		// the fix server of the tests answers plain http, which p2 would otherwise redirect to https
		System.setProperty("p2.httpRule", "allow");
		p2 = P2TestAgent.startWithParts(dir.resolve("osgi"));
		agent = p2.agent();
		installDir = dir.resolve("install").toFile();
		sumHome = new File(installDir, "SAGUpdateManager/UpdateManager");
		new File(sumHome, "conf").mkdirs();
		// as the start scripts set them
		System.setProperty("SUM.HOME", sumHome.getAbsolutePath());
		System.setProperty("com.zallador.install.root", installDir.getPath());
		TestFixes.installDir(p2.context(), installDir);
	}

	void stop() throws Exception {
		p2.stop();
	}

	BundleContext context() {
		return p2.context();
	}

	/** The application of the type, as the programs get it from the core's service. */
	AppResponse.Application create(String type) {
		BundleContext context = context();
		// The core bundle must have registered the provider by now.
		IFixApplicationProvider provider = (IFixApplicationProvider) context
				.getService(context.getServiceReference(IFixApplicationProvider.class.getName()));
		return provider.createApplication(type);
	}

	IFixApplication app(String type, String... args) {
		AppResponse.Application created = create(type);
		// Every step is asserted, so a test fails at the step that went wrong, with its status as
		// the message.
		assertOK(created.getStatus());
		IFixApplication app = created.getApplication();
		assertOK(app.processAppArgs(args).getStatus());
		return app;
	}

	/** The fixes in the install directory's fix profile, as name_version. */
	Set<String> installed() throws Exception {
		return TestFixes.installed(context(), installDir).keySet();
	}

	/** The profile property of an installed fix (name_version). */
	String installedProperty(String fix, String key) throws Exception {
		return TestFixes.installed(context(), installDir).get(fix).get(key);
	}

	/** Sets a profile property of an installed fix (name_version). */
	void setInstalledProperty(String fix, String key, String value) throws Exception {
		IProvisioningAgent profileAgent = TestFixes.fixProfileAgent(context(), installDir);
		try {
			// The fix profile's agent holds the single profile "self".
			IProfile profile = profileAgent.getService(IProfileRegistry.class).getProfile("self");
			IEngine engine = profileAgent.getService(IEngine.class);
			IProvisioningPlan plan = engine.createPlan(profile, new ProvisioningContext(profileAgent));
			// The fix name must not contain '_'. For example, "foo_1.0.0" gives "foo" and "1.0.0".
			String[] nv = fix.split("_");
			// next() throws NoSuchElementException when the fix is not installed.
			plan.setInstallableUnitProfileProperty(profile.query(QueryUtil.createIUQuery(nv[0], Version.create(nv[1])), null).iterator().next(),
					key, value);
			// Only the property phase runs, so nothing else in the profile changes.
			assertOK(engine.perform(plan, PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY }),
					new NullProgressMonitor()));
		} finally {
			// Stopped even when the assertion fails, so the profile is released for the next call.
			profileAgent.stop();
		}
	}

	/**
	 * Points the application at the server's repository, as -server host:prodRepo -useSSL false
	 * does for a server on the default port, and logs in as alice.
	 */
	public static IFixApplication online(IFixApplication app, FixDownloadServer server) {
		// localhost at the port the server actually listens on.
		FixRepoRemote repo = new FixRepoRemote("http://localhost:" + server.getPort() + "/updates/prodRepo/");
		app.getContext().setFixRepo(repo);
		// Context and session get the same repository, so the login goes to the same server as the
		// downloads.
		app.getContext().getEmpowerSession().fixRepo = repo;
		app.getUserInput("empowerUser").setValue("alice");
		app.getUserInput("empowerPwd").setValue("pw");
		return app;
	}

	/** A silent script file (name=value lines). */
	File script(String name, String... lines) throws IOException {
		File script = dir.resolve(name).toFile();
		// Every line, the last one included, ends with '\n'.
		Files.writeString(script.toPath(), String.join("\n", lines) + "\n");
		return script;
	}

	static void assertOK(org.eclipse.core.runtime.IStatus status) {
		// A null status fails too; the message shows the status.
		org.junit.jupiter.api.Assertions.assertTrue(status != null && status.isOK(), String.valueOf(status));
	}
}
