package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixApplicationProvider;
import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixserver.FixDownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitPatchDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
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

	static final String IS = "wMProduct.IS";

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

	/** A fix of IS 10.5 (wMFix.Name_10.5.0.0002), requiring the given fixes. */
	static IInstallableUnit fix(String nameVersion, IInstallableUnit... required) {
		return fix(nameVersion, Map.of(), required);
	}

	/** A fix of IS 10.5 with these properties besides. */
	static IInstallableUnit fix(String nameVersion, Map<String, String> properties, IInstallableUnit... required) {
		String[] nv = nameVersion.split("_");
		Version version = Version.create(nv[1]);
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(nv[0]);
		desc.setVersion(version);
		desc.setProperty("com.zallador.wm.type.fix", "true");
		desc.setProperty("com.zallador.wm.fix.displayName", nv[0].substring("wMFix.".length()) + " Fix " + version.getSegment(3));
		desc.setProperty("com.zallador.wm.fix.displayGroupName", "Integration Server.10\\.5");
		desc.setProperty("com.zallador.wm.fix.targetProduct", IS + "_10.5.0");
		desc.setProperty("com.zallador.wm.fix.targetProductName", IS);
		desc.setProperty("com.zallador.wm.fix.targetProductVersion", "10.5.0");
		desc.setProperty("com.zallador.wm.fix.releaseDate", "2020-05-05");
		properties.forEach(desc::setProperty);
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, nv[0], version),
				MetadataFactory.createProvidedCapability("com.zallador.wm.fix", nv[0], version) });
		List<IRequirement> requirements = new ArrayList<>();
		for (IInstallableUnit r : required) {
			requirements.add(MetadataFactory.createRequirement("com.zallador.wm.fix", r.getId(),
					new VersionRange(r.getVersion(), true, r.getVersion(), true), null, false, false));
		}
		desc.setRequirements(requirements.toArray(new IRequirement[0]));
		desc.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native", Version.create("1.0.0")));
		desc.setArtifacts(new IArtifactKey[] { new org.eclipse.equinox.internal.p2.metadata.ArtifactKey("binary", nv[0], version) });
		return MetadataFactory.createInstallableUnit(desc);
	}


	/**
	 * A compressed simple repository of the fixes in folder, each fix package holding the
	 * instructions and a file lib/&lt;fix id&gt;.txt; with a full_repo of the same fixes.
	 */
	File repository(File folder, String instructions, IInstallableUnit... fixes) throws Exception {
		Map<String, String> compressed = Map.of("p2.compressed", "true");
		IMetadataRepositoryManager metadata = agent.getService(IMetadataRepositoryManager.class);
		metadata.createRepository(folder.toURI(), "fixes", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed)
				.addInstallableUnits(List.of(fixes));
		metadata.createRepository(new File(folder, "full_repo").toURI(), "full", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY,
				compressed).addInstallableUnits(List.of(fixes));
		IArtifactRepository artifacts = agent.getService(IArtifactRepositoryManager.class).createRepository(folder.toURI(),
				"fixes", IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed);
		for (IInstallableUnit fix : fixes) {
			if (fix.getArtifacts().isEmpty()) {
				continue;
			}
			IArtifactKey key = fix.getArtifacts().iterator().next();
			try (OutputStream out = artifacts.getOutputStream(new ArtifactDescriptor(key))) {
				out.write(zip("META-INF/MANIFEST.MF", "Fix-Name: " + fix.getId() + "\nFix-Version: " + fix.getVersion() + "\n",
						"META-INF/instructions.txt", instructions, "lib/" + fix.getId() + ".txt", fix.toString()));
			}
		}
		// beside the p2 repository: the readmes and the fix contents (content_sag.jar)
		StringBuilder contents = new StringBuilder("<Fixes>");
		for (IInstallableUnit fix : fixes) {
			File readme = new File(folder, "readme/" + fix.getId() + "_" + fix.getVersion() + "_readme.txt");
			readme.getParentFile().mkdirs();
			Files.writeString(readme.toPath(), "Readme of " + fix.getProperty("com.zallador.wm.fix.displayName") + "\n");
			contents.append("<Fix fixName=\"").append(fix.getId()).append("\" fixVersion=\"").append(fix.getVersion())
					.append("\"><DownloadSize>100</DownloadSize><FilesCount>1</FilesCount><FixContents>lib/").append(fix.getId())
					.append(".txt</FixContents></Fix>");
		}
		Files.write(new File(folder, "content_sag.jar").toPath(), zip("content_sag.xml", contents.append("</Fixes>").toString()));
		metadata.removeRepository(folder.toURI());
		metadata.removeRepository(new File(folder, "full_repo").toURI());
		agent.getService(IArtifactRepositoryManager.class).removeRepository(folder.toURI());
		return folder;
	}

	/** An image file: the repository of the fixes, zipped. */
	File image(String name, String instructions, IInstallableUnit... fixes) throws Exception {
		Path repo = repository(dir.resolve(name + ".repo").toFile(), instructions, fixes).toPath();
		File image = dir.resolve(name + ".zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image)); Stream<Path> files = Files.walk(repo)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(repo.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		return image;
	}

	/**
	 * The fix server stand-in on a free port with the fixes in its repository prodRepo; the account
	 * alice/pw may log in.
	 */
	FixDownloadServer server(String name, IInstallableUnit... fixes) throws Exception {
		File data = dir.resolve(name).toFile();
		repository(new File(data, "updates/prodRepo"), "", fixes);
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

	/** Installs the units into the profile, as roots. */
	void installInto(IProfile profile, IInstallableUnit... units) {
		IEngine engine = agent.getService(IEngine.class);
		IProvisioningPlan plan = engine.createPlan(profile, new ProvisioningContext(agent));
		for (IInstallableUnit unit : units) {
			plan.addInstallableUnit(unit);
			plan.setInstallableUnitProfileProperty(unit, "org.eclipse.equinox.p2.type.root", "true");
		}
		assertOK(engine.perform(plan, new NullProgressMonitor()));
	}

	static final String UM_FEATURE = "com.zallador.fixinstall.feature.feature.group";

	/** The update manager's feature, as its own profile ("self") holds it. */
	static IInstallableUnit updateManagerFeature(String version) {
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(UM_FEATURE);
		desc.setVersion(Version.create(version));
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, UM_FEATURE, desc.getVersion()) });
		return MetadataFactory.createInstallableUnit(desc);
	}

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

	static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static void assertOK(org.eclipse.core.runtime.IStatus status) {
		org.junit.jupiter.api.Assertions.assertTrue(status != null && status.isOK(), String.valueOf(status));
	}
}
