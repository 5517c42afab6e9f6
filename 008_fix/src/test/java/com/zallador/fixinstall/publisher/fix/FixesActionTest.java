/*
 * Checks FixesAction by publishing fix folders through a PublisherImpl wired to one p2 agent
 * shared by the whole class. Each test writes fix folders (a manifest plus fix.txt) into its own
 * temporary directory and publishes them into a metadata and an artifact repository at tmp/repo.
 * The tests then check the created units and zipped artifacts, the status of a folder whose
 * manifest lacks Fix-Name, and deleting a published fix. publisher() must run before publish or
 * delete so that the repositories exist.
 */
package com.zallador.fixinstall.publisher.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.publisher.fix.internal.tools.manifest.FixManifestParserException;
import com.zallador.fixinstall.publisher.internal.core.impl.PublisherImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixesActionTest {

	@TempDir
	static Path osgi;

	static P2TestAgent p2;

	/**
	 * A new directory for each test, so every test starts with an empty "fixes" folder and an
	 * empty repository.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void startP2() throws Exception {
		p2 = P2TestAgent.start(osgi);
	}

	@AfterAll
	static void stopP2() throws Exception {
		p2.stop();
	}

	@Test
	void publishesFixFoldersAsUnitsWithArtifacts() throws Exception {
		File fixes = tmp.resolve("fixes").toFile();
		// Only the parent folder "fixes" is passed to FixesAction below, so this checks that both
		// fix subfolders are found from it.
		fix(new File(fixes, "a"), "Display-Fix-Name: Fix A\nFix-Name: wMFix.A\nFix-Version: 1.0.2\n");
		// A four-part version: Version.create reads 2.0.0.0003 as 2.0.0 with qualifier 0003, and
		// the assertions compare it in that form.
		fix(new File(fixes, "b"), "Display-Fix-Name: Fix B\nFix-Name: wMFix.B\nFix-Version: 2.0.0.0003\n");
		PublisherImpl publisher = publisher();

		IStatus status = publisher.publish(List.of(new FixesAction(new File[] { fixes })), new NullProgressMonitor());

		assertTrue(status.isOK(), status.toString());
		IArtifactRepository artifacts = publisher.getArtifactsRepo();
		for (String[] fix : new String[][] { { "wMFix.A", "1.0.2" }, { "wMFix.B", "2.0.0.0003" } }) {
			IInstallableUnit iu = publisher.getMetadataRepo().query(QueryUtil.createIUQuery(fix[0]), null).iterator().next();
			assertEquals(Version.create(fix[1]), iu.getVersion());
			IArtifactKey key = iu.getArtifacts().iterator().next();
			// The artifact key must carry the classifier "binary" and the same id and version as
			// its unit.
			assertEquals(List.of("binary", fix[0], Version.create(fix[1])), List.of(key.getClassifier(), key.getId(), key.getVersion()));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// Streams the bytes of the first descriptor of the key; entries must then be exactly
			// the manifest and fix.txt, with paths relative to the fix folder.
			assertTrue(artifacts.getArtifact(artifacts.getArtifactDescriptors(key)[0], content, null).isOK());
			assertEquals(List.of("META-INF/MANIFEST.MF", "fix.txt"), entries(content.toByteArray()));
		}
	}

	@Test
	void fixWithoutFixNameIsReportedAndTheOthersPublished() throws Exception {
		File fixes = tmp.resolve("fixes").toFile();
		fix(new File(fixes, "good"), "Display-Fix-Name: Fix A\nFix-Name: wMFix.A\nFix-Version: 1.0.2\n");
		fix(new File(fixes, "noname"), "Display-Fix-Name: Fix C\nFix-Version: 1.0.0\n");
		PublisherImpl publisher = publisher();

		IStatus status = publisher.publish(List.of(new FixesAction(new File[] { fixes })), new NullProgressMonitor());

		// One bad fix makes the whole publish end with ERROR, while the good fix is still
		// published, as the last assertion shows.
		assertEquals(IStatus.ERROR, status.getSeverity());
		IStatus bad = status.getChildren()[0];
		assertInstanceOf(FixManifestParserException.class, bad.getException());
		// The message ends with the folder name, then the parser's message, which names the folder
		// again.
		assertTrue(bad.getMessage().endsWith("noname: Exception parsing Fix MANIFEST noname: No Fix-Name found in manifest"), bad.getMessage());
		// Takes the first unit of the repository and expects it to be the good fix.
		assertEquals("wMFix.A", publisher.getMetadataRepo().query(QueryUtil.ALL_UNITS, null).toUnmodifiableSet().iterator().next().getId());
	}

	@Test
	void deletesAPublishedFix() throws Exception {
		File fix = tmp.resolve("a").toFile();
		fix(fix, "Display-Fix-Name: Fix A\nFix-Name: wMFix.A\nFix-Version: 1.0.2\n");
		PublisherImpl publisher = publisher();
		// The fix is published first so that the delete below has a unit to remove.
		assertTrue(publisher.publish(List.of(new FixesAction(new File[] { fix })), new NullProgressMonitor()).isOK());

		IStatus status = publisher.delete("wMFix.A", "1.0.2", new NullProgressMonitor());

		assertTrue(status.isOK(), status.toString());
		// After the delete the metadata repository holds no unit at all.
		assertTrue(publisher.getMetadataRepo().query(QueryUtil.ALL_UNITS, null).isEmpty());
	}

	/**
	 * Sets the agent and calls activate before the repositories are created; both repositories
	 * share the URI tmp/repo.
	 */
	private PublisherImpl publisher() throws Exception {
		PublisherImpl publisher = new PublisherImpl();
		publisher.setProvisioningAgent(p2.agent());
		publisher.activate();
		publisher.createMetadataRepository(tmp.resolve("repo").toUri());
		publisher.createArtifactRepository(tmp.resolve("repo").toUri());
		return publisher;
	}

	private static void fix(File dir, String manifest) throws IOException {
		new File(dir, "META-INF").mkdirs();
		Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), manifest);
		// The content names the folder, so the artifacts of two fixes differ.
		Files.writeString(new File(dir, "fix.txt").toPath(), "content of " + dir.getName());
	}

	/**
	 * Lists the file entries of a zip, skipping directory entries, and sorts them so the result
	 * does not depend on zip order; "META-INF/MANIFEST.MF" sorts before "fix.txt" because 'M' (77)
	 * is less than 'f' (102).
	 */
	private static List<String> entries(byte[] zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					names.add(e.getName());
				}
			}
		}
		names.sort(null);
		return names;
	}
}
