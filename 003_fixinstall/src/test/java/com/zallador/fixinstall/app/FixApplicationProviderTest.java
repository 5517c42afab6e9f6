package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.core.utils.ProductionServers;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixLogger;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creates the application of each front end through the provider the core's bundle registers, in
 * the host, and reads its context.
 */
class FixApplicationProviderTest {

	@TempDir
	static Path dir;
	static CoreHost host;

	@BeforeAll
	static void start() throws Exception {
		host = new CoreHost(dir);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	@Test
	void createsAndInitializesEachApplicationType() {
		for (String type : new String[] { IFixApplication.TYPE_GUI, IFixApplication.TYPE_CMDLINE,
				IFixApplication.TYPE_HEADLESS }) {
			AppResponse.Application response = host.create(type);

			CoreHost.assertOK(response.getStatus());
			AppContext context = response.getApplication().getContext();
			assertEquals(type, context.getAppType());
			assertSame(ConfigSession.UserPrivacyResponse.PROMPT, context.getConfigSession().getPrivacyResponse());
			assertEquals(ProductionServers.PROD_REPO_SERVER.toString(), context.getFixRepo().getRepoServer());
			assertNotNull(context.getProvisionStats());
			// the bundle's version, as no update manager feature is installed in the host's profile
			assertEquals("1.0.0", context.getAppInfoService().getVersion());
			assertEquals("Install fixes from Empower", response.getApplication().getUserInput("action").getValue());
			assertEquals("s3cret", context.getCipherSession().decrypt(response.getApplication().encryptPassword("s3cret")));
		}
		assertNotNull(host.context().getServiceReference(IFixLogger.class.getName()));
	}
}
