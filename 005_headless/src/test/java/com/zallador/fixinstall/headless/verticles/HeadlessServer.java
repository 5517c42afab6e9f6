package com.zallador.fixinstall.headless.verticles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.testsupport.P2TestAgent;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The headless server (ServerVerticle) on a small install directory, in an embedded Equinox with
 * p2: Integration Server 10.5 (install/products/IS.prop) with two fixes in its fix profile
 * (wMFix.Other requires wMFix.Installed), and beside it an image holding wMFix.Available.
 */
public final class HeadlessServer {

	public static final String INSTALLED = "wMFix.Installed_10.5.0.0002";
	public static final String OTHER = "wMFix.Other_10.5.0.0004";
	public static final String AVAILABLE = "wMFix.Available_10.5.0.0007";

	public final File installDir;
	public final File image;
	public final int port;
	private final P2TestAgent p2;
	private final Vertx vertx;

	private HeadlessServer(Path dir) throws Exception {
		p2 = P2TestAgent.start(dir.resolve("osgi"));
		IProvisioningAgent agent = p2.agent();
		BundleContext context = FrameworkUtil.getBundle(IProvisioningAgent.class).getBundleContext();
		if (FrameworkUtil.getBundle(com.zallador.fixinstall.core.Activator.class) == null) {
			// the core's classes are no jar of the class path
			Bundle core = context.installBundle(coreBundleJar(dir).getAbsolutePath());
			core.start();
			CoreBundle.bundle = core;
		}

		installDir = dir.resolve("install").toFile();
		File sumHome = new File(installDir, "SAGUpdateManager");
		sumHome.mkdirs();
		new File(installDir, "install/products").mkdirs();
		Files.writeString(new File(installDir, "install/products/IS.prop").toPath(), "name=Integration Server\nversion=10.5.0.0.100\n");
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
		System.setProperty("SUM.HOME", sumHome.getAbsolutePath());
		IInstallableUnit installed = fix(INSTALLED, "Installed Fix 2");
		installIntoFixProfile(context, installed, fix(OTHER, "Other Fix 4", installed));

		image = dir.resolve("image").toFile();
		IMetadataRepositoryManager metadata = agent.getService(IMetadataRepositoryManager.class);
		List<IInstallableUnit> available = List.of(fix(AVAILABLE, "Available Fix 7"));
		metadata.createRepository(image.toURI(), "image", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of())
				.addInstallableUnits(available);
		metadata.createRepository(new File(image, "full_repo").toURI(), "full", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of())
				.addInstallableUnits(available);
		agent.getService(IArtifactRepositoryManager.class).createRepository(image.toURI(), "image",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of());

		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		vertx = Vertx.vertx();
		vertx.deployVerticle(new ServerVerticle(), new DeploymentOptions().setWorker(true)
				.setConfig(new JsonObject().put("host", "localhost").put("port", Integer.toString(port))))
				.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
	}

	/** Makes the install directory and the image in dir and starts the server. */
	public static HeadlessServer start(Path dir) throws Exception {
		return new HeadlessServer(dir);
	}

	public void stop() throws Exception {
		vertx.close().toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
		CoreBundle.bundle = null;
		p2.stop();
	}

	/** A fix for Integration Server 10.5.0 ("wMFix.X_10.5.0.0002"), requiring the given fixes. */
	static IInstallableUnit fix(String name, String displayName, IInstallableUnit... required) {
		String[] idAndVersion = name.split("_");
		Version version = Version.create(idAndVersion[1]);
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(idAndVersion[0]);
		desc.setVersion(version);
		desc.setProperty("com.zallador.wm.type.fix", "true");
		desc.setProperty("com.zallador.wm.fix.displayName", displayName);
		desc.setProperty("com.zallador.wm.fix.targetProduct", "true");
		desc.setProperty("com.zallador.wm.fix.targetProductName", "wMProduct.IS");
		desc.setProperty("com.zallador.wm.fix.targetProductVersion", "10.5.0");
		desc.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), version) });
		desc.setRequirements(Arrays.stream(required).map(r -> MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
				r.getId(), new VersionRange(r.getVersion(), true, r.getVersion(), true), null, false, false)).toArray(IRequirement[]::new));
		return MetadataFactory.createInstallableUnit(desc);
	}

	/** The fix profile "self" of the install directory, as the update manager makes it, with the fixes installed. */
	private void installIntoFixProfile(BundleContext context, IInstallableUnit... fixes) throws Exception {
		IProvisioningAgentProvider provider = context.getService(context.getServiceReference(IProvisioningAgentProvider.class));
		IProvisioningAgent agent = provider.createAgent(new File(installDir, "install/fix/profile").toURI());
		try {
			IProfile profile = agent.getService(IProfileRegistry.class).addProfile("self",
					Map.of("webm_install_dir", installDir.getAbsolutePath(), "regular", "true", "lastUpdatedTime", "-1"));
			IEngine engine = agent.getService(IEngine.class);
			IProvisioningPlan plan = engine.createPlan(profile, new ProvisioningContext(agent));
			for (IInstallableUnit fix : fixes) {
				plan.addInstallableUnit(fix);
				// installed after the product
				plan.setInstallableUnitProfileProperty(fix, "installTimestamp", Long.toString(System.currentTimeMillis() + 1000));
			}
			IStatus status = engine.perform(plan, new NullProgressMonitor());
			assertTrue(status.isOK(), status.toString());
		} finally {
			agent.stop();
		}
	}

	/** The core's bundle: its plugin.xml (the extension points), its classes those of the class path. */
	private static File coreBundleJar(Path dir) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.zallador.fixinstall.core;singleton:=true");
		File jar = dir.resolve("com.zallador.fixinstall.core.jar").toFile();
		Path classes = Path.of(com.zallador.fixinstall.core.Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new ZipEntry("plugin.xml"));
			out.write(Files.readAllBytes(classes.resolve("plugin.xml")));
		}
		return jar;
	}
}
