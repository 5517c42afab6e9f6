package com.zallador.fixinstall.headless.verticles;

import com.zallador.fixinstall.testsupport.P2TestAgent;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.zallador.fixserver.FixDownloadServer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The headless server (ServerVerticle) on a small install directory, in an embedded Equinox with
 * p2 (the core and this part as bundles): Integration Server 10.5 (TestFixes.installDir) with two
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

		IInstallableUnit installed = TestFixes.fix(INSTALLED, Map.of("com.zallador.wm.fix.displayName", "Installed Fix 2"));
		// OTHER requires INSTALLED, which the referrals and uninstall test relies on.
		installDir = TestFixes.installDir(p2.context(), dir.resolve("install").toFile(), installed, TestFixes.fix(OTHER, installed));
		File sumHome = new File(installDir, "SAGUpdateManager");
		sumHome.mkdirs();
		// Set before the verticle is deployed below; the test reads the server's log under
		// SAGUpdateManager/logs in this directory.
		System.setProperty("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
		System.setProperty("SUM.HOME", sumHome.getAbsolutePath());
		IInstallableUnit available = TestFixes.fix(AVAILABLE);
		image = TestFixes.image(agent, dir, "image", "", available, TestFixes.fix(DEPENDENT, available));

		fixServerData = dir.resolve("fixserver").toFile();
		fixServer = TestFixes.server(agent, fixServerData, available);

		// Port 0 lets the system pick a free port; the socket is closed at once so the verticle
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		vertx = Vertx.vertx();
		// As a worker verticle its handlers run on the worker pool and may block. The wait is at
		// most 30 seconds; a failed listen makes get throw.
		vertx.deployVerticle(new ServerVerticle(), new DeploymentOptions().setWorker(true)
				.setConfig(new JsonObject().put("host", "localhost").put("port", Integer.toString(port))))
				.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
	}

	/** Makes the install directory and the image in dir and starts the server. */
	public static HeadlessServer start(Path dir) throws Exception {
		return new HeadlessServer(dir);
	}

	public void stop() throws Exception {
		// Vert.x is closed first, so no request reaches the fix server or p2 after they stop.
		vertx.close().toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
		fixServer.stop();
		p2.stop();
	}
}
