package com.zallador.fixinstall.testsupport;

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
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Fixes as the fix server and images hold them, for the tests. A fix is a p2 unit of Integration
 * Server 10.5 (wMProduct.IS) of the native touchpoint (whose collect phase fills the download cache
 * the core reads; this module brings its bundle) whose artifact (classifier binary) is the fix
 * package, a zip with META-INF/instructions.txt. A repository or image of them is a compressed
 * simple repository (content.jar, artifacts.jar, binary/) with the fixes' readmes (readme/), their
 * contents (content_sag.jar) and a full_repo beside.
 */
public final class TestFixes {

	public static final String IS = "wMProduct.IS";

	private TestFixes() {
	}

	/** A fix of IS 10.5 (wMFix.Name_10.5.0.0002), requiring the given fixes. */
	public static IInstallableUnit fix(String nameVersion, IInstallableUnit... required) {
		return fix(nameVersion, Map.of(), required);
	}

	/** A fix of IS 10.5 with these properties besides. */
	public static IInstallableUnit fix(String nameVersion, Map<String, String> properties, IInstallableUnit... required) {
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
		desc.setArtifacts(new IArtifactKey[] { new ArtifactKey("binary", nv[0], version) });
		return MetadataFactory.createInstallableUnit(desc);
	}

	/**
	 * A compressed simple repository of the fixes in folder, each fix package holding the
	 * instructions and a file lib/&lt;fix id&gt;.txt; with a full_repo of the same fixes. Units
	 * without artifact (an update manager patch) go into the metadata only.
	 */
	public static File repository(IProvisioningAgent agent, File folder, String instructions, IInstallableUnit... fixes) throws Exception {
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
			// the descriptor gets its download.size as the package is written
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

	/** An image file, dir/&lt;name&gt;.zip: the repository of the fixes (made in dir/&lt;name&gt;.repo), zipped. */
	public static File image(IProvisioningAgent agent, Path dir, String name, String instructions, IInstallableUnit... fixes)
			throws Exception {
		Path repo = repository(agent, dir.resolve(name + ".repo").toFile(), instructions, fixes).toPath();
		File image = dir.resolve(name + ".zip").toFile();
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
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
