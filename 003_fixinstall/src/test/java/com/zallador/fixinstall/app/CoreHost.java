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
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitPatchDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;

/**
 * The core as the programs run it, for the tests: its bundle in an embedded Equinox with p2, and an
 * install directory with the update manager (SAGUpdateManager/UpdateManager) and Integration Server 10.5
 * (install/products/IS.prop, license.prop), whose fix profile (install/fix/profile) the core makes. Fixes are p2
 * units of the fix touchpoint whose artifact (classifier binary) is the fix package, a zip with
 * META-INF/instructions.txt; a repository or image of them is a compressed simple repository
 * (content.jar, artifacts.jar, binary/) with the fixes' readmes (readme/), their contents
 * (content_sag.jar) and a full_repo beside.
 */
final class CoreHost {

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
		new File(installDir, "install/products").mkdirs();
		Files.writeString(new File(installDir, "install/products/IS.prop").toPath(),
				"name=Integration Server\nversion=10.5.0.0.100\ninstallDate=1577836800000\n");
		Files.writeString(new File(installDir, "install/products/license.prop").toPath(), "name=License\nversion=10.5.0.0.100\n");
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
		IFixApplicationProvider provider = (IFixApplicationProvider) context
				.getService(context.getServiceReference(IFixApplicationProvider.class.getName()));
		return provider.createApplication(type);
	}

	IFixApplication app(String type, String... args) {
		AppResponse.Application created = create(type);
		assertOK(created.getStatus());
		IFixApplication app = created.getApplication();
		assertOK(app.processAppArgs(args).getStatus());
		return app;
	}

	/** The fixes in the install directory's fix profile, as name_version. */
	Set<String> installed() throws Exception {
		return withFixProfile((profileAgent, profile) -> profile.query(QueryUtil.createIUPropertyQuery("com.zallador.wm.type.fix", "true"), null)
				.toSet().stream().map(iu -> iu.getId() + "_" + iu.getVersion()).collect(Collectors.toSet()));
	}

	/** The profile property of an installed fix (name_version). */
	String installedProperty(String fix, String key) throws Exception {
		return withFixProfile((profileAgent, profile) -> profile.getInstallableUnitProperty(unit(profile, fix), key));
	}

	/** Sets a profile property of an installed fix (name_version). */
	void setInstalledProperty(String fix, String key, String value) throws Exception {
		withFixProfile((profileAgent, profile) -> {
			IEngine engine = profileAgent.getService(IEngine.class);
			IProvisioningPlan plan = engine.createPlan(profile, new ProvisioningContext(profileAgent));
			plan.setInstallableUnitProfileProperty(unit(profile, fix), key, value);
			assertOK(engine.perform(plan, PhaseSetFactory.createPhaseSetIncluding(new String[] { PhaseSetFactory.PHASE_PROPERTY }),
					new NullProgressMonitor()));
			return null;
		});
	}

	private static IInstallableUnit unit(IProfile profile, String fix) {
		String[] nv = fix.split("_");
		return profile.query(QueryUtil.createIUQuery(nv[0], Version.create(nv[1])), null).iterator().next();
	}

	private <T> T withFixProfile(BiFunction<IProvisioningAgent, IProfile, T> work) throws Exception {
		IProvisioningAgent profileAgent = context().getService(context().getServiceReference(IProvisioningAgentProvider.class))
				.createAgent(new File(installDir, "install/fix/profile").toURI());
		try {
			return work.apply(profileAgent, profileAgent.getService(IProfileRegistry.class).getProfile("self"));
		} finally {
			profileAgent.stop();
		}
	}

	/**
	 * The fix server stand-in on a free port with the fixes in its repository prodRepo; the account
	 * alice/pw may log in.
	 */
	FixDownloadServer server(String name, IInstallableUnit... fixes) throws Exception {
		File data = dir.resolve(name).toFile();
		TestFixes.repository(agent, new File(data, "updates/prodRepo"), "", fixes);
		Files.writeString(new File(data, "accounts.properties").toPath(), "alice=pw\n");
		Files.writeString(new File(data, "download.properties").toPath(), "user=dl\npassword=123456789\n");
		return FixDownloadServer.start(0, data);
	}

	/**
	 * Points the application at the server's repository, as -server host:prodRepo -useSSL false
	 * does for a server on the default port, and logs in as alice.
	 */
	static IFixApplication online(IFixApplication app, FixDownloadServer server) {
		FixRepoRemote repo = new FixRepoRemote("http://localhost:" + server.getPort() + "/updates/prodRepo/");
		app.getContext().setFixRepo(repo);
		app.getContext().getEmpowerSession().fixRepo = repo;
		app.getUserInput("empowerUser").setValue("alice");
		app.getUserInput("empowerPwd").setValue("pw");
		return app;
	}

	static final String UM_FEATURE = "com.zallador.fixinstall.feature.feature.group";

	/** A patch of the update manager's feature, as the fix server offers self updates. */
	static IInstallableUnit updateManagerPatch(String version) {
		InstallableUnitPatchDescription desc = new InstallableUnitPatchDescription();
		desc.setId("com.zallador.fixinstall.feature.patch.feature.group");
		desc.setVersion(Version.create(version));
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), desc.getVersion()) });
		IRequirement feature = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, UM_FEATURE,
				new VersionRange("[10.5.0,10.6.0)"), null, false, false);
		desc.setApplicabilityScope(new IRequirement[][] { { feature } });
		desc.setLifeCycle(feature);
		desc.setRequirementChanges(new IRequirementChange[0]);
		return MetadataFactory.createInstallableUnitPatch(desc);
	}

	/** A silent script file (name=value lines). */
	File script(String name, String... lines) throws IOException {
		File script = dir.resolve(name).toFile();
		Files.writeString(script.toPath(), String.join("\n", lines) + "\n");
		return script;
	}

	static void assertOK(org.eclipse.core.runtime.IStatus status) {
		org.junit.jupiter.api.Assertions.assertTrue(status != null && status.isOK(), String.valueOf(status));
	}
}
