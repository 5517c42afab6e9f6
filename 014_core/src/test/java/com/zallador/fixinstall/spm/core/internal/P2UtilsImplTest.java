/*
 * Tests P2UtilsImpl against real p2 simple repositories kept in temporary directories: mirroring
 * units with their artifacts from one or several sources, merging metadata, and validating
 * artifact and metadata repositories. One P2TestAgent is started for the whole class over a shared
 * OSGi directory and stopped after all tests. Each test gets its own tmp directory and a
 * P2UtilsImpl created the first time it calls the repository helper. The unit helper stores a unit
 * in a repository's metadata and writes its artifact bytes only when content is given, so tests
 * can make units whose artifact is missing.
 */
package com.zallador.fixinstall.spm.core.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.core.api.IResult;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P2UtilsImplTest {

	/**
	 * Static, so one directory holds the OSGi state of the single agent for all tests in the
	 * class.
	 */
	@TempDir
	static Path osgi;

	static P2TestAgent p2;

	/**
	 * Per test, so repository names such as source and mirror are reused across tests without
	 * clashing.
	 */
	@TempDir
	Path tmp;

	IProvisioningAgent agent;

	/**
	 * Null at the start of every test because JUnit creates a new instance for each test method;
	 * repository() fills it together with agent.
	 */
	P2UtilsImpl utils;

	@BeforeAll
	static void startP2() throws Exception {
		p2 = P2TestAgent.start(osgi);
	}

	@AfterAll
	static void stopP2() throws Exception {
		p2.stop();
	}

	@Test
	void mirrorsUnitsWithArtifactsAndValidatesTheMirror() throws Exception {
		URI source = repository("source");
		IInstallableUnit fix = unit(source, "fix.A", "fix A content");
		URI mirror = repository("mirror");

		// The status data reports the units that were copied, here the single fix.
		OperationStatus<IResult> status = utils.mirror(source, mirror, Set.of(fix), new NullProgressMonitor());

		assertTrue(status.isOK(), status.toString());
		assertEquals(List.of(fix), List.copyOf(status.getData().getPassedIUs()));
		IMetadataRepository metadata = utils.loadMetadataRepository(mirror, null);
		assertEquals(Set.of(fix), metadata.query(QueryUtil.ALL_UNITS, null).toSet());
		IArtifactRepository artifacts = utils.loadArtifactRepository(mirror, null);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		IArtifactKey key = fix.getArtifacts().iterator().next();
		// Reads the artifact back through the first descriptor of the unit's only key; matching
		// bytes show the artifact itself was copied, not just the metadata.
		assertTrue(artifacts.getArtifact(artifacts.getArtifactDescriptors(key)[0], content, null).isOK());
		assertArrayEquals("fix A content".getBytes(StandardCharsets.UTF_8), content.toByteArray());
		assertTrue(utils.validate(artifacts).isOK());
		// The metadata check takes a map of environment properties, here a single osgi.os entry.
		assertTrue(utils.validate(metadata, Map.of("osgi.os", "linux")).isOK());
	}

	@Test
	void unitWhoseArtifactIsMissingFailsAndStaysOutOfTheMirror() throws Exception {
		URI source = repository("source");
		// Null content: the unit is in the metadata but no artifact descriptor is stored for it.
		IInstallableUnit fix = unit(source, "fix.B", null);
		URI mirror = repository("mirror");

		OperationStatus<IResult> status = utils.mirror(source, mirror, Set.of(fix), new NullProgressMonitor());

		assertFalse(status.isOK());
		assertEquals(List.of(fix), List.copyOf(status.getData().getFailedIUs()));
		// The mirror's metadata stays empty, so a unit whose artifact could not be copied is not
		// added.
		assertTrue(utils.loadMetadataRepository(mirror, null).query(QueryUtil.ALL_UNITS, null).isEmpty());

		// a later mirror of the same instance has a status of its own
		IInstallableUnit good = unit(source, "fix.A", "fix A content");
		// fix.B is not in this set, so success here depends only on fix.A.
		assertTrue(utils.mirror(source, mirror, Set.of(good), new NullProgressMonitor()).isOK());
	}

	@Test
	void mirrorsFromSourcesThatHoldDifferentArtifacts() throws Exception {
		URI first = repository("first");
		URI second = repository("second");
		IInstallableUnit a = unit(first, "fix.A", "fix A content");
		IInstallableUnit b = unit(second, "fix.B", "fix B content");
		URI mirror = repository("mirror");

		// Each unit's artifact exists in only one of the two sources, so success shows the
		// artifacts are looked up across both sources, not only the first.
		OperationStatus<IResult> status = utils.mirror(List.of(first, second), mirror, Set.of(a, b), new NullProgressMonitor());

		assertTrue(status.isOK(), status.toString());
		assertEquals(Set.of(a, b), utils.loadMetadataRepository(mirror, null).query(QueryUtil.ALL_UNITS, null).toSet());
	}

	@Test
	void mergeAddsTheUnitsOfTheSources() throws Exception {
		URI first = repository("first");
		URI second = repository("second");
		IInstallableUnit a = unit(first, "fix.A", "fix A content");
		IInstallableUnit b = unit(second, "fix.B", "fix B content");
		URI target = repository("target");

		// Merge takes no unit set; the target ends with the union of both sources' units, with no
		// artifacts written in the test.
		assertTrue(utils.merge(List.of(first, second), target).isOK());

		assertEquals(Set.of(a, b), utils.loadMetadataRepository(target, null).query(QueryUtil.ALL_UNITS, null).toSet());
	}

	@Test
	void validateReportsAMissingRequirement() throws Exception {
		URI source = repository("source");
		InstallableUnitDescription desc = description("fix.C");
		// A required, non-multiple requirement with no filter on a unit id that no repository
		// provides.
		desc.setRequirements(new IRequirement[] {
				MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "fix.Missing", VersionRange.emptyRange, null, false, false) });
		// Only metadata is added, with no artifact, so only the metadata check is exercised.
		utils.loadMetadataRepository(source, null).addInstallableUnits(List.of(MetadataFactory.createInstallableUnit(desc)));

		IStatus status = utils.validate(utils.loadMetadataRepository(source, null), Map.of());

		assertEquals(IStatus.ERROR, status.getSeverity());
		// The error is reported as a status with children, and the first child carries the missing
		// dependency message.
		assertTrue(status.getChildren()[0].getMessage().startsWith("Missing dependency"), status.toString());
	}

	/** An empty simple metadata and artifact repository; the agent is the one DS binds. */
	private URI repository(String name) throws Exception {
		// The agent is set before activate, the order DS uses: bind first, then activate.
		if (utils == null) {
			agent = p2.agent();
			utils = new P2UtilsImpl();
			utils.setProvisioningAgent(agent);
			utils.activate();
		}
		URI location = tmp.resolve(name).toUri();
		// Metadata and artifact repositories are created at the same URI, so both load calls in
		// the tests resolve the one location.
		agent.getService(IMetadataRepositoryManager.class).createRepository(location, name, IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of());
		agent.getService(IArtifactRepositoryManager.class).createRepository(location, name, IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of());
		return location;
	}

	/** Adds a unit with one artifact to the repository; with null content the artifact is not stored. */
	private IInstallableUnit unit(URI repository, String id, String content) throws Exception {
		IArtifactRepository artifacts = utils.loadArtifactRepository(repository, null);
		// The key reuses the unit id and the 1.0.0 version that description() gives the unit.
		IArtifactKey key = artifacts.createArtifactKey("binary", id, Version.create("1.0.0"));
		InstallableUnitDescription desc = description(id);
		desc.setArtifacts(new IArtifactKey[] { key });
		IInstallableUnit iu = MetadataFactory.createInstallableUnit(desc);
		utils.loadMetadataRepository(repository, null).addInstallableUnits(List.of(iu));
		if (content != null) {
			// The artifact is written through the descriptor's output stream, which
			// try-with-resources closes.
			try (OutputStream out = artifacts.getOutputStream(artifacts.createArtifactDescriptor(key))) {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		return iu;
	}

	/**
	 * Every test unit gets version 1.0.0, so ids alone tell them apart.
	 */
	private static InstallableUnitDescription description(String id) {
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(Version.create("1.0.0"));
		return desc;
	}
}
