package com.zallador.fixinstall.testsupport;

import com.zallador.fixserver.FixDownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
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
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;

/**
 * Fixes as the fix server and images hold them, for the tests. A fix is a p2 unit of Integration
 * Server 10.5 (wMProduct.IS) of the native touchpoint (whose collect phase fills the download cache
 * the core reads; this module brings its bundle) whose artifact (classifier binary) is the fix
 * package, a zip with META-INF/instructions.txt. A repository or image of them is a compressed
 * simple repository (content.jar, artifacts.jar, binary/) with the fixes' readmes (readme/), their
 * contents (content_sag.jar) and a full_repo beside. Also the install directory, the fix server
 * stand-in and the extension registry the parts' tests run on.
 */
public final class TestFixes {

	public static final String IS = "wMProduct.IS";

	private TestFixes() {
	}

	/** A fix of IS 10.5 (wMFix.Name_10.5.0.0002; the version follows the last _), requiring the given fixes. */
	public static IInstallableUnit fix(String nameVersion, IInstallableUnit... required) {
		return fix(nameVersion, Map.of(), required);
	}

	/** A fix of IS 10.5 with these properties besides. */
	public static IInstallableUnit fix(String nameVersion, Map<String, String> properties, IInstallableUnit... required) {
		// Splits at the last '_': "wMFix.Name_10.5.0.0002" gives id wMFix.Name and version
		// 10.5.0.0002. A name without '_' makes substring throw StringIndexOutOfBoundsException.
		int at = nameVersion.lastIndexOf('_');
		String[] nv = { nameVersion.substring(0, at), nameVersion.substring(at + 1) };
		Version version = Version.create(nv[1]);
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(nv[0]);
		desc.setVersion(version);
		desc.setProperty("com.zallador.wm.type.fix", "true");
		// Drops the first six characters, the "wMFix." prefix, and appends the fourth version
		// segment. The example above gives "Name Fix 0002".
		desc.setProperty("com.zallador.wm.fix.displayName", nv[0].substring("wMFix.".length()) + " Fix " + version.getSegment(3));
		desc.setProperty("com.zallador.wm.fix.displayGroupName", "Integration Server.10\\.5");
		desc.setProperty("com.zallador.wm.fix.targetProduct", IS + "_10.5.0");
		desc.setProperty("com.zallador.wm.fix.targetProductName", IS);
		desc.setProperty("com.zallador.wm.fix.targetProductVersion", "10.5.0");
		desc.setProperty("com.zallador.wm.fix.releaseDate", "2020-05-05");
		// Applied after the defaults, so a given property replaces the default of the same key.
		properties.forEach(desc::setProperty);
		// The IU id capability lets p2 install the unit. The com.zallador.wm.fix capability is
		// what other fixes' requirements match.
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, nv[0], version),
				MetadataFactory.createProvidedCapability("com.zallador.wm.fix", nv[0], version) });
		List<IRequirement> requirements = new ArrayList<>();
		for (IInstallableUnit r : required) {
			// Each required fix must be present at exactly its own version, range [v, v]. The
			// requirement is neither optional nor multiple.
			requirements.add(MetadataFactory.createRequirement("com.zallador.wm.fix", r.getId(),
					new VersionRange(r.getVersion(), true, r.getVersion(), true), null, false, false));
		}
		desc.setRequirements(requirements.toArray(new IRequirement[0]));
		desc.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native", Version.create("1.0.0")));
		// One artifact, classifier binary, with the fix's id and version. repository() writes the
		// fix package under this key.
		desc.setArtifacts(new IArtifactKey[] { new ArtifactKey("binary", nv[0], version) });
		return MetadataFactory.createInstallableUnit(desc);
	}

	/**
	 * A patch of the update manager's feature (of the version's major.minor), as the fix server and
	 * images offer self updates.
	 */
	public static IInstallableUnit updateManagerPatch(String version) {
		InstallableUnitPatchDescription desc = new InstallableUnitPatchDescription();
		desc.setId("com.zallador.fixinstall.feature.patch.feature.group");
		desc.setVersion(Version.create(version));
		desc.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), desc.getVersion()) });
		// Only the version's major and minor count. For example, "11.0.3" makes the patch apply to
		// feature versions in [11.0.0, 11.1.0). A string that is not an OSGi version makes
		// parseVersion throw.
		org.osgi.framework.Version v = org.osgi.framework.Version.parseVersion(version);
		IRequirement feature = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
				"com.zallador.fixinstall.feature.feature.group", new VersionRange(Version.createOSGi(v.getMajor(), v.getMinor(), 0), true,
						Version.createOSGi(v.getMajor(), v.getMinor() + 1, 0), false), null, false, false);
		desc.setApplicabilityScope(new IRequirement[][] { { feature } });
		// The same requirement serves as both applicability scope and life cycle. The patch
		// changes no requirements.
		desc.setLifeCycle(feature);
		desc.setRequirementChanges(new IRequirementChange[0]);
		desc.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.native", Version.create("1.0.0")));
		desc.setArtifacts(new IArtifactKey[] { new ArtifactKey("binary", desc.getId(), desc.getVersion()) });
		return MetadataFactory.createInstallableUnitPatch(desc);
	}

	/**
	 * A compressed simple repository of the fixes in folder, each fix package holding the
	 * instructions and a file lib/&lt;fix id&gt;.txt; with a full_repo of the same fixes. An update
	 * manager patch's artifact is 10 bytes.
	 */
	public static File repository(IProvisioningAgent agent, File folder, String instructions, IInstallableUnit... fixes) throws Exception {
		// p2.compressed makes the simple repositories write content.jar and artifacts.jar.
		Map<String, String> compressed = Map.of("p2.compressed", "true");
		IMetadataRepositoryManager metadata = agent.getService(IMetadataRepositoryManager.class);
		metadata.createRepository(folder.toURI(), "fixes", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed)
				.addInstallableUnits(List.of(fixes));
		// full_repo gets the same units; server() copies its content.jar as the server's full
		// metadata.
		metadata.createRepository(new File(folder, "full_repo").toURI(), "full", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY,
				compressed).addInstallableUnits(List.of(fixes));
		IArtifactRepository artifacts = agent.getService(IArtifactRepositoryManager.class).createRepository(folder.toURI(),
				"fixes", IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, compressed);
		for (IInstallableUnit fix : fixes) {
			// fix() and updateManagerPatch() give each unit exactly one artifact, so the first is
			// the only one.
			IArtifactKey key = fix.getArtifacts().iterator().next();
			// the descriptor gets its download.size as the package is written
			try (OutputStream out = artifacts.getOutputStream(new ArtifactDescriptor(key))) {
				// The package's entries are its manifest (Fix-Name, Fix-Version), the
				// instructions, and lib/<id>.txt holding the unit's toString.
				out.write(fix instanceof IInstallableUnitPatch ? "0123456789".getBytes()
						: zip("META-INF/MANIFEST.MF", "Fix-Name: " + fix.getId() + "\nFix-Version: " + fix.getVersion() + "\n",
								"META-INF/instructions.txt", instructions, "lib/" + fix.getId() + ".txt", fix.toString()));
			}
		}
		// beside the p2 repository: the readmes and the fix contents (content_sag.jar)
		StringBuilder contents = new StringBuilder("<Fixes>");
		for (IInstallableUnit fix : fixes) {
			File readme = new File(folder, "readme/" + fix.getId() + "_" + fix.getVersion() + "_readme.txt");
			readme.getParentFile().mkdirs();
			Files.writeString(readme.toPath(), "Readme of " + fix.getProperty("com.zallador.wm.fix.displayName") + "\n");
			// DownloadSize is always 100 and FilesCount always 1, whatever the package really
			// holds. Ids and versions go into the XML as they are.
			contents.append("<Fix fixName=\"").append(fix.getId()).append("\" fixVersion=\"").append(fix.getVersion())
					.append("\"><DownloadSize>100</DownloadSize><FilesCount>1</FilesCount><FixContents>lib/").append(fix.getId())
					.append(".txt</FixContents></Fix>");
		}
		Files.write(new File(folder, "content_sag.jar").toPath(), zip("content_sag.xml", contents.append("</Fixes>").toString()));
		// The managers forget the three locations; the files stay on disk.
		metadata.removeRepository(folder.toURI());
		metadata.removeRepository(new File(folder, "full_repo").toURI());
		agent.getService(IArtifactRepositoryManager.class).removeRepository(folder.toURI());
		return folder;
	}

	/** An image file, dir/&lt;name&gt;.zip: the repository of the fixes (made in dir/&lt;name&gt;.repo), zipped. */
	public static File image(IProvisioningAgent agent, Path dir, String name, String instructions, IInstallableUnit... fixes)
			throws Exception {
		Path repo = repository(agent, dir.resolve(name + ".repo").toFile(), instructions, fixes).toPath();
		File image = dir.resolve(name + ".zip").toFile();
		// Only regular files are written, so the zip has no folder entries. Names are relative to
		// the .repo folder with '/'; for example, dir/a.repo/binary/x becomes "binary/x".
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image)); Stream<Path> files = Files.walk(repo)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(repo.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		return image;
	}

	/** A zip of the entries, given as name, content, name, content, .... */
	public static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// An odd number of arguments makes the last name lack a content, and the array index
			// throws. Contents are written as UTF-8.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * An install directory with Integration Server 10.5, installed on 2020-01-01, and its license
	 * (install/products); with fixes given, its fix profile "self" with them installed on 2020-05-05
	 * (without their packages: the profile records no more). The context is needed only for fixes.
	 */
	public static File installDir(BundleContext context, File installDir, IInstallableUnit... fixes) throws Exception {
		File products = new File(installDir, "install/products");
		products.mkdirs();
		// installDate is in milliseconds since the epoch, as installTimestamp below is.
		Files.writeString(new File(products, "IS.prop").toPath(),
				"name=Integration Server\nversion=10.5.0.0.100\ninstallDate=1577836800000\n");
		Files.writeString(new File(products, "license.prop").toPath(), "name=License\nversion=10.5.0.0.100\n");
		// Without fixes no profile is made and the context is never used.
		if (fixes.length == 0) {
			return installDir;
		}
		IProvisioningAgent agent = fixProfileAgent(context, installDir);
		try {
			IEngine engine = agent.getService(IEngine.class);
			IProvisioningPlan plan = engine.createPlan(agent.getService(IProfileRegistry.class).addProfile("self",
					Map.of("webm_install_dir", installDir.getAbsolutePath(), "regular", "true", "lastUpdatedTime", "-1")),
					new ProvisioningContext(agent));
			for (IInstallableUnit fix : fixes) {
				plan.addInstallableUnit(fix);
				plan.setInstallableUnitProfileProperty(fix, "installTimestamp", "1588636800000");
			}
			// The collect phase is left out, so no artifact is fetched; no repository with the
			// packages is given. A status that is not OK is thrown with its text.
			IStatus status = engine.perform(plan, PhaseSetFactory.createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_COLLECT }),
					new NullProgressMonitor());
			if (!status.isOK()) {
				throw new IllegalStateException(status.toString());
			}
		} finally {
			// Stopped even when the plan fails; each call makes its own agent.
			agent.stop();
		}
		return installDir;
	}

	/** The agent of the install directory's fix profile (install/fix/profile), as the core makes it. */
	public static IProvisioningAgent fixProfileAgent(BundleContext context, File installDir) throws Exception {
		// Each call creates a new agent on install/fix/profile. The caller has to stop it, as
		// installDir() and installed() do.
		return context.getService(context.getServiceReference(IProvisioningAgentProvider.class))
				.createAgent(new File(installDir, "install/fix/profile").toURI());
	}

	/** The fixes of the install directory's fix profile, as name_version, with their profile properties. */
	public static Map<String, Map<String, String>> installed(BundleContext context, File installDir) throws Exception {
		IProvisioningAgent agent = fixProfileAgent(context, installDir);
		try {
			// getProfile gives null for a directory made without fixes, so this needs one made
			// with fixes.
			IProfile profile = agent.getService(IProfileRegistry.class).getProfile("self");
			Map<String, Map<String, String>> fixes = new TreeMap<>();
			// Only units with com.zallador.wm.type.fix=true are listed, so update manager patches
			// are not. The TreeMap sorts the keys.
			for (IInstallableUnit fix : profile.query(QueryUtil.createIUPropertyQuery("com.zallador.wm.type.fix", "true"), null)) {
				fixes.put(fix.getId() + "_" + fix.getVersion(), profile.getInstallableUnitProperties(fix));
			}
			return fixes;
		} finally {
			agent.stop();
		}
	}

	/**
	 * The fix server stand-in on a free port, answering from data: the account alice/pw, download
	 * credentials and, with fixes given, the repository updates/prodRepo of them and the server's full
	 * metadata of them, updates/GA_Fix_Repo (where images from the server take it).
	 */
	public static FixDownloadServer server(IProvisioningAgent agent, File data, IInstallableUnit... fixes) throws Exception {
		if (fixes.length > 0) {
			// The repository is made with empty instructions.
			repository(agent, new File(data, "updates/prodRepo"), "", fixes);
			Files.createDirectories(data.toPath().resolve("updates/GA_Fix_Repo"));
			// GA_Fix_Repo gets only full_repo's content.jar.
			Files.copy(data.toPath().resolve("updates/prodRepo/full_repo/content.jar"), data.toPath().resolve("updates/GA_Fix_Repo/content.jar"));
		}
		Files.writeString(new File(data, "accounts.properties").toPath(), "alice=pw\n");
		Files.writeString(new File(data, "download.properties").toPath(), "user=dl\npassword=123456789\n");
		// Port 0 lets the server take a free port.
		return FixDownloadServer.start(0, data);
	}

	/**
	 * The extension registry, made the default, of the core's plugin.xml and those given (bundle,
	 * file, bundle, file, ...), as the bundles hold them.
	 */
	public static IExtensionRegistry registry(String... bundlesAndFiles) throws Exception {
		Object token = new Object();
		// The same token object must be passed to addContribution, which refuses contributions
		// without it.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// The core's plugin.xml is read relative to the working directory, so tests run from a
		// folder beside 003_fixinstall. Arguments come in pairs; an odd count makes all.get(i + 1)
		// throw.
		List<String> all = new ArrayList<>(List.of("com.zallador.fixinstall.core", "../003_fixinstall/plugin.xml"));
		all.addAll(List.of(bundlesAndFiles));
		for (int i = 0; i < all.size(); i += 2) {
			try (InputStream in = new FileInputStream(all.get(i + 1))) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(all.get(i)), false, all.get(i + 1), null, token);
			}
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		return registry;
	}
}
