package com.zallador.fixinstall.headless.verticles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.BundleContext;

/**
 * The headless server (ServerVerticle) on a small install directory, in an embedded Equinox with
 * p2 (the core and this part as bundles): Integration Server 10.5 (install/products/IS.prop) with two
 * fixes in its fix profile (wMFix.Other requires wMFix.Installed), and beside it an image (image.zip)
 * holding wMFix.Available and wMFix.Dependent (which requires it) and the fix server stand-in with
 * wMFix.Available in its repository prodRepo (account alice/pw); the fixes are those of {@link TestFixes}.
 */
public final class HeadlessServer {

	public static final String INSTALLED = "wMFix.Installed_10.5.0.0002";
	public static final String OTHER = "wMFix.Other_10.5.0.0004";
	public static final String AVAILABLE = "wMFix.Available_10.5.0.0007";
	public static final String DEPENDENT = "wMFix.Dependent_10.5.0.0008";

	public final File installDir;
	public final File image;
	public final File fixServerData;
	public final FixDownloadServer fixServer;
	public final int port;
	private final P2TestAgent p2;
	private final Vertx vertx;

	private HeadlessServer(Path dir) throws Exception {
		// the fix server answers plain http, which p2 would otherwise redirect to https
		System.setProperty("p2.httpRule", "allow");
		p2 = P2TestAgent.startWithParts(dir.resolve("osgi"));
		IProvisioningAgent agent = p2.agent();
		BundleContext context = p2.context();

		installDir = dir.resolve("install").toFile();
		File sumHome = new File(installDir, "SAGUpdateManager");
		sumHome.mkdirs();
		new File(installDir, "install/products").mkdirs();
		Files.writeString(new File(installDir, "install/products/IS.prop").toPath(), "name=Integration Server\nversion=10.5.0.0.100\n");
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
		System.setProperty("SUM.HOME", sumHome.getAbsolutePath());
		IInstallableUnit installed = TestFixes.fix(INSTALLED, Map.of("com.zallador.wm.fix.displayName", "Installed Fix 2"));
		installIntoFixProfile(context, installed, TestFixes.fix(OTHER, installed));
		IInstallableUnit available = TestFixes.fix(AVAILABLE);
		image = TestFixes.image(agent, dir, "image", "", available, TestFixes.fix(DEPENDENT, available));

		fixServerData = dir.resolve("fixserver").toFile();
		TestFixes.repository(agent, new File(fixServerData, "updates/prodRepo"), "", available);
		Files.writeString(new File(fixServerData, "accounts.properties").toPath(), "alice=pw\n");
		Files.writeString(new File(fixServerData, "download.properties").toPath(), "user=dl\npassword=123456789\n");
		fixServer = FixDownloadServer.start(0, fixServerData);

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
		fixServer.stop();
		p2.stop();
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
			// the fix packages are not needed for what the profile records
			IStatus status = engine.perform(plan, PhaseSetFactory.createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_COLLECT }),
					new NullProgressMonitor());
			assertTrue(status.isOK(), status.toString());
		} finally {
			agent.stop();
		}
	}
}
